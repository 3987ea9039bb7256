/* Stand-in for the platform's JSON context under its other package name: the same JSON as marshaller.JSONJAXBContext. */
package fr.belmerix.gind.marshaller.json;

public class JSONJAXBContext extends fr.belmerix.gind.marshaller.JSONJAXBContext {

    private static final JSONJAXBContext INSTANCE = new JSONJAXBContext();

    public static JSONJAXBContext getInstance() {
        return INSTANCE;
    }
}
