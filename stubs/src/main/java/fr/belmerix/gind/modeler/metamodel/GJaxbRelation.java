/* Stand-in for a relation of an effective meta-model. */
package fr.belmerix.gind.modeler.metamodel;

import javax.xml.namespace.QName;

public class GJaxbRelation {

    protected QName type;

    protected boolean readonly;

    protected GJaxbEdgeMetaModeling edgeMetaModeling;

    public QName getType() {
        return type;
    }

    public void setType(QName type) {
        this.type = type;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public GJaxbEdgeMetaModeling getEdgeMetaModeling() {
        return edgeMetaModeling;
    }

    public void setEdgeMetaModeling(GJaxbEdgeMetaModeling edgeMetaModeling) {
        this.edgeMetaModeling = edgeMetaModeling;
    }

    public boolean isSetEdgeMetaModeling() {
        return edgeMetaModeling != null;
    }
}
