/* Stand-in helper: the system governance responses that hold a list of nodes. */
package fr.belmerix.gind.gov.system_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

import java.util.ArrayList;
import java.util.List;

public class GJaxbNodesResponse {

    protected List<GJaxbNode> node;

    public List<GJaxbNode> getNode() {
        if (node == null) {
            node = new ArrayList<GJaxbNode>();
        }
        return node;
    }
}
