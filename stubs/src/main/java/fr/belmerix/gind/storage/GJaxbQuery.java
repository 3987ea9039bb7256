/* Stand-in for the storage service query (a Mongo JSON filter on a collection): a plain JAXB-style bean. */
package fr.belmerix.gind.storage;

public class GJaxbQuery {

    protected String collection;

    protected String query;

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
