/* Stand-in for the system governance service's addKnowledgeSpace request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.sharedOptions.GJaxbSpaceRequest;

public class GJaxbAddKnowledgeSpace extends GJaxbSpaceRequest {

    protected GJaxbNode node;

    public GJaxbNode getNode() {
        return node;
    }

    public void setNode(GJaxbNode node) {
        this.node = node;
    }
}
