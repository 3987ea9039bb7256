/* Stand-in for the older effective meta-model manager: concepts and relations of a set of meta-models looked up by role. */
package fr.belmerix.gind.models.generic.modeler;

import fr.belmerix.gind.modeler.metamodel.GJaxbEdge;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbNode;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class EffectiveMetaModelManager {

    private final List<GJaxbEffectiveMetaModel> metaModels = new ArrayList<GJaxbEffectiveMetaModel>();

    public EffectiveMetaModelManager(GJaxbEffectiveMetaModel[] metaModels) {
        for (GJaxbEffectiveMetaModel mm : metaModels) {
            if (mm != null) {
                this.metaModels.add(mm);
            }
        }
    }

    // a meta-model without roles plays a role by its name, case and underscores aside (knowledge_space: Knowledge_Space)
    private static boolean plays(QName type, List<String> roles, String role) {
        return roles.contains(role) || type != null && type.getLocalPart().replace("_", "").equalsIgnoreCase(role.replace("_", ""));
    }

    /** The concepts playing the role, in the older form, carrying that role. */
    public List<GJaxbNode> getNodesByRoles(String role) {
        List<GJaxbNode> nodes = new ArrayList<GJaxbNode>();
        for (GJaxbEffectiveMetaModel mm : metaModels) {
            mm.getNode().stream().filter(n -> plays(n.getType(), n.getRole(), role)).forEach(nodes::add);
            for (GJaxbEffectiveConceptType c : mm.getEffectiveConcept()) {
                if (plays(c.getType(), List.of(), role)) {
                    GJaxbNode n = new GJaxbNode();
                    n.setType(c.getType());
                    n.getRole().add(role);
                    n.getProperty().addAll(c.getMetaProperty());
                    nodes.add(n);
                }
            }
        }
        return nodes;
    }

    /** The relations playing the role, in the older form, carrying that role. */
    public List<GJaxbEdge> getEdgesByRoles(String role) {
        List<GJaxbEdge> edges = new ArrayList<GJaxbEdge>();
        for (GJaxbEffectiveMetaModel mm : metaModels) {
            mm.getEdge().stream().filter(e -> plays(e.getType(), e.getRole(), role)).forEach(edges::add);
            for (GJaxbRelation r : mm.getRelation()) {
                if (plays(r.getType(), List.of(), role)) {
                    GJaxbEdge e = new GJaxbEdge();
                    e.setType(r.getType());
                    e.getRole().add(role);
                    edges.add(e);
                }
            }
        }
        return edges;
    }
}
