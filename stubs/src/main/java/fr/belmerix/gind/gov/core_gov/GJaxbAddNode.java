/* Stand-in for the core governance service's add-node request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.core_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.sharedOptions.GJaxbSpaceRequest;

public class GJaxbAddNode extends GJaxbSpaceRequest {

    protected GJaxbNode node;

    protected GJaxbStatusType status;

    public GJaxbNode getNode() {
        return node;
    }

    public void setNode(GJaxbNode node) {
        this.node = node;
    }

    public GJaxbStatusType getStatus() {
        return status;
    }

    public void setStatus(GJaxbStatusType status) {
        this.status = status;
    }
}
