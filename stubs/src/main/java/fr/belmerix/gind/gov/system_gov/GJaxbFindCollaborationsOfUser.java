/* Stand-in for the system governance service's findCollaborationsOfUser request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbFindCollaborationsOfUser {

    protected String userId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
