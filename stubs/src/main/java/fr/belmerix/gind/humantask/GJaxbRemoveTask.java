/* Stand-in for the human task service task removal: a plain JAXB-style bean. */
package fr.belmerix.gind.humantask;

public class GJaxbRemoveTask {

    protected String id;

    protected String collaborationName;

    protected String knowledgeSpaceName;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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
