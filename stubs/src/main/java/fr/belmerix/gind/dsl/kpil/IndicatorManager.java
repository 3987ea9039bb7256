/* Stand-in for the indicator manager of a project: reads the indicators that the project node's `indicators` property defines (a JSON object by name). */
package fr.belmerix.gind.dsl.kpil;

import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class IndicatorManager {

    private final Map<String, Indicator> indicators = new LinkedHashMap<String, Indicator>();

    public IndicatorManager(GJaxbNode project) {
        for (GJaxbProperty p : project.getProperty()) {
            if ("indicators".equals(p.getName()) && p.getValue() != null && p.getValue().trim().startsWith("{")) {
                JSONObject json = new JSONObject(p.getValue());
                for (String name : json.keySet()) {
                    indicators.put(name, new Indicator(json.get(name)));
                }
            }
        }
    }

    public Map<String, Indicator> getIndicators() {
        return indicators;
    }
}
