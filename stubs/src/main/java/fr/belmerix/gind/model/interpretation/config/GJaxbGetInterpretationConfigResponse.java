/* Stand-in for the interpretation engine's getInterpretationConfig response. */
package fr.belmerix.gind.model.interpretation.config;

public class GJaxbGetInterpretationConfigResponse {

    protected GJaxbInterpretationConfig interpretationConfig;

    public GJaxbInterpretationConfig getInterpretationConfig() {
        return interpretationConfig;
    }

    public void setInterpretationConfig(GJaxbInterpretationConfig interpretationConfig) {
        this.interpretationConfig = interpretationConfig;
    }
}
