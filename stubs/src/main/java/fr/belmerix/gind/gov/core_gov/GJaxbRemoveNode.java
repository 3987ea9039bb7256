/* Stand-in for the core governance service's remove-node request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.core_gov;

import fr.belmerix.gind.sharedOptions.GJaxbSpaceRequest;

public class GJaxbRemoveNode extends GJaxbSpaceRequest {

    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
