/* Stand-in for a connection rule: which relation may join which concepts. */
package fr.belmerix.gind.modeler.metamodel;

import javax.xml.namespace.QName;

public class GJaxbConnectionRule {

    protected QName from;

    protected QName to;

    protected QName relationType;

    public QName getFrom() {
        return from;
    }

    public void setFrom(QName from) {
        this.from = from;
    }

    public QName getTo() {
        return to;
    }

    public void setTo(QName to) {
        this.to = to;
    }

    public QName getRelationType() {
        return relationType;
    }

    public void setRelationType(QName relationType) {
        this.relationType = relationType;
    }
}
