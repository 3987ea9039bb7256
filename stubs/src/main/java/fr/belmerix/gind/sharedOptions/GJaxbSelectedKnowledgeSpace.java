/* Stand-in for the platform's selected knowledge space: the collaboration and knowledge space a request works in.
   The per-service classes of the same name extend it. */
package fr.belmerix.gind.sharedOptions;

public class GJaxbSelectedKnowledgeSpace {

    protected String collaborationName;

    protected String knowledgeName;

    public String getCollaborationName() {
        return collaborationName;
    }

    public void setCollaborationName(String collaborationName) {
        this.collaborationName = collaborationName;
    }

    public boolean isSetCollaborationName() {
        return collaborationName != null;
    }

    public String getKnowledgeName() {
        return knowledgeName;
    }

    public void setKnowledgeName(String knowledgeName) {
        this.knowledgeName = knowledgeName;
    }

    public boolean isSetKnowledgeName() {
        return knowledgeName != null;
    }
}
