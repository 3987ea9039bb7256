/* Stand-in for a relation in the older meta-model form: its icon and properties. */
package fr.belmerix.gind.modeler.metamodel;

import java.util.ArrayList;
import java.util.List;

public class GJaxbEdge {

    protected String icon;

    protected javax.xml.namespace.QName type;

    protected List<String> role;

    public javax.xml.namespace.QName getType() {
        return type;
    }

    public void setType(javax.xml.namespace.QName type) {
        this.type = type;
    }

    public List<String> getRole() {
        if (role == null) {
            role = new ArrayList<String>();
        }
        return role;
    }

    protected List<GJaxbMetaModelPropertyType> property;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isSetIcon() {
        return icon != null;
    }

    public List<GJaxbMetaModelPropertyType> getProperty() {
        if (property == null) {
            property = new ArrayList<GJaxbMetaModelPropertyType>();
        }
        return property;
    }
}
