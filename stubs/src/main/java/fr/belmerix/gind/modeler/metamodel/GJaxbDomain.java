/* Stand-in for a domain as written in XML. */
package fr.belmerix.gind.modeler.metamodel;

public class GJaxbDomain {

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
