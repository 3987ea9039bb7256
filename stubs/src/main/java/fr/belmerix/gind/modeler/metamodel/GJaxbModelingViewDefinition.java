/* Stand-in for a concept's view: the picture at a URL. */
package fr.belmerix.gind.modeler.metamodel;

public class GJaxbModelingViewDefinition {

    protected View view;

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public boolean isSetView() {
        return view != null;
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
