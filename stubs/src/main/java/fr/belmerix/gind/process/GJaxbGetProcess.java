/* Stand-in for the workflow engine's process lookup: a plain JAXB-style bean. */
package fr.belmerix.gind.process;

import javax.xml.namespace.QName;

public class GJaxbGetProcess {

    protected QName processName;

    public QName getProcessName() {
        return processName;
    }

    public void setProcessName(QName processName) {
        this.processName = processName;
    }
}
