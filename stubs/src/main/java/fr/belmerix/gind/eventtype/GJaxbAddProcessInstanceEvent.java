/* Stand-in for the event of a new process instance. */
package fr.belmerix.gind.eventtype;

import fr.belmerix.gind.eventcommonsdata.GJaxbInstanceInfo;

public class GJaxbAddProcessInstanceEvent {

    protected String collaborationName;

    protected String knowledgeSpaceName;

    protected GJaxbInstanceInfo instanceInfo;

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

    public GJaxbInstanceInfo getInstanceInfo() {
        return instanceInfo;
    }

    public void setInstanceInfo(GJaxbInstanceInfo instanceInfo) {
        this.instanceInfo = instanceInfo;
    }

}
