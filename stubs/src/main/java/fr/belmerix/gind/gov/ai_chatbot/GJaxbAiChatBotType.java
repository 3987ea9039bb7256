/* Stand-in for the AI chatbot service's choice of chatbot. */
package fr.belmerix.gind.gov.ai_chatbot;

public enum GJaxbAiChatBotType {

    CHAT_GPT;

    public String value() {
        return name();
    }

    public static GJaxbAiChatBotType fromValue(String v) {
        return valueOf(v);
    }
}
