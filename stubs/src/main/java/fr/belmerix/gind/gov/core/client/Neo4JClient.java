/* Stand-in for the legacy Neo4j query client: runs the Cypher on the shared governance graph. */
package fr.belmerix.gind.gov.core.client;

import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.core_gov.FaultMessage;
import fr.belmerix.gind.neo4j.GJaxbQuery;
import fr.belmerix.gind.neo4j.GJaxbQueryResponse;

public class Neo4JClient {

    public Neo4JClient(String address) {
    }

    public GJaxbQueryResponse query(GJaxbQuery query) throws FaultMessage {
        fr.belmerix.gind.gov.core_gov.GJaxbQuery request = new fr.belmerix.gind.gov.core_gov.GJaxbQuery();
        request.setQuery(query.getQuery());
        request.setSelectedKnowledgeSpace(query.getSelectedKnowledgeSpace());
        GJaxbQueryResponse response = new GJaxbQueryResponse();
        response.setGenericModel(CoreGovImpl.getInstance().query(request).getSingle().getGenericModel());
        return response;
    }
}
