/* Stand-in for the core governance service's remove-node response (the id removed): a plain JAXB-style bean. */
package fr.belmerix.gind.gov.core_gov;

public class GJaxbRemoveNodeResponse {

    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
