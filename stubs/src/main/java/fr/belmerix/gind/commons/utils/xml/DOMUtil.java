/* Stand-in for the platform's DOM helper: namespace-aware parsing and element lookup. */
package fr.belmerix.gind.commons.utils.xml;

import java.io.InputStream;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DOMUtil {

    private static final DOMUtil INSTANCE = new DOMUtil();

    public static DOMUtil getInstance() {
        return INSTANCE;
    }

    private DocumentBuilder builder() throws Exception {
        return DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder();
    }

    public Document parse(InputStream in) throws Exception {
        return builder().parse(in);
    }

    public Document newDocument() throws Exception {
        return builder().newDocument();
    }

    /** The first descendant element with this namespace and local name, or null. */
    public Element findFirstElementByNs(Element parent, QName name) {
        NodeList l = parent.getElementsByTagNameNS(name.getNamespaceURI(), name.getLocalPart());
        return l.getLength() == 0 ? null : (Element) l.item(0);
    }
}
