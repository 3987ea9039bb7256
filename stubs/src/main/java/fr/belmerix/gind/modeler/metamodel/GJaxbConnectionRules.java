/* Stand-in for the connection rules of an effective meta-model. */
package fr.belmerix.gind.modeler.metamodel;

import java.util.ArrayList;
import java.util.List;

public class GJaxbConnectionRules {

    protected List<GJaxbConnectionRule> connectionRule;

    public List<GJaxbConnectionRule> getConnectionRule() {
        if (connectionRule == null) {
            connectionRule = new ArrayList<GJaxbConnectionRule>();
        }
        return connectionRule;
    }
}
