/* Stand-in for the rules of an effective meta-model. */
package fr.belmerix.gind.modeler.metamodel;

public class GJaxbRules {

    protected GJaxbConnectionRules connectionRules;

    public GJaxbConnectionRules getConnectionRules() {
        return connectionRules;
    }

    public void setConnectionRules(GJaxbConnectionRules connectionRules) {
        this.connectionRules = connectionRules;
    }
}
