/* Stand-in for the process monitoring exchanges subscription: a plain JAXB-style bean. */
package fr.belmerix.gind.processmonitoring.data;

public class GJaxbSubscribeOnExchangesOfInstance {

    protected String processInstanceId;

    protected String consumerAddress;

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getConsumerAddress() {
        return consumerAddress;
    }

    public void setConsumerAddress(String consumerAddress) {
        this.consumerAddress = consumerAddress;
    }
}
