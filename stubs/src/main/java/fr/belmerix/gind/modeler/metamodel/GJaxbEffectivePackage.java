/* Stand-in for an effective package of a domain. */
package fr.belmerix.gind.modeler.metamodel;

public class GJaxbEffectivePackage {

    protected String name;

    protected String targetNamespace;

    protected EffectiveMetaModelOfPackage effectiveMetaModelOfPackage;

    protected Rules rules;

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

    public EffectiveMetaModelOfPackage getEffectiveMetaModelOfPackage() {
        return effectiveMetaModelOfPackage;
    }

    public void setEffectiveMetaModelOfPackage(EffectiveMetaModelOfPackage effectiveMetaModelOfPackage) {
        this.effectiveMetaModelOfPackage = effectiveMetaModelOfPackage;
    }

    public Rules getRules() {
        return rules;
    }

    public void setRules(Rules rules) {
        this.rules = rules;
    }

    public static class EffectiveMetaModelOfPackage {

        protected GJaxbEffectiveMetaModel effectiveMetaModel;

        public GJaxbEffectiveMetaModel getEffectiveMetaModel() {
            return effectiveMetaModel;
        }

        public void setEffectiveMetaModel(GJaxbEffectiveMetaModel effectiveMetaModel) {
            this.effectiveMetaModel = effectiveMetaModel;
        }
    }

    public static class Rules {

        protected GJaxbContainmentRule containmentRule;

        public GJaxbContainmentRule getContainmentRule() {
            return containmentRule;
        }

        public void setContainmentRule(GJaxbContainmentRule containmentRule) {
            this.containmentRule = containmentRule;
        }
    }
}
