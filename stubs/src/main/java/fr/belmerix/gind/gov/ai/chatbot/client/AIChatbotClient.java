/* Stand-in for the AI chatbot service client: hands out the one in-process service of an address. */
package fr.belmerix.gind.gov.ai.chatbot.client;

import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai_chatbot.AiChatbot;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAiChatBotType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.system_gov.SystemGov;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AIChatbotClient {

    private static final Map<String, AiChatbot> SERVICES = new ConcurrentHashMap<String, AiChatbot>();

    public static AiChatbot createClient(String address) {
        return SERVICES.computeIfAbsent(address, a -> new AIChatbotImpl());
    }

    public static GJaxbContext createContextFromUserProject(String collaborationName, String knowledgeSpaceName, SystemGov systemClient) {
        GJaxbContext context = new GJaxbContext();
        context.setSelectedAiChatBot(GJaxbAiChatBotType.CHAT_GPT);
        context.setChatGPTContext(new GJaxbContext.ChatGPTContext());
        context.setCurrentCollaborationName(collaborationName);
        context.setCurrentKnowledgeSpaceName(knowledgeSpaceName);
        return context;
    }
}
