/* Stand-in for the core governance service's get-node response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.core_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

public class GJaxbGetNodeResponse {

    protected GJaxbNode node;

    public GJaxbNode getNode() {
        return node;
    }

    public void setNode(GJaxbNode node) {
        this.node = node;
    }
}
