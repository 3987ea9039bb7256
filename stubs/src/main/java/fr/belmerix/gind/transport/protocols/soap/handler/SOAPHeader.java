/* Stand-in for the platform's SOAP header: the header entries, by name. */
package fr.belmerix.gind.transport.protocols.soap.handler;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class SOAPHeader {

    private final Map<QName, String> entries;

    public SOAPHeader(Map<QName, String> entries) {
        this.entries = entries == null ? new HashMap<QName, String>() : entries;
    }

    public Map<QName, String> getEntries() {
        return entries;
    }
}
