/* Stand-in for the core governance service's remove-edge response (the id removed): a plain JAXB-style bean. */
package fr.belmerix.gind.gov.core_gov;

public class GJaxbRemoveEdgeResponse {

    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
