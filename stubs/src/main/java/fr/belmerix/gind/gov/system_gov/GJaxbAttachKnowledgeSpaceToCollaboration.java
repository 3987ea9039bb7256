/* Stand-in for the system governance service's attachKnowledgeSpaceToCollaboration request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

import fr.belmerix.gind.sharedOptions.GJaxbSpaceRequest;

public class GJaxbAttachKnowledgeSpaceToCollaboration extends GJaxbSpaceRequest {

    protected String collaborationId;

    protected String knowledgeSpaceId;

    public String getCollaborationId() {
        return collaborationId;
    }

    public void setCollaborationId(String collaborationId) {
        this.collaborationId = collaborationId;
    }

    public String getKnowledgeSpaceId() {
        return knowledgeSpaceId;
    }

    public void setKnowledgeSpaceId(String knowledgeSpaceId) {
        this.knowledgeSpaceId = knowledgeSpaceId;
    }
}
