/* Stand-in for the risk / actuality / objective cycle a forecast projection follows on the model. */
package fr.belmerix.gind.forecast.projection;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class RiskActualityCycle {

    // The status (ACTIVE or FREEZE) and probability of a node.
    public record NodeState(String status, Double probability) {
    }

    // A node of the model, with its present state.
    public record KnownNode(String id, String name, String type, NodeState state) {
    }

    private final Map<String, KnownNode> known = new LinkedHashMap<>();
    private final Map<String, List<KnownNode>> generatedBy = new HashMap<>();
    private final Map<String, List<KnownNode>> objectivesOf = new HashMap<>();

    // The nodes, the actualities each risk creates and the objectives treating, preventing or enabling each problem;
    // ids are compared cleaned.
    public RiskActualityCycle(Map<String, KnownNode> known, Map<String, List<KnownNode>> generatedBy,
                              Map<String, List<KnownNode>> objectivesOf) {
        known.forEach((id, node) -> this.known.put(Neo4JId.cleanId(id), node));
        generatedBy.forEach((id, nodes) -> this.generatedBy.put(Neo4JId.cleanId(id), nodes));
        objectivesOf.forEach((id, nodes) -> this.objectivesOf.put(Neo4JId.cleanId(id), nodes));
    }

    public KnownNode node(String id) {
        return known.get(Neo4JId.cleanId(id));
    }

    // The present state of every known node.
    public Map<String, NodeState> initialStates() {
        Map<String, NodeState> states = new HashMap<>();
        known.forEach((id, node) -> states.put(id, node.state()));
        return states;
    }

    public static boolean isRisk(KnownNode node) {
        return node.type() != null && node.type().endsWith("}Risk");
    }

    // Gives the node its new state, then what follows: a certain risk (probability 1) creates its actualities, and an
    // active node activates the objectives about it. Returns the ids whose state changed, in order.
    public List<String> apply(Map<String, NodeState> states, String id, NodeState state) {
        List<String> changed = new ArrayList<>();
        apply(states, Neo4JId.cleanId(id), state, changed);
        return changed;
    }

    private void apply(Map<String, NodeState> states, String id, NodeState state, List<String> changed) {
        KnownNode node = known.get(id);
        if (node == null || Objects.equals(states.get(id), state)) {
            return;
        }
        states.put(id, state);
        changed.add(id);
        if (!"ACTIVE".equals(state.status())) {
            return;
        }
        if (isRisk(node) && state.probability() != null && state.probability() >= 1.0) {
            for (KnownNode actuality : generatedBy.getOrDefault(id, List.of())) {
                NodeState was = states.get(Neo4JId.cleanId(actuality.id()));
                apply(states, Neo4JId.cleanId(actuality.id()), new NodeState("ACTIVE", was == null ? null : was.probability()), changed);
            }
        }
        for (KnownNode objective : objectivesOf.getOrDefault(id, List.of())) {
            NodeState was = states.get(Neo4JId.cleanId(objective.id()));
            apply(states, Neo4JId.cleanId(objective.id()), new NodeState("ACTIVE", was == null ? null : was.probability()), changed);
        }
    }
}
