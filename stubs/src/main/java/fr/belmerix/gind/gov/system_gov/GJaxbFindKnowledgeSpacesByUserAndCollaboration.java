/* Stand-in for the system governance service's findKnowledgeSpacesByUserAndCollaboration request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbFindKnowledgeSpacesByUserAndCollaboration {

    protected String userId;

    protected String collaborationName;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCollaborationName() {
        return collaborationName;
    }

    public void setCollaborationName(String collaborationName) {
        this.collaborationName = collaborationName;
    }
}
