/* Stand-in for the helper that builds an interpretation deploy request. */
package fr.belmerix.gind.event.interpretation.config;

import fr.belmerix.gind.model.interpretation.config.GJaxbDeploy;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfigs;

import java.io.File;

public class InterpretationConfigDeployHelper {

    /** The rules for the space; the stand-in engine needs no resource files, so none are attached (the project passes none). */
    public static GJaxbDeploy buildRequest(GJaxbInterpretationConfigs configs, String collaborationName, String knowledgeSpaceName, File[] resources) {
        GJaxbDeploy req = new GJaxbDeploy();
        req.setInterpretationConfigs(configs);
        req.setCollaborationName(collaborationName);
        req.setKnowledgeSpaceName(knowledgeSpaceName);
        return req;
    }
}
