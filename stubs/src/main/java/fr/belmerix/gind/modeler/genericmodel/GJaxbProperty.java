/* Stand-in for the generic model's property: a name and a (often JSON) string value. */
package fr.belmerix.gind.modeler.genericmodel;

public class GJaxbProperty {

    protected String name;

    protected String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSetName() {
        return name != null;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isSetValue() {
        return value != null;
    }
}
