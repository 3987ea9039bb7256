/* Stand-in for the platform's meta-model helper: a meta-model as read from XML turned into an effective meta-model. */
package fr.belmerix.gind.models.generic.modeler;

import fr.belmerix.gind.modeler.metamodel.GJaxbConnectionRules;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;
import fr.belmerix.gind.modeler.metamodel.GJaxbRules;

import javax.xml.namespace.QName;

public class MetaModelHelper {

    /** Each concept and relation gets the type {targetNamespace}name; concepts keep their meta-properties (with default values). */
    public static GJaxbEffectiveMetaModel generateEffectiveMetaModel(GJaxbMetaModel mm) {
        String ns = mm.getTargetNamespace() == null ? "" : mm.getTargetNamespace().trim();
        GJaxbEffectiveMetaModel eff = new GJaxbEffectiveMetaModel();
        eff.setName(mm.getName());
        eff.setTargetNamespace(ns);
        eff.setRules(new GJaxbRules());
        eff.getRules().setConnectionRules(new GJaxbConnectionRules());
        for (GJaxbMetaModel.Concept c : mm.getConcept()) {
            GJaxbEffectiveConceptType ec = new GJaxbEffectiveConceptType();
            ec.setType(new QName(ns, c.getName().trim()));
            ec.setAbstract(c.isAbstract());
            ec.getMetaProperty().addAll(c.getProperty());
            eff.getEffectiveConcept().add(ec);
        }
        for (GJaxbMetaModel.Relation r : mm.getRelation()) {
            GJaxbRelation er = new GJaxbRelation();
            er.setType(new QName(ns, r.getName().trim()));
            eff.getRelation().add(er);
        }
        return eff;
    }
}
