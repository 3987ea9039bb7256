/* Stand-in for the interpretation engine's predict response. */
package fr.belmerix.gind.model.interpretation.config;

public class GJaxbPredictResponse {

    protected GJaxbPredictProperties predictOutputs;

    public GJaxbPredictProperties getPredictOutputs() {
        return predictOutputs;
    }

    public void setPredictOutputs(GJaxbPredictProperties predictOutputs) {
        this.predictOutputs = predictOutputs;
    }
}
