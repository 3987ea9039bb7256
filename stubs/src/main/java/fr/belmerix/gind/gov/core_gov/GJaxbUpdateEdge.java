/* Stand-in for the core governance service's update-edge request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.core_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;
import fr.belmerix.gind.sharedOptions.GJaxbSpaceRequest;

public class GJaxbUpdateEdge extends GJaxbSpaceRequest {

    protected GJaxbEdge edge;

    protected String sourceNodeId;

    protected String targetNodeId;

    protected boolean createIfNotExist;

    protected GJaxbPreAndPostTreatment preAndPostTreatment;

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

    public boolean isCreateIfNotExist() {
        return createIfNotExist;
    }

    public void setCreateIfNotExist(boolean createIfNotExist) {
        this.createIfNotExist = createIfNotExist;
    }

    public GJaxbPreAndPostTreatment getPreAndPostTreatment() {
        return preAndPostTreatment;
    }

    public void setPreAndPostTreatment(GJaxbPreAndPostTreatment preAndPostTreatment) {
        this.preAndPostTreatment = preAndPostTreatment;
    }
}
