/* Stand-in for the AI chatbot service's request context: the chatbot chosen and the space worked in. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbContext {

    protected GJaxbAiChatBotType selectedAiChatBot;

    protected ChatGPTContext chatGPTContext;

    protected String currentCollaborationName;

    protected String currentKnowledgeSpaceName;

    public GJaxbAiChatBotType getSelectedAiChatBot() {
        return selectedAiChatBot;
    }

    public void setSelectedAiChatBot(GJaxbAiChatBotType selectedAiChatBot) {
        this.selectedAiChatBot = selectedAiChatBot;
    }

    public ChatGPTContext getChatGPTContext() {
        return chatGPTContext;
    }

    public void setChatGPTContext(ChatGPTContext chatGPTContext) {
        this.chatGPTContext = chatGPTContext;
    }

    public String getCurrentCollaborationName() {
        return currentCollaborationName;
    }

    public void setCurrentCollaborationName(String currentCollaborationName) {
        this.currentCollaborationName = currentCollaborationName;
    }

    public String getCurrentKnowledgeSpaceName() {
        return currentKnowledgeSpaceName;
    }

    public void setCurrentKnowledgeSpaceName(String currentKnowledgeSpaceName) {
        this.currentKnowledgeSpaceName = currentKnowledgeSpaceName;
    }

    public static class ChatGPTContext {
    }
}
