/* Stand-in for the context of a low-level interpretation: the use case it runs in. */
package fr.belmerix.gind.ll.interpretor;

public class LLInterpretorContext {

    private final String collaborationName;
    private final String knowledgeSpaceName;

    public LLInterpretorContext(String collaborationName, String knowledgeSpaceName) {
        this.collaborationName = collaborationName;
        this.knowledgeSpaceName = knowledgeSpaceName;
    }

    public String getCollaborationName() {
        return collaborationName;
    }

    public String getKnowledgeSpaceName() {
        return knowledgeSpaceName;
    }
}
