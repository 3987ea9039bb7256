/* Stand-in for the storage service replacement: a plain JAXB-style bean. */
package fr.belmerix.gind.storage;

import org.w3c.dom.Element;

public class GJaxbUpdate {

    protected String collection;

    protected String id;

    protected Element any;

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

    public Element getAny() {
        return any;
    }

    public void setAny(Element any) {
        this.any = any;
    }
}
