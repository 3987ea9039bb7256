/* Stand-in for the workflow engine's resume command: a plain JAXB-style bean. */
package fr.belmerix.gind.we.command;

public class GJaxbResume {

    protected String processInstanceId;

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }
}
