/* Stand-in for a concept in the older meta-model form: its view and properties. */
package fr.belmerix.gind.modeler.metamodel;

import java.util.ArrayList;
import java.util.List;

public class GJaxbNode {

    protected View view;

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
