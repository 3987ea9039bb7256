/* Stand-in for the system governance service's findCollaborationsByName request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbFindCollaborationsByName {

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
