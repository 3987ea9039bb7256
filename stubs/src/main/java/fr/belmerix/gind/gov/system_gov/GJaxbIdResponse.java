/* Stand-in helper: the system governance responses that hold an id. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbIdResponse {

    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
