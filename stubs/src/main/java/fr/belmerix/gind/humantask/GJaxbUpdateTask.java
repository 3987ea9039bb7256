/* Stand-in for the human task service task update: a plain JAXB-style bean. */
package fr.belmerix.gind.humantask;

public class GJaxbUpdateTask {

    protected String collaborationName;

    protected String knowledgeSpaceName;

    protected GJaxbTask task;

    protected String deployedTaskId;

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

    public GJaxbTask getTask() {
        return task;
    }

    public void setTask(GJaxbTask task) {
        this.task = task;
    }

    public String getDeployedTaskId() {
        return deployedTaskId;
    }

    public void setDeployedTaskId(String deployedTaskId) {
        this.deployedTaskId = deployedTaskId;
    }
}
