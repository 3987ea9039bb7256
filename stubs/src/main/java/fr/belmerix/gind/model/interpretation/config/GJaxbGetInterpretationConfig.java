/* Stand-in for the interpretation engine's getInterpretationConfig request. */
package fr.belmerix.gind.model.interpretation.config;

public class GJaxbGetInterpretationConfig {

    protected String collaborationName;

    protected String knowledgeSpaceName;

    protected String ruleId;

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

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }
}
