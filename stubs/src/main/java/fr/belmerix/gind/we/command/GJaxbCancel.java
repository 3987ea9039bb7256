/* Stand-in for the workflow engine's cancel command: a plain JAXB-style bean. */
package fr.belmerix.gind.we.command;

public class GJaxbCancel {

    protected String processInstanceId;

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }
}
