/* Stand-in helper: the system governance responses that hold one node (null when none). */
package fr.belmerix.gind.gov.system_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

public class GJaxbNodeResponse {

    protected GJaxbNode node;

    public GJaxbNode getNode() {
        return node;
    }

    public void setNode(GJaxbNode node) {
        this.node = node;
    }
}
