/* Stand-in for the older generic-model helper: the current helper plus nodes and edges made from older-form meta-models. */
package fr.belmerix.gind.models.generic.modeler;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaModelPropertyType;

import java.util.UUID;

public class GenericModelHelper extends fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper {

    /** A new ACTIVE node of the concept's type and roles with a generated id and one property per meta-property (its default value). */
    public static GJaxbNode createNodeFromMetaModel(fr.belmerix.gind.modeler.metamodel.GJaxbNode concept) {
        GJaxbNode n = new GJaxbNode();
        n.setId(concept.getType().getLocalPart().toLowerCase() + "_" + UUID.randomUUID());
        n.setType(concept.getType());
        n.getRole().addAll(concept.getRole());
        n.getStatus().add(GJaxbStatusType.ACTIVE);
        for (GJaxbMetaModelPropertyType mp : concept.getProperty()) {
            n.getProperty().add(createProperty(mp.getName(), mp.getDefaultValue()));
        }
        return n;
    }

    /** A new edge of the relation's type and roles, with one property per meta-property (its default value). */
    public static GJaxbEdge createEdgeFromMetaModel(fr.belmerix.gind.modeler.metamodel.GJaxbEdge relation) {
        GJaxbEdge e = new GJaxbEdge();
        e.setType(relation.getType());
        e.getRole().addAll(relation.getRole());
        for (GJaxbMetaModelPropertyType mp : relation.getProperty()) {
            e.getProperty().add(createProperty(mp.getName(), mp.getDefaultValue()));
        }
        return e;
    }
}
