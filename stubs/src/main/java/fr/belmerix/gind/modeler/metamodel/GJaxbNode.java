/* Stand-in for a concept in the older meta-model form: its view and properties. */
package fr.belmerix.gind.modeler.metamodel;

import java.util.ArrayList;
import java.util.List;

public class GJaxbNode {

    protected View view;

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

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public boolean isSetView() {
        return view != null;
    }

    public List<GJaxbMetaModelPropertyType> getProperty() {
        if (property == null) {
            property = new ArrayList<GJaxbMetaModelPropertyType>();
        }
        return property;
    }

    public static class View {

        protected String url;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
