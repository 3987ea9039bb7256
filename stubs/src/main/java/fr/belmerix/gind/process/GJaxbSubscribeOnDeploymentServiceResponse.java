/* Stand-in for the workflow engine's deployment subscription answer: a plain JAXB-style bean. */
package fr.belmerix.gind.process;

public class GJaxbSubscribeOnDeploymentServiceResponse {

    protected String subscriptionId;

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }
}
