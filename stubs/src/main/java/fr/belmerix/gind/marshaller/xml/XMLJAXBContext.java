/* Stand-in for the platform's XML context under its other package name: the same XML as marshaller.XMLJAXBContext. */
package fr.belmerix.gind.marshaller.xml;

public class XMLJAXBContext extends fr.belmerix.gind.marshaller.XMLJAXBContext {

    private static final XMLJAXBContext INSTANCE = new XMLJAXBContext();

    public static XMLJAXBContext getInstance() {
        return INSTANCE;
    }
}
