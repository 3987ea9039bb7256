/* Stand-in for the workflow engine's process lookup answer (the deployment found): a plain JAXB-style bean. */
package fr.belmerix.gind.process;

public class GJaxbGetProcessResponse {

    protected GJaxbDeployResult request;

    public GJaxbDeployResult getRequest() {
        return request;
    }

    public void setRequest(GJaxbDeployResult request) {
        this.request = request;
    }
}
