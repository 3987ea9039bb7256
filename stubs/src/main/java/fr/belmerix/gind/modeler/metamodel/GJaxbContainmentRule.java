/* Stand-in for the containment rule of a package: the concepts it holds. */
package fr.belmerix.gind.modeler.metamodel;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class GJaxbContainmentRule {

    protected List<Contain> contain;

    public List<Contain> getContain() {
        if (contain == null) {
            contain = new ArrayList<Contain>();
        }
        return contain;
    }

    public static class Contain {

        protected QName type;

        public QName getType() {
            return type;
        }

        public void setType(QName type) {
            this.type = type;
        }
    }
}
