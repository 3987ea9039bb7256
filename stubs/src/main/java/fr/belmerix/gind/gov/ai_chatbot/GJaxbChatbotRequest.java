/* Stand-in for the AI chatbot service's common request part, the context: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbChatbotRequest {

    protected GJaxbContext context;

    public GJaxbContext getContext() {
        return context;
    }

    public void setContext(GJaxbContext context) {
        this.context = context;
    }
}
