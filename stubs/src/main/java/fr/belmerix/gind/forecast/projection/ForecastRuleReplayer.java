/* Stand-in for the selection of the CEP rules that a forecast replays: those whose statement names the sensor. */
package fr.belmerix.gind.forecast.projection;

import fr.belmerix.gind.event.cep.manager.CepRulesManagerCommand;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public final class ForecastRuleReplayer {

    private ForecastRuleReplayer() {
    }

    // The rules whose statement names the sensor (by its id, with or without collaboration prefix); none without a
    // sensor.
    public static List<GJaxbInterpretationConfig> rulesOfSensor(List<GJaxbInterpretationConfig> rules, String sensorId) {
        List<GJaxbInterpretationConfig> res = new ArrayList<>();
        if (sensorId == null || rules == null) {
            return res;
        }
        Pattern id = Pattern.compile("(?<![\\w-])" + Pattern.quote(Neo4JId.cleanId(sensorId)) + "(?![\\w-])");
        for (GJaxbInterpretationConfig rule : rules) {
            if (id.matcher(CepRulesManagerCommand.ruleText(rule)).find()) {
                res.add(rule);
            }
        }
        return res;
    }
}
