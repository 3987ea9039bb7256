/* Stand-in for the generic model: nodes and edges, as a plain JAXB-style bean with live lists. */
package fr.belmerix.gind.modeler.genericmodel;

import java.util.ArrayList;
import java.util.List;

public class GJaxbGenericModel {

    protected String name;

    protected List<GJaxbNode> node;

    protected List<GJaxbEdge> edge;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSetName() {
        return name != null;
    }

    public List<GJaxbNode> getNode() {
        if (node == null) {
            node = new ArrayList<GJaxbNode>();
        }
        return node;
    }

    public boolean isSetNode() {
        return node != null && !node.isEmpty();
    }

    public List<GJaxbEdge> getEdge() {
        if (edge == null) {
            edge = new ArrayList<GJaxbEdge>();
        }
        return edge;
    }

    public boolean isSetEdge() {
        return edge != null && !edge.isEmpty();
    }
}
