/* Stand-in for the generic model's property wrapper used by process input data. */
package fr.belmerix.gind.modeler.genericmodel;

public class GJaxbPropertyWMM {

    protected GJaxbProperty property;

    public GJaxbProperty getProperty() {
        return property;
    }

    public void setProperty(GJaxbProperty property) {
        this.property = property;
    }
}
