/* Stand-in for the process monitoring instance events subscription answer: a plain JAXB-style bean. */
package fr.belmerix.gind.processmonitoring.data;

public class GJaxbSubscribeOnProcessInstanceEventServiceResponse {

    protected String subscriptionId;

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }
}
