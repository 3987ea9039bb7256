/* Stand-in for the interpretation engine's rule ids deployed or to undeploy. */
package fr.belmerix.gind.model.interpretation.config;

import java.util.ArrayList;
import java.util.List;

public class GJaxbDeployResult {

    protected List<String> ruleId;

    public List<String> getRuleId() {
        if (ruleId == null) {
            ruleId = new ArrayList<String>();
        }
        return ruleId;
    }
}
