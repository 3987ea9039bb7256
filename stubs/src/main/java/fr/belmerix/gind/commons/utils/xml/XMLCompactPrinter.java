/* Stand-in for the platform's XML printer: text of a DOM node on one line. */
package fr.belmerix.gind.commons.utils.xml;

import org.w3c.dom.Node;

public class XMLCompactPrinter {

    public static String print(Node node) throws Exception {
        return XMLPrettyPrinter.print(node, false);
    }
}
