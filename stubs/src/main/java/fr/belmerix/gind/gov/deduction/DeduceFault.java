/* Stand-in for the deduction service's fault. */
package fr.belmerix.gind.gov.deduction;

public class DeduceFault extends Exception {

    private static final long serialVersionUID = 1L;

    public DeduceFault(String message, Throwable cause) {
        super(message, cause);
    }
}
