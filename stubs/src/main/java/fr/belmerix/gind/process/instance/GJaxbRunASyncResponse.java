/* Stand-in for the workflow engine's asynchronous run answer: a plain JAXB-style bean. */
package fr.belmerix.gind.process.instance;

public class GJaxbRunASyncResponse {

    protected String instanceId;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
