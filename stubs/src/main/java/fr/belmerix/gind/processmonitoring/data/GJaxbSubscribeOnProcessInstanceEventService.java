/* Stand-in for the process monitoring instance events subscription: a plain JAXB-style bean. */
package fr.belmerix.gind.processmonitoring.data;

public class GJaxbSubscribeOnProcessInstanceEventService {

    protected String consumerAddress;

    public String getConsumerAddress() {
        return consumerAddress;
    }

    public void setConsumerAddress(String consumerAddress) {
        this.consumerAddress = consumerAddress;
    }
}
