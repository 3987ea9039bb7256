/* Stand-in for the system governance service's connectUserToCollaboration request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbConnectUserToCollaboration {

    protected String collaborationId;

    protected String userId;

    public String getCollaborationId() {
        return collaborationId;
    }

    public void setCollaborationId(String collaborationId) {
        this.collaborationId = collaborationId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
