/* Stand-in for the interpretation engine's deploy request. */
package fr.belmerix.gind.model.interpretation.config;

public class GJaxbDeploy {

    protected String collaborationName;

    protected String knowledgeSpaceName;

    protected GJaxbInterpretationConfigs interpretationConfigs;

    protected String resourcesFolderBaseDir;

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

    public GJaxbInterpretationConfigs getInterpretationConfigs() {
        return interpretationConfigs;
    }

    public void setInterpretationConfigs(GJaxbInterpretationConfigs interpretationConfigs) {
        this.interpretationConfigs = interpretationConfigs;
    }

    public String getResourcesFolderBaseDir() {
        return resourcesFolderBaseDir;
    }

    public void setResourcesFolderBaseDir(String resourcesFolderBaseDir) {
        this.resourcesFolderBaseDir = resourcesFolderBaseDir;
    }
}
