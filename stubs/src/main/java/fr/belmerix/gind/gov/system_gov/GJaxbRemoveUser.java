/* Stand-in for the system governance service's removeUser request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbRemoveUser {

    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
