/* Stand-in for the interpretation engine's property lists (predict inputs and outputs). */
package fr.belmerix.gind.model.interpretation.config;

import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.util.ArrayList;
import java.util.List;

public class GJaxbPredictProperties {

    protected List<GJaxbProperty> property;

    public List<GJaxbProperty> getProperty() {
        if (property == null) {
            property = new ArrayList<GJaxbProperty>();
        }
        return property;
    }
}
