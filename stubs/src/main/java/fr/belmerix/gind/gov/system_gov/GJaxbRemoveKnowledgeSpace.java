/* Stand-in for the system governance service's removeKnowledgeSpace request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.system_gov;

public class GJaxbRemoveKnowledgeSpace {

    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
