/* Stand-in for the platform's effective meta-model manager: concepts and relations looked up by type in a set of meta-models. */
package fr.belmerix.gind.models.generic.modeler.effective_meta_model;

import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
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

    /** The concept of this type, or null. */
    public GJaxbEffectiveConceptType getConceptByType(QName type) {
        return metaModels.stream().flatMap(mm -> mm.getEffectiveConcept().stream()).filter(c -> type.equals(c.getType())).findFirst().orElse(null);
    }

    /** The relation of this type, or null. */
    public GJaxbRelation getRelationByType(QName type) {
        return metaModels.stream().flatMap(mm -> mm.getRelation().stream()).filter(r -> type.equals(r.getType())).findFirst().orElse(null);
    }
}
