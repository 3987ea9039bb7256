/* Stand-in for the core governance service's fault: a checked exception. */
package fr.belmerix.gind.gov.core_gov;

public class FaultMessage extends Exception {

    public FaultMessage(String message, Throwable cause) {
        super(message, cause);
    }
}
