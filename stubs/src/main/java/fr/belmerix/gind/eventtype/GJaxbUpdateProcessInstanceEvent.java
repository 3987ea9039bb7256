/* Stand-in for the event of a process instance whose information changed. */
package fr.belmerix.gind.eventtype;

import fr.belmerix.gind.eventcommonsdata.GJaxbInstanceInfo;

public class GJaxbUpdateProcessInstanceEvent {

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
