/* Stand-in for a concept of an effective meta-model: its type and meta-properties. */
package fr.belmerix.gind.modeler.metamodel;

import jakarta.xml.bind.annotation.XmlElement;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class GJaxbEffectiveConceptType {

    protected QName type;

    @XmlElement(name = "abstract")
    protected boolean _abstract;

    protected boolean readonly;

    protected List<GJaxbMetaModelPropertyType> metaProperty;

    public QName getType() {
        return type;
    }

    public void setType(QName type) {
        this.type = type;
    }

    public boolean isAbstract() {
        return _abstract;
    }

    public void setAbstract(boolean _abstract) {
        this._abstract = _abstract;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public List<GJaxbMetaModelPropertyType> getMetaProperty() {
        if (metaProperty == null) {
            metaProperty = new ArrayList<GJaxbMetaModelPropertyType>();
        }
        return metaProperty;
    }
}
