/* Stand-in for the JSON connector's event position. */
package fr.belmerix.gind.json_connector;

public class GJaxbPosition {

    protected GJaxbPoint point;

    public GJaxbPoint getPoint() {
        return point;
    }

    public void setPoint(GJaxbPoint point) {
        this.point = point;
    }
}
