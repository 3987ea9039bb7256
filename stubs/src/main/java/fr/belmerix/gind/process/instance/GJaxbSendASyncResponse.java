/* Stand-in for the workflow engine's asynchronous run callback message: a plain JAXB-style bean. */
package fr.belmerix.gind.process.instance;

public class GJaxbSendASyncResponse {

    protected String collaborationName;

    protected String knowledgeSpaceName;

    protected String instanceId;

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

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
