/* Stand-in for the system governance service's getUsersInCollaboration request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbGetUsersInCollaboration {

    protected String collaborationId;

    public String getCollaborationId() {
        return collaborationId;
    }

    public void setCollaborationId(String collaborationId) {
        this.collaborationId = collaborationId;
    }
}
