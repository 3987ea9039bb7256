/* Stand-in for the AI chatbot service's query request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

import java.util.ArrayList;
import java.util.List;

public class GJaxbQuery extends GJaxbChatbotRequest {

    protected String systemMessage;

    protected List<String> userMessage;

    public String getSystemMessage() {
        return systemMessage;
    }

    public void setSystemMessage(String systemMessage) {
        this.systemMessage = systemMessage;
    }

    public List<String> getUserMessage() {
        if (userMessage == null) {
            userMessage = new ArrayList<String>();
        }
        return userMessage;
    }
}
