/* Stand-in for the platform's unchecked wrapper of a checked exception. */
package fr.belmerix.gind.commons.utils.lang;

public class UncheckedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UncheckedException(Throwable cause) {
        super(cause);
    }
}
