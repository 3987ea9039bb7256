/* Stand-in for the core governance service's add-edge request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.core_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.sharedOptions.GJaxbSpaceRequest;

public class GJaxbAddEdge extends GJaxbSpaceRequest {

    protected GJaxbEdge edge;

    protected String sourceNodeId;

    protected String targetNodeId;

    public GJaxbEdge getEdge() {
        return edge;
    }

    public void setEdge(GJaxbEdge edge) {
        this.edge = edge;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public void setSourceNodeId(String sourceNodeId) {
        this.sourceNodeId = sourceNodeId;
    }

    public String getTargetNodeId() {
        return targetNodeId;
    }

    public void setTargetNodeId(String targetNodeId) {
        this.targetNodeId = targetNodeId;
    }
}
