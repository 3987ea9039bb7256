/* Stand-in for the workflow engine's deployment result: a plain JAXB-style bean. */
package fr.belmerix.gind.process;

import javax.xml.namespace.QName;

public class GJaxbDeployResult {

    protected String internalEndpointAddress;

    protected String endpointAddress;

    protected String endpointName;

    protected QName serviceQName;

    protected String workflowEngineName;

    protected String processResourceUrl;

    public String getProcessResourceUrl() {
        return processResourceUrl;
    }

    public void setProcessResourceUrl(String processResourceUrl) {
        this.processResourceUrl = processResourceUrl;
    }

    public String getInternalEndpointAddress() {
        return internalEndpointAddress;
    }

    public void setInternalEndpointAddress(String internalEndpointAddress) {
        this.internalEndpointAddress = internalEndpointAddress;
    }

    public String getEndpointAddress() {
        return endpointAddress;
    }

    public void setEndpointAddress(String endpointAddress) {
        this.endpointAddress = endpointAddress;
    }

    public String getEndpointName() {
        return endpointName;
    }

    public void setEndpointName(String endpointName) {
        this.endpointName = endpointName;
    }

    public QName getServiceQName() {
        return serviceQName;
    }

    public void setServiceQName(QName serviceQName) {
        this.serviceQName = serviceQName;
    }

    public String getWorkflowEngineName() {
        return workflowEngineName;
    }

    public void setWorkflowEngineName(String workflowEngineName) {
        this.workflowEngineName = workflowEngineName;
    }
}
