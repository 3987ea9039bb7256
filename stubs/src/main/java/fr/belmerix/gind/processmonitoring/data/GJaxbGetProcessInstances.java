/* Stand-in for the process monitoring instances request: a plain JAXB-style bean. */
package fr.belmerix.gind.processmonitoring.data;

import javax.xml.namespace.QName;

public class GJaxbGetProcessInstances {

    protected QName processQName;

    public QName getProcessQName() {
        return processQName;
    }

    public void setProcessQName(QName processQName) {
        this.processQName = processQName;
    }
}
