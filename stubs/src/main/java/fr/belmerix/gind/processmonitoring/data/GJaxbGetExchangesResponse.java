/* Stand-in for the process monitoring exchanges answer (each exchange is the XML message the instance received): a plain JAXB-style bean. */
package fr.belmerix.gind.processmonitoring.data;

import java.util.ArrayList;
import java.util.List;

public class GJaxbGetExchangesResponse {

    protected List<String> exchange;

    public List<String> getExchange() {
        if (exchange == null) {
            exchange = new ArrayList<String>();
        }
        return exchange;
    }
}
