/* Stand-in for the system governance service's removeCollaboration request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbRemoveCollaboration {

    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
