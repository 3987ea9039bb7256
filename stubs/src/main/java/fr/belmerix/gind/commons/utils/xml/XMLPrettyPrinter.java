/* Stand-in for the platform's XML printer: indented text of a DOM node. */
package fr.belmerix.gind.commons.utils.xml;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class XMLPrettyPrinter {

    /** Unchecked, as the platform's: a node that cannot be printed is a programming error. */
    public static String print(Node node) {
        try {
            return print(node, true);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot print the XML node", e);
        }
    }

    static String print(Node node, boolean indent) throws Exception {
        Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty(OutputKeys.INDENT, indent ? "yes" : "no");
        t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        StringWriter out = new StringWriter();
        t.transform(new DOMSource(node), new StreamResult(out));
        return out.toString();
    }
}
