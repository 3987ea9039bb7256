/* Stand-in for the LLM graph events' common part: the space and request they belong to. */
package fr.belmerix.gind.gov.ai_chatbot_llm_graph_event;

public class GJaxbGraphEvent {

    protected String collaborationName;

    protected String knowledgeSpaceName;

    protected String requestId;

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

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
