/* Stand-in for the AI chatbot service's inventCodeExplanation request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventCodeExplanation extends GJaxbChatbotRequest {

    protected String code;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
