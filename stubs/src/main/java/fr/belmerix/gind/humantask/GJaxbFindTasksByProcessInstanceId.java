/* Stand-in for the human task service tasks of an instance request: a plain JAXB-style bean. */
package fr.belmerix.gind.humantask;

public class GJaxbFindTasksByProcessInstanceId {

    protected String processInstanceId;

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }
}
