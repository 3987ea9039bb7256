/* Stand-in for the workflow engine's process listing request: a plain JAXB-style bean. */
package fr.belmerix.gind.process;

public class GJaxbListProcesses {

    protected String collaborationName;

    protected String knowledgeSpaceName;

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
