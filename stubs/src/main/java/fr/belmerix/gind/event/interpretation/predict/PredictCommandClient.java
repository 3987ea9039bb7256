/* Stand-in for the prediction client: no model is run here, so the answer is made of the request's own inputs. */
package fr.belmerix.gind.event.interpretation.predict;

import fr.belmerix.gind.interpretationconfigs.PredictCommand;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredict;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredictResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredictProperties;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

public class PredictCommandClient implements PredictCommand {

    public static PredictCommand createClient(String address) {
        return new PredictCommandClient();
    }

    /** Outputs: a copy of each input property. */
    @Override
    public GJaxbPredictResponse predict(GJaxbPredict req) {
        GJaxbPredictResponse resp = new GJaxbPredictResponse();
        resp.setPredictOutputs(new GJaxbPredictProperties());
        if (req.getPredictInputs() != null) {
            for (GJaxbProperty in : req.getPredictInputs().getProperty()) {
                GJaxbProperty out = new GJaxbProperty();
                out.setName(in.getName());
                out.setValue(in.getValue());
                resp.getPredictOutputs().getProperty().add(out);
            }
        }
        return resp;
    }
}
