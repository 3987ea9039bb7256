/* Stand-in for the interpretation engine's list of rules. */
package fr.belmerix.gind.model.interpretation.config;

import java.util.ArrayList;
import java.util.List;

public class GJaxbInterpretationConfigs {

    protected List<GJaxbInterpretationConfig> interpretationConfig;

    public List<GJaxbInterpretationConfig> getInterpretationConfig() {
        if (interpretationConfig == null) {
            interpretationConfig = new ArrayList<GJaxbInterpretationConfig>();
        }
        return interpretationConfig;
    }
}
