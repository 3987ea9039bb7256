/* Stand-in for the style of a polygon or a line of the generic model's geolocation. */
package fr.belmerix.gind.modeler.genericmodel;

public class GJaxbShapeDefinition {

    protected String color;

    protected Double weight;

    protected Double opacity;

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public Double getOpacity() {
        return opacity;
    }

    public void setOpacity(Double opacity) {
        this.opacity = opacity;
    }
}
