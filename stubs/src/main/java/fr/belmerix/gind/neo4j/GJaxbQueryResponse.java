/* Stand-in for the legacy Neo4j query service's query response: every node and edge the query returned, in one generic model: a plain JAXB-style bean. */
package fr.belmerix.gind.neo4j;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

public class GJaxbQueryResponse {

    protected GJaxbGenericModel genericModel;

    public GJaxbGenericModel getGenericModel() {
        return genericModel;
    }

    public void setGenericModel(GJaxbGenericModel genericModel) {
        this.genericModel = genericModel;
    }
}
