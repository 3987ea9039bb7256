/* Stand-in for the platform's SVG generator: the icon of a relation, an arrow in a color taken from its type. */
package fr.belmerix.gind.models.generic.modeler.utils.svg;

import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SVGGenerator {

    private static final String SVG_NS = "http://www.w3.org/2000/svg";

    public Document createSVGFromEdge(GJaxbRelation relation) throws Exception {
        String name = relation.getType() == null ? "" : relation.getType().getLocalPart();
        String color = String.format("#%06x", (relation.getType() == null ? 0 : relation.getType().toString().hashCode()) & 0x7f7f7f);
        Document doc = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().newDocument();
        Element svg = element(doc, doc, "svg", "width", "120", "height", "24", "viewBox", "0 0 120 24");
        element(doc, svg, "title", new String[0]).setTextContent(name);
        element(doc, svg, "line", "x1", "4", "y1", "12", "x2", "104", "y2", "12", "stroke", color, "stroke-width", "2");
        element(doc, svg, "polygon", "points", "104,6 116,12 104,18", "fill", color);
        return doc;
    }

    private static Element element(Document doc, org.w3c.dom.Node parent, String name, String... attributes) {
        Element e = doc.createElementNS(SVG_NS, name);
        for (int i = 0; i < attributes.length; i += 2) {
            e.setAttribute(attributes[i], attributes[i + 1]);
        }
        parent.appendChild(e);
        return e;
    }
}
