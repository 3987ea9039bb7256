/* Stand-in for the campaign manager's process to deploy: a plain JAXB-style bean. */
package fr.belmerix.gind.campaign.manager.data.model;

public class GJaxbProcessToDeploy {

    protected String processId;

    protected String processName;

    protected GJaxbInputRequest inputRequest;

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public GJaxbInputRequest getInputRequest() {
        return inputRequest;
    }

    public void setInputRequest(GJaxbInputRequest inputRequest) {
        this.inputRequest = inputRequest;
    }
}
