/* Stand-in for the core governance service's Cypher query request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.core_gov;

import fr.belmerix.gind.sharedOptions.GJaxbSpaceRequest;

public class GJaxbQuery extends GJaxbSpaceRequest {

    protected String query;

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
