/* Stand-in for a meta-model as written in XML (conf/generated/system/conf/MetaModel.xml): concepts and relations named in one namespace. */
package fr.belmerix.gind.modeler.metamodel;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

@XmlRootElement(name = "metaModel")
@XmlAccessorType(XmlAccessType.FIELD)
public class GJaxbMetaModel {

    protected String name;

    protected String targetNamespace;

    protected List<Concept> concept;

    protected List<Relation> relation;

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

    public List<Concept> getConcept() {
        if (concept == null) {
            concept = new ArrayList<Concept>();
        }
        return concept;
    }

    public List<Relation> getRelation() {
        if (relation == null) {
            relation = new ArrayList<Relation>();
        }
        return relation;
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Concept {

        protected String name;

        @XmlElement(name = "abstract")
        protected boolean _abstract;

        protected List<GJaxbMetaModelPropertyType> property;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isAbstract() {
            return _abstract;
        }

        public void setAbstract(boolean _abstract) {
            this._abstract = _abstract;
        }

        public List<GJaxbMetaModelPropertyType> getProperty() {
            if (property == null) {
                property = new ArrayList<GJaxbMetaModelPropertyType>();
            }
            return property;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Relation {

        protected String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
