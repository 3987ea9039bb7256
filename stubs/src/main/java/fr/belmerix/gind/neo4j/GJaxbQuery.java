/* Stand-in for the legacy Neo4j query service's query request (Cypher): a plain JAXB-style bean. */
package fr.belmerix.gind.neo4j;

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
