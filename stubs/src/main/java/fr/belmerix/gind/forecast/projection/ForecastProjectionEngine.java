/* Stand-in for the forecast projection engine: replays the CEP rules of the sensor on each curve of a snapshot. */
package fr.belmerix.gind.forecast.projection;

import fr.belmerix.gind.commons.utils.date.LocalDateTimeHelper;
import fr.belmerix.gind.event.cep.manager.CepRulesManagerCommand;
import fr.belmerix.gind.event.interpretation.forecast.ForecastSnapshot;
import fr.belmerix.gind.model.interpretation.config.GJaxbCepModelNodeDefinitionType;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfig;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForecastProjectionEngine {

    private final CepRulesManagerCommand.Context cep;

    public ForecastProjectionEngine(CepRulesManagerCommand.Context cep) {
        this.cep = cep;
    }

    // Each declared curve, from the seed measure (when given) on, is played through the rules: a rule that fires on a
    // value gives its nodes their status and probability, with what follows on the cycle. The share of a node is the
    // weight of the curves (quantile bands) on which it is active.
    public ForecastProjection project(ForecastSnapshot snapshot, Map<String, Double> quantiles, List<GJaxbInterpretationConfig> rules,
                                      ForecastSnapshot.Point seed, RiskActualityCycle cycle, LocalDateTime now) {
        List<String> ids = new ArrayList<>(quantiles.keySet());
        ids.removeIf(id -> !snapshot.getCurves().containsKey(id));
        ids.sort((a, b) -> Double.compare(quantiles.get(a), quantiles.get(b)));
        Map<String, Double> weights = new LinkedHashMap<>();
        double lower = 0;
        for (int i = 0; i < ids.size(); i++) {
            double upper = i + 1 < ids.size() ? (quantiles.get(ids.get(i)) + quantiles.get(ids.get(i + 1))) / 2 : 1.0;
            weights.put(ids.get(i), Math.round((upper - lower) * 10000) / 10000.0);
            lower = upper;
        }
        String central = null;
        for (String id : ids) {
            if (central == null || Math.abs(quantiles.get(id) - 0.5) < Math.abs(quantiles.get(central) - 0.5)) {
                central = id;
            }
        }
        Map<String, List<JSONObject>> trajectories = new LinkedHashMap<>();
        JSONObject curves = new JSONObject();
        for (String id : ids) {
            List<ForecastSnapshot.Point> points = new ArrayList<>();
            if (seed != null) {
                points.add(seed);
            }
            for (ForecastSnapshot.Point p : snapshot.getCurves().get(id)) {
                if (seed == null || p.date().isAfter(seed.date())) {
                    points.add(p);
                }
            }
            List<JSONObject> changes = replay(points, rules, cycle);
            trajectories.put(id, changes);
            curves.put(id, new JSONArray(changes));
        }
        JSONArray distributions = new JSONArray();
        Map<String, RiskActualityCycle.NodeState> initial = cycle.initialStates();
        Map<String, JSONObject> nodes = new LinkedHashMap<>();
        trajectories.values().forEach(changes -> changes.forEach(c -> nodes.putIfAbsent(c.getString("nodeId"), c)));
        for (JSONObject node : nodes.values()) {
            String nodeId = node.getString("nodeId");
            TreeSet<String> dates = new TreeSet<>();
            trajectories.values().forEach(changes -> changes.stream().filter(c -> nodeId.equals(c.getString("nodeId")))
                    .forEach(c -> dates.add(c.getString("date"))));
            JSONArray points = new JSONArray();
            for (String date : dates) {
                double share = 0;
                for (String id : ids) {
                    RiskActualityCycle.NodeState state = initial.get(nodeId);
                    String status = state == null ? null : state.status();
                    for (JSONObject c : trajectories.get(id)) {
                        if (c.getString("date").compareTo(date) <= 0 && nodeId.equals(c.getString("nodeId"))) {
                            status = c.getString("status");
                        }
                    }
                    share += "ACTIVE".equals(status) ? weights.get(id) : 0;
                }
                points.put(new JSONObject().put("date", date).put("active", Math.round(share * 10000) / 10000.0));
            }
            distributions.put(new JSONObject().put("nodeId", nodeId).put("name", node.optString("name"))
                    .put("nodeType", node.optString("nodeType")).put("points", points));
        }
        JSONObject json = new JSONObject()
                .put("forecastId", snapshot.getForecastId())
                .put("sensorId", snapshot.getSensorId() == null ? JSONObject.NULL : snapshot.getSensorId())
                .put("unit", snapshot.getUnit() == null ? JSONObject.NULL : snapshot.getUnit())
                .put("issuedAt", LocalDateTimeHelper.isoString(snapshot.getIssuedAt()))
                .put("computedAt", now.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS")))
                .put("seed", seed == null ? JSONObject.NULL
                        : new JSONObject().put("date", LocalDateTimeHelper.isoString(seed.date())).put("value", seed.value()))
                .put("rules", rules.size())
                .put("centralCurve", central == null ? JSONObject.NULL : central)
                .put("weights", new JSONObject(weights))
                .put("curves", curves)
                .put("distributions", distributions)
                .put("snapshot", new JSONObject(snapshot.toJson()));
        return new ForecastProjection(json, trajectories);
    }

    // The changes of the model along one curve, in date order.
    private List<JSONObject> replay(List<ForecastSnapshot.Point> points, List<GJaxbInterpretationConfig> rules, RiskActualityCycle cycle) {
        Map<String, RiskActualityCycle.NodeState> states = cycle.initialStates();
        List<JSONObject> changes = new ArrayList<>();
        for (ForecastSnapshot.Point point : points) {
            for (GJaxbInterpretationConfig rule : rules) {
                if (rule.getCepRuleDefinition() == null || rule.getCepRuleDefinition().getModelAction() == null
                        || !cep.fires(rule, point.value())) {
                    continue;
                }
                for (GJaxbCepModelNodeDefinitionType definition : rule.getCepRuleDefinition().getModelAction().getNode()) {
                    RiskActualityCycle.KnownNode node = definition.getReferenceNodeId() == null ? null : cycle.node(definition.getReferenceNodeId());
                    if (node == null) {
                        continue;
                    }
                    RiskActualityCycle.NodeState was = states.get(node.id());
                    String status = definition.getStatus() == null || definition.getStatus().isBlank() ? "ACTIVE" : definition.getStatus();
                    Double probability = ProbabilityValue.parse(definition.getProbability());
                    if (probability == null) {
                        probability = was != null && was.probability() != null ? was.probability()
                                : RiskActualityCycle.isRisk(node) && "ACTIVE".equals(status) ? Double.valueOf(1.0) : null;
                    }
                    for (String id : cycle.apply(states, node.id(), new RiskActualityCycle.NodeState(status, probability))) {
                        RiskActualityCycle.KnownNode changed = cycle.node(id);
                        RiskActualityCycle.NodeState state = states.get(id);
                        JSONObject change = new JSONObject().put("date", LocalDateTimeHelper.isoString(point.date()))
                                .put("nodeId", changed.id()).put("name", changed.name())
                                .put("nodeType", changed.type() == null ? "" : changed.type())
                                .put("status", state.status()).put("ruleId", rule.getId()).put("value", point.value());
                        if (state.probability() != null) {
                            change.put("probability", state.probability());
                        }
                        changes.add(change);
                    }
                }
            }
        }
        return changes;
    }
}
