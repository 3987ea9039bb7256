/* Stand-in for the platform's SOAP envelope helper. */
package fr.belmerix.gind.transport.protocols.soap.handler;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SOAPHandler {

    public static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    static Document newDocument() throws Exception {
        return DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().newDocument();
    }

    static Document envelope(Document payload) throws Exception {
        Document doc = newDocument();
        Element env = doc.createElementNS(SOAP_NS, "soapenv:Envelope");
        Element body = doc.createElementNS(SOAP_NS, "soapenv:Body");
        doc.appendChild(env).appendChild(body);
        if (payload != null && payload.getDocumentElement() != null) {
            body.appendChild(doc.importNode(payload.getDocumentElement(), true));
        }
        return doc;
    }

    /** The first element of the envelope's body, as its own document. */
    public static Document extractPayload(Document soap) throws Exception {
        Document doc = newDocument();
        Node body = soap.getDocumentElement().getElementsByTagNameNS(SOAP_NS, "Body").item(0);
        for (Node n = body == null ? null : body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                doc.appendChild(doc.importNode(n, true));
                break;
            }
        }
        return doc;
    }
}
