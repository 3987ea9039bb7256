/* Stand-in for the interpretation engine's getInterpretationConfigs response. */
package fr.belmerix.gind.model.interpretation.config;

import java.util.ArrayList;
import java.util.List;

public class GJaxbGetInterpretationConfigsResponse {

    protected List<GJaxbInterpretationConfig> interpretationConfig;

    public List<GJaxbInterpretationConfig> getInterpretationConfig() {
        if (interpretationConfig == null) {
            interpretationConfig = new ArrayList<GJaxbInterpretationConfig>();
        }
        return interpretationConfig;
    }
}
