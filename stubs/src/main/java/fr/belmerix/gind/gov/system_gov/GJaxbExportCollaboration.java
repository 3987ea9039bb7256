/* Stand-in for the system governance service's exportCollaboration request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbExportCollaboration {

    protected String collaborationId;

    public String getCollaborationId() {
        return collaborationId;
    }

    public void setCollaborationId(String collaborationId) {
        this.collaborationId = collaborationId;
    }
}
