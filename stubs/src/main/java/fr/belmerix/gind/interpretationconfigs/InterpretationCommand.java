/* Stand-in for the interpretation engine's rule management interface: the operations that the project calls. */
package fr.belmerix.gind.interpretationconfigs;

import fr.belmerix.gind.model.interpretation.config.GJaxbDeploy;
import fr.belmerix.gind.model.interpretation.config.GJaxbDeployResult;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfig;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigs;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigsResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbUndeploy;
import fr.belmerix.gind.model.interpretation.config.GJaxbUndeployResponse;

public interface InterpretationCommand {

    GJaxbDeployResult deploy(GJaxbDeploy req) throws Exception;

    GJaxbGetInterpretationConfigsResponse getInterpretationConfigs(GJaxbGetInterpretationConfigs req) throws Exception;

    GJaxbGetInterpretationConfigResponse getInterpretationConfig(GJaxbGetInterpretationConfig req) throws Exception;

    GJaxbUndeployResponse undeploy(GJaxbUndeploy req) throws Exception;
}
