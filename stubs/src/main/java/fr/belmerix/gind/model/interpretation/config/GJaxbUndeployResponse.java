/* Stand-in for the interpretation engine's undeploy response: the rule ids that were removed. */
package fr.belmerix.gind.model.interpretation.config;

import java.util.ArrayList;
import java.util.List;

public class GJaxbUndeployResponse {

    protected List<String> ruleId;

    public List<String> getRuleId() {
        if (ruleId == null) {
            ruleId = new ArrayList<String>();
        }
        return ruleId;
    }
}
