/* Stand-in for the process monitoring instance request: a plain JAXB-style bean. */
package fr.belmerix.gind.processmonitoring.data;

public class GJaxbGetProcessInstance {

    protected String processInstanceId;

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }
}
