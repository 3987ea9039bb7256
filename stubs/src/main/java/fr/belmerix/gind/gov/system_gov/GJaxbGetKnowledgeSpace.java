/* Stand-in for the system governance service's getKnowledgeSpace request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

import fr.belmerix.gind.sharedOptions.GJaxbSpaceRequest;

public class GJaxbGetKnowledgeSpace extends GJaxbSpaceRequest {

    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
