/* Stand-in for a relation's view: its icon. */
package fr.belmerix.gind.modeler.metamodel;

public class GJaxbModelingEdgeViewDefinition {

    protected String icon;

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
