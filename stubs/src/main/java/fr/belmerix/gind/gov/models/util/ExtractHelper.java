/* Stand-in for the models extraction helper: builds the extraction query of a meta-model's concepts and relations. */
package fr.belmerix.gind.gov.models.util;

import fr.belmerix.gind.gov.core.util.query.QueryStructure;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class ExtractHelper {

    private static final ExtractHelper INSTANCE = new ExtractHelper();

    public static ExtractHelper getInstance() {
        return INSTANCE;
    }

    public QueryStructure createModelExtractionQueryFromMetaModelByType(GJaxbEffectiveMetaModel metaModel, String collaborationName, String knowledgeSpaceName,
            List<GJaxbStatusType> status, List<GJaxbStatusType> exclusionStatus, List<String> labels) {
        List<QName> types = new ArrayList<QName>();
        List<QName> relations = new ArrayList<QName>();
        for (GJaxbEffectiveConceptType concept : metaModel.getEffectiveConcept()) {
            types.add(concept.getType());
        }
        for (GJaxbRelation relation : metaModel.getRelation()) {
            relations.add(relation.getType());
        }
        return new QueryStructure(types, relations, status, exclusionStatus, labels);
    }
}
