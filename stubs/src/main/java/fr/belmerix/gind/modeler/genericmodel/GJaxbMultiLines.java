/* Stand-in for the generic model's multiline geolocation: lines of points, each with its style. */
package fr.belmerix.gind.modeler.genericmodel;

import java.util.ArrayList;
import java.util.List;

public class GJaxbMultiLines {

    protected List<Line> line;

    public List<Line> getLine() {
        if (line == null) {
            line = new ArrayList<Line>();
        }
        return line;
    }

    public static class Line {

        protected List<GJaxbPointType> point;

        protected GJaxbShapeDefinition lineDefinition;

        public List<GJaxbPointType> getPoint() {
            if (point == null) {
                point = new ArrayList<GJaxbPointType>();
            }
            return point;
        }

        public GJaxbShapeDefinition getLineDefinition() {
            return lineDefinition;
        }

        public void setLineDefinition(GJaxbShapeDefinition lineDefinition) {
            this.lineDefinition = lineDefinition;
        }
    }
}
