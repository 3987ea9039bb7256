/* Stand-in for the workflow engine's undeployment answer: a plain JAXB-style bean. */
package fr.belmerix.gind.process;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class GJaxbUndeployResponse {

    protected List<QName> undeployed;

    public List<QName> getUndeployed() {
        if (undeployed == null) {
            undeployed = new ArrayList<QName>();
        }
        return undeployed;
    }
}
