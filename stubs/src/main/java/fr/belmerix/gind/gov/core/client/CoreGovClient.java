/* Stand-in for the core governance client: every address leads to the one in-process service. */
package fr.belmerix.gind.gov.core.client;

import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.FaultMessage;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.List;

public class CoreGovClient extends CoreGovImpl {

    public CoreGovClient(String address) {
    }

    public static CoreGov createClient(String address) {
        return CoreGovImpl.getInstance();
    }

    public static List<GJaxbGenericModel> multipleQuery(CoreGov core, String query, String collaborationName, String knowledgeSpaceName) throws FaultMessage {
        GJaxbQuery request = new GJaxbQuery();
        request.setQuery(query);
        request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
        request.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
        request.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
        return core.query(request).getMultiple().getGenericModel();
    }
}
