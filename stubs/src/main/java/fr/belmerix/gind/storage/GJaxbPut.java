/* Stand-in for the storage service insertion: a plain JAXB-style bean. */
package fr.belmerix.gind.storage;

import org.w3c.dom.Element;

public class GJaxbPut {

    protected String collection;

    protected Element any;

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public Element getAny() {
        return any;
    }

    public void setAny(Element any) {
        this.any = any;
    }
}
