/* Stand-in for the interpretation engine's prediction interface. */
package fr.belmerix.gind.interpretationconfigs;

import fr.belmerix.gind.model.interpretation.config.GJaxbPredict;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredictResponse;

public interface PredictCommand {

    GJaxbPredictResponse predict(GJaxbPredict req) throws Exception;
}
