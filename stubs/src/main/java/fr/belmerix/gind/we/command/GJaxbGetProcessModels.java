/* Stand-in for the workflow engine's process models request: a plain JAXB-style bean. */
package fr.belmerix.gind.we.command;

import javax.xml.namespace.QName;

public class GJaxbGetProcessModels {

    protected QName processQName;

    public QName getProcessQName() {
        return processQName;
    }

    public void setProcessQName(QName processQName) {
        this.processQName = processQName;
    }
}
