/* Stand-in for the generic model's circle geolocation: a center and a radius in meters. */
package fr.belmerix.gind.modeler.genericmodel;

public class GJaxbCircle {

    protected GJaxbPointType center;

    protected CircleDefinition circleDefinition;

    public GJaxbPointType getCenter() {
        return center;
    }

    public void setCenter(GJaxbPointType center) {
        this.center = center;
    }

    public CircleDefinition getCircleDefinition() {
        return circleDefinition;
    }

    public void setCircleDefinition(CircleDefinition circleDefinition) {
        this.circleDefinition = circleDefinition;
    }

    public static class CircleDefinition {

        protected double radius;

        public double getRadius() {
            return radius;
        }

        public void setRadius(double radius) {
            this.radius = radius;
        }
    }
}
