/* Stand-in for the generic model's multipolygon geolocation: polygons of points. */
package fr.belmerix.gind.modeler.genericmodel;

import java.util.ArrayList;
import java.util.List;

public class GJaxbMultiPolygons {

    protected List<Polygon> polygon;

    public List<Polygon> getPolygon() {
        if (polygon == null) {
            polygon = new ArrayList<Polygon>();
        }
        return polygon;
    }

    public static class Polygon {

        protected List<GJaxbPointType> point;

        protected GJaxbShapeDefinition polygonDefinition;

        public GJaxbShapeDefinition getPolygonDefinition() {
            return polygonDefinition;
        }

        public void setPolygonDefinition(GJaxbShapeDefinition polygonDefinition) {
            this.polygonDefinition = polygonDefinition;
        }

        public List<GJaxbPointType> getPoint() {
            if (point == null) {
                point = new ArrayList<GJaxbPointType>();
            }
            return point;
        }
    }
}
