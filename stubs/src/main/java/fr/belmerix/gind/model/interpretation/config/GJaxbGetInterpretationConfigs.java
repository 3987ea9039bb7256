/* Stand-in for the interpretation engine's getInterpretationConfigs request. */
package fr.belmerix.gind.model.interpretation.config;

public class GJaxbGetInterpretationConfigs {

    protected String collaborationName;

    protected String knowledgeSpaceName;

    public String getCollaborationName() {
        return collaborationName;
    }

    public void setCollaborationName(String collaborationName) {
        this.collaborationName = collaborationName;
    }

    public String getKnowledgeSpaceName() {
        return knowledgeSpaceName;
    }

    public void setKnowledgeSpaceName(String knowledgeSpaceName) {
        this.knowledgeSpaceName = knowledgeSpaceName;
    }
}
