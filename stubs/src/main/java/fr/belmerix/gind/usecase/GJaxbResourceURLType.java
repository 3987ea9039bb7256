/* Stand-in for the use case catalogue resource (a file of a use case): a plain JAXB-style bean. */
package fr.belmerix.gind.usecase;

public class GJaxbResourceURLType {

    protected String name;

    protected String url;

    protected boolean selected;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
