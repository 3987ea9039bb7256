/* Stand-in for the meta-model's effective meta-model. */
package fr.belmerix.gind.modeler.metamodel;

public class GJaxbEffectiveMetaModel {

    protected String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
