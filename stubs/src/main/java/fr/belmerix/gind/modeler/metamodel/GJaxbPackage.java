/* Stand-in for a package of a domain as written in XML: its effective meta-model and containment rule. */
package fr.belmerix.gind.modeler.metamodel;

public class GJaxbPackage {

    protected String name;

    protected String targetNamespace;

    protected GJaxbEffectiveMetaModel effectiveMetaModel;

    protected GJaxbContainmentRule containmentRule;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTargetNamespace() {
        return targetNamespace;
    }

    public void setTargetNamespace(String targetNamespace) {
        this.targetNamespace = targetNamespace;
    }

    public GJaxbEffectiveMetaModel getEffectiveMetaModel() {
        return effectiveMetaModel;
    }

    public void setEffectiveMetaModel(GJaxbEffectiveMetaModel effectiveMetaModel) {
        this.effectiveMetaModel = effectiveMetaModel;
    }

    public GJaxbContainmentRule getContainmentRule() {
        return containmentRule;
    }

    public void setContainmentRule(GJaxbContainmentRule containmentRule) {
        this.containmentRule = containmentRule;
    }

    public String findTargetNamespace() {
        return targetNamespace != null ? targetNamespace : effectiveMetaModel == null ? null : effectiveMetaModel.getTargetNamespace();
    }
}
