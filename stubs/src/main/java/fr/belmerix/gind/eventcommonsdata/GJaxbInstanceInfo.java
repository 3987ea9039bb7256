/* Stand-in for the event data of a process instance. */
package fr.belmerix.gind.eventcommonsdata;

import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

public class GJaxbInstanceInfo {

    protected String processInstanceId;

    protected XMLGregorianCalendar supervisedAt;

    protected QName processQName;

    protected GJaxbProcessStatusType status;

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public XMLGregorianCalendar getSupervisedAt() {
        return supervisedAt;
    }

    public void setSupervisedAt(XMLGregorianCalendar supervisedAt) {
        this.supervisedAt = supervisedAt;
    }

    public QName getProcessQName() {
        return processQName;
    }

    public void setProcessQName(QName processQName) {
        this.processQName = processQName;
    }

    public GJaxbProcessStatusType getStatus() {
        return status;
    }

    public void setStatus(GJaxbProcessStatusType status) {
        this.status = status;
    }
}
