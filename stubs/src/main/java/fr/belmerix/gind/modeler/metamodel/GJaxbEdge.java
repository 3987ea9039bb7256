/* Stand-in for a relation in the older meta-model form: its icon and properties. */
package fr.belmerix.gind.modeler.metamodel;

import java.util.ArrayList;
import java.util.List;

public class GJaxbEdge {

    protected String icon;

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
