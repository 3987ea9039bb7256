/*
 * Request body for addUser, holding the user node id used as the edge source and the collaboration
 * node id used as the edge target.
 */
package fr.belmerix.gind.rio.dw.resources.gov.bo;

public class AddUserToCollaboration {
    String userId;
    String collaborationId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCollaborationId() {
        return collaborationId;
    }

    public void setCollaborationId(String collaborationId) {
        this.collaborationId = collaborationId;
    }
}
