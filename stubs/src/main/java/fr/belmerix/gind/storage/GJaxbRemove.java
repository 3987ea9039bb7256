/* Stand-in for the storage service removal: a plain JAXB-style bean. */
package fr.belmerix.gind.storage;

public class GJaxbRemove {

    protected String collection;

    protected String id;

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
