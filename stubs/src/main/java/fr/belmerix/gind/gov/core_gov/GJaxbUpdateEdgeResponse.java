/* Stand-in for the core governance service's update-edge response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.core_gov;

public class GJaxbUpdateEdgeResponse {

    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
