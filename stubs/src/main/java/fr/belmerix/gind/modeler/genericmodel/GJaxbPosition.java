/* Stand-in for the generic model's position of a node in a modeling view. */
package fr.belmerix.gind.modeler.genericmodel;

public class GJaxbPosition {

    protected double x;

    protected double y;

    public double getX() {
        return x;
    }

    public void setX(double x) {
        this.x = x;
    }

    public double getY() {
        return y;
    }

    public void setY(double y) {
        this.y = y;
    }
}
