/* Stand-in for the model action of a CEP rule: the model nodes it acts on. */
package fr.belmerix.gind.model.interpretation.config;

import java.util.ArrayList;
import java.util.List;

public class GJaxbCepModelActionType {

    protected List<GJaxbCepModelNodeDefinitionType> node;

    public List<GJaxbCepModelNodeDefinitionType> getNode() {
        if (node == null) {
            node = new ArrayList<>();
        }
        return node;
    }
}
