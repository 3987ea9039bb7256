/* Stand-in for the workflow engine's delete command: a plain JAXB-style bean. */
package fr.belmerix.gind.we.command;

public class GJaxbDelete {

    protected String processInstanceId;

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }
}
