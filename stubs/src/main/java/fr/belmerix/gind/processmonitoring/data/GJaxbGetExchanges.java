/* Stand-in for the process monitoring exchanges request: a plain JAXB-style bean. */
package fr.belmerix.gind.processmonitoring.data;

public class GJaxbGetExchanges {

    protected String processInstanceId;

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }
}
