/* Stand-in for the interpretation engine's subscription of a rule; elements it does not name are kept in `any`. */
package fr.belmerix.gind.model.interpretation.config;

import java.util.List;

public class GJaxbSubscriptionRequiredType {

    protected String endpointAddressToSubscribe;

    protected List<Object> any;

    public String getEndpointAddressToSubscribe() {
        return endpointAddressToSubscribe;
    }

    public void setEndpointAddressToSubscribe(String endpointAddressToSubscribe) {
        this.endpointAddressToSubscribe = endpointAddressToSubscribe;
    }
}
