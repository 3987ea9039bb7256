/* Stand-in for the generic model's attachment. */
package fr.belmerix.gind.modeler.genericmodel;

public class GJaxbAttachment {

    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
