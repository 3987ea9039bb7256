/* Stand-in for the sensor manager's data: the collaboration and knowledge space that a request or signal belongs to. */
package fr.belmerix.gind.sensors.manager.data;

public class SpaceBean {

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
