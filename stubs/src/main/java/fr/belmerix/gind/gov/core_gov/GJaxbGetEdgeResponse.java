/* Stand-in for the core governance service's get-edge response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.core_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

public class GJaxbGetEdgeResponse {

    protected GJaxbEdge edge;

    protected GJaxbGetEdgeResponse.SourceNode sourceNode;

    protected GJaxbGetEdgeResponse.TargetNode targetNode;

    public GJaxbEdge getEdge() {
        return edge;
    }

    public void setEdge(GJaxbEdge edge) {
        this.edge = edge;
    }

    public GJaxbGetEdgeResponse.SourceNode getSourceNode() {
        return sourceNode;
    }

    public void setSourceNode(GJaxbGetEdgeResponse.SourceNode sourceNode) {
        this.sourceNode = sourceNode;
    }

    public GJaxbGetEdgeResponse.TargetNode getTargetNode() {
        return targetNode;
    }

    public void setTargetNode(GJaxbGetEdgeResponse.TargetNode targetNode) {
        this.targetNode = targetNode;
    }

    public static class SourceNode {

        protected GJaxbNode node;

        public GJaxbNode getNode() {
            return node;
        }

        public void setNode(GJaxbNode node) {
            this.node = node;
        }
    }

    public static class TargetNode {

        protected GJaxbNode node;

        public GJaxbNode getNode() {
            return node;
        }

        public void setNode(GJaxbNode node) {
            this.node = node;
        }
    }
}
