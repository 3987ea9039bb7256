/* Stand-in for the interpretation engine's undeploy request. */
package fr.belmerix.gind.model.interpretation.config;

public class GJaxbUndeploy {

    protected String collaborationName;

    protected String knowledgeSpaceName;

    protected GJaxbDeployResult request;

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

    public GJaxbDeployResult getRequest() {
        return request;
    }

    public void setRequest(GJaxbDeployResult request) {
        this.request = request;
    }

    public String getResourcesFolderBaseDir() {
        return resourcesFolderBaseDir;
    }

    public void setResourcesFolderBaseDir(String resourcesFolderBaseDir) {
        this.resourcesFolderBaseDir = resourcesFolderBaseDir;
    }
}
