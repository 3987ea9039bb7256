/* Stand-in for the AI chatbot service's fault: a checked exception. */
package fr.belmerix.gind.gov.ai_chatbot;

public class FaultMessage extends Exception {

    public FaultMessage(String message, Object faultInfo, Throwable cause) {
        super(message, cause);
    }
}
