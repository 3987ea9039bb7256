/* Stand-in for how a concept is shown on a map: the image of its point. */
package fr.belmerix.gind.modeler.metamodel;

public class GJaxbNodeMetaGeolocation {

    protected Point point;

    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    public boolean isSetPoint() {
        return point != null;
    }

    public static class Point {

        protected String image;

        public String getImage() {
            return image;
        }

        public void setImage(String image) {
            this.image = image;
        }
    }
}
