/* Stand-in for the platform's older JSON marshaller: the same as marshaller.JSONJAXBContext. */
package fr.belmerix.gind.commons.utils.jaxb;

public class JSONJAXBContext extends fr.belmerix.gind.marshaller.JSONJAXBContext {

    private static final JSONJAXBContext INSTANCE = new JSONJAXBContext();

    public static JSONJAXBContext getInstance() {
        return INSTANCE;
    }
}
