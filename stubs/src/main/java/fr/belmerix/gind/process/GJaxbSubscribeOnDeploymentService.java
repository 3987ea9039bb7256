/* Stand-in for the workflow engine's deployment subscription: a plain JAXB-style bean. */
package fr.belmerix.gind.process;

public class GJaxbSubscribeOnDeploymentService {

    protected String consumerAddress;

    public String getConsumerAddress() {
        return consumerAddress;
    }

    public void setConsumerAddress(String consumerAddress) {
        this.consumerAddress = consumerAddress;
    }
}
