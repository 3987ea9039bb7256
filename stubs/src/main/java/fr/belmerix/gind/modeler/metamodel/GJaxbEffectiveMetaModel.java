/* Stand-in for an effective meta-model: the concepts and relations of a package or domain, with their rules. */
package fr.belmerix.gind.modeler.metamodel;

import java.util.ArrayList;
import java.util.List;

public class GJaxbEffectiveMetaModel {

    protected String name;

    protected String targetNamespace;

    protected String icon;

    protected List<GJaxbEffectiveConceptType> effectiveConcept;

    protected List<GJaxbRelation> relation;

    protected GJaxbRules rules;

    protected List<GJaxbNode> node;

    protected List<GJaxbEdge> edge;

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

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isSetIcon() {
        return icon != null;
    }

    public List<GJaxbEffectiveConceptType> getEffectiveConcept() {
        if (effectiveConcept == null) {
            effectiveConcept = new ArrayList<GJaxbEffectiveConceptType>();
        }
        return effectiveConcept;
    }

    public List<GJaxbRelation> getRelation() {
        if (relation == null) {
            relation = new ArrayList<GJaxbRelation>();
        }
        return relation;
    }

    public GJaxbRules getRules() {
        return rules;
    }

    public void setRules(GJaxbRules rules) {
        this.rules = rules;
    }

    public List<GJaxbNode> getNode() {
        if (node == null) {
            node = new ArrayList<GJaxbNode>();
        }
        return node;
    }

    public List<GJaxbEdge> getEdge() {
        if (edge == null) {
            edge = new ArrayList<GJaxbEdge>();
        }
        return edge;
    }
}
