/* Stand-in for the storage service insertion answer: a plain JAXB-style bean. */
package fr.belmerix.gind.storage;

public class GJaxbPutResponse {

    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
