/*
 * Evaluates boolean condition expressions against the state the model is forecast to reach, rather
 * than its live state. Forecast projections supply dated changes of status and probability per
 * node, which are merged and sorted by date, then replayed up to each date where something
 * changes. For each date, a dynamic proxy of CoreGov rewrites the nodes in the node, edge and
 * query responses of the real core with their projected state, so LLInterpretor evaluates the
 * condition through the API it already uses. forecast returns one boolean series for a single
 * condition; firstTrue evaluates many conditions, records the first date each is true, and first
 * completes blank conditions from their wait tasks.
 */
package fr.belmerix.gind.rio.dw.resources.forecast;

import fr.belmerix.gind.commons.utils.date.UseCaseClock;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.ll.interpretor.LLInterpretor;
import fr.belmerix.gind.ll.interpretor.LLInterpretorContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.WaitTasks;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Evaluates conditions on the chronicle projected by the forecasts of a use case */
public class ProjectedConditions {

    private static final Logger LOG = LoggerFactory.getLogger(ProjectedConditions.class.getName());

    /** The real core, wrapped by the projecting proxy */
    private final CoreGov core;
    /** The projections of the forecasts */
    private final ForecastProjectionService forecasts;

    public ProjectedConditions(CoreGov core, ForecastProjectionService forecasts) {
        this.core = core;
        this.forecasts = forecasts;
    }

    /** The projected status and probability of a node at a date */
    private record State(String status, Double probability) {
    }

    /**
     * Evaluates the condition on each date of the chronicle projected by the forecasts of the forecast space,
     * null when no forecast projects any change
     */
    public WaitTasks.ConditionForecast forecast(String collaborationName, String knowledgeSpaceName,
            String forecastSpaceName, String condition,
            GJaxbNode source, GJaxbNode target) throws Exception {
        // The forecast space name is passed as the knowledge space, so both the use case clock and
        // the projections are read from the forecast space, while the interpretor context below
        // still uses knowledgeSpaceName.
        Timeline timeline = timeline(collaborationName, forecastSpaceName);
        // Without any projected change there is no series at all, not even a single value at the
        // current date.
        if (timeline.changes.isEmpty()) {
            return null;
        }
        List<LocalDateTime> dates = new ArrayList<>();
        List<Boolean> values = new ArrayList<>();
        for (String date : timeline.dates) {
            // Each date gets its own proxy, built over the latest state of every node at or before
            // that date.
            CoreGov projected = projected(timeline.statesAt(date));
            boolean value;
            try {
                value = new LLInterpretor(projected).evaluateConditionExpression(condition, source, target,
                        new LLInterpretorContext(collaborationName, knowledgeSpaceName));
            } catch (Exception e) {
                // A condition that fails to evaluate counts as false for that date instead of
                // aborting the whole series.
                value = false;
            }
            // Only the first 19 characters (yyyy-MM-ddTHH:mm:ss) are parsed, so any fraction of a
            // second or offset is dropped. A shorter string is parsed as is.
            dates.add(LocalDateTime.parse(date.substring(0, Math.min(19, date.length()))));
            values.add(value);
        }
        return new WaitTasks.ConditionForecast(dates, values,
                timeline.horizon == null ? null
                        : LocalDateTime.parse(timeline.horizon.substring(0, Math.min(19, timeline.horizon.length()))));
    }

    /** The projected changes, sorted by date, the dates where something changes and the horizon of the forecasts */
    private record Timeline(LocalDateTime now, List<JSONObject> changes, TreeSet<String> dates, String horizon) {

        /** The state of every case at the date */
        Map<String, State> statesAt(String date) {
            Map<String, State> states = new HashMap<>();
            for (JSONObject c : changes) {
                // This break relies on changes being sorted by date. Later changes of the same
                // node overwrite earlier ones, so the map keeps the latest state at or before the
                // date. The string comparison matches time order only while all dates share one
                // ISO layout.
                if (c.optString("date").compareTo(date) > 0) {
                    break;
                }
                // The id is cleaned so that it matches the lookup in apply, which cleans the id of
                // each returned node the same way.
                states.put(Neo4JId.cleanId(c.optString("nodeId")),
                        new State(c.optString("status"), c.has("probability") && !c.isNull("probability")
                                ? c.getDouble("probability") : null));
            }
            return states;
        }
    }

    /** The dates where something changes on the chronicle projected by the forecasts of the knowledge space */
    private Timeline timeline(String collaborationName, String knowledgeSpaceName) throws Exception {
        // The current date comes from the use case clock, which can differ from the system clock.
        LocalDateTime now = UseCaseClock.localDateTime(collaborationName, knowledgeSpaceName);
        List<JSONObject> changes = new ArrayList<>();
        String horizon = null;
        // When there is no "projections" array, the loops are skipped and the timeline has no
        // changes.
        JSONArray projections = forecasts.projections(collaborationName, knowledgeSpaceName).optJSONArray("projections");
        for (int i = 0; projections != null && i < projections.length(); i++) {
            JSONObject p = projections.getJSONObject(i);
            // Only the curve named by the projection's centralCurve is taken. A missing "curves"
            // object or an unknown name contributes no change.
            JSONArray central = p.optJSONObject("curves") != null
                    ? p.getJSONObject("curves").optJSONArray(p.optString("centralCurve")) : null;
            for (int j = 0; central != null && j < central.length(); j++) {
                changes.add(central.getJSONObject(j));
            }
            // The horizon is read from the snapshot's curve of the same name, not from the
            // projected curve used for the changes.
            JSONArray curve = p.optJSONObject("snapshot") != null && p.getJSONObject("snapshot").optJSONObject("curves") != null
                    ? p.getJSONObject("snapshot").getJSONObject("curves").optJSONArray(p.optString("centralCurve")) : null;
            if (curve != null && !curve.isEmpty()) {
                String last = curve.getJSONObject(curve.length() - 1).optString("date");
                // The latest last date across all projections wins, so the horizon covers the
                // furthest-reaching forecast.
                horizon = horizon == null || last.compareTo(horizon) > 0 ? last : horizon;
            }
        }
        // The sort is required by the early break when states are rebuilt for a date.
        changes.sort((a, b) -> a.optString("date").compareTo(b.optString("date")));
        TreeSet<String> dates = new TreeSet<>();
        // The current date is always the first date. Changes at or before it are folded into its
        // state rather than becoming dates: with changes at now minus one hour and now plus two
        // hours, the dates are now and now plus two hours, and the state at now already includes
        // the earlier change.
        dates.add(now.toString());
        for (JSONObject c : changes) {
            if (c.optString("date").compareTo(now.toString()) > 0) {
                dates.add(c.optString("date"));
            }
        }
        return new Timeline(now, changes, dates, horizon);
    }

    /**
     * The first date where each condition is true on the chronicle projected by the forecasts → null where it stays
     * false on the whole horizon. A condition without expression is resolved from its wait task.
     */
    public JSONObject firstTrue(String collaborationName, String knowledgeSpaceName,
            JSONArray conditions) throws Exception {
        // Builds the changes, horizon and dates exactly as timeline does, but from the knowledge
        // space passed in.
        LocalDateTime now = UseCaseClock.localDateTime(collaborationName, knowledgeSpaceName);
        List<JSONObject> changes = new ArrayList<>();
        String horizon = null;
        JSONArray projections = forecasts.projections(collaborationName, knowledgeSpaceName).optJSONArray("projections");
        for (int i = 0; projections != null && i < projections.length(); i++) {
            JSONObject p = projections.getJSONObject(i);
            JSONArray central = p.optJSONObject("curves") != null
                    ? p.getJSONObject("curves").optJSONArray(p.optString("centralCurve")) : null;
            for (int j = 0; central != null && j < central.length(); j++) {
                changes.add(central.getJSONObject(j));
            }
            JSONArray curve = p.optJSONObject("snapshot") != null && p.getJSONObject("snapshot").optJSONObject("curves") != null
                    ? p.getJSONObject("snapshot").getJSONObject("curves").optJSONArray(p.optString("centralCurve")) : null;
            if (curve != null && !curve.isEmpty()) {
                String last = curve.getJSONObject(curve.length() - 1).optString("date");
                horizon = horizon == null || last.compareTo(horizon) > 0 ? last : horizon;
            }
        }
        changes.sort((a, b) -> a.optString("date").compareTo(b.optString("date")));
        TreeSet<String> dates = new TreeSet<>();
        dates.add(now.toString());
        for (JSONObject c : changes) {
            if (c.optString("date").compareTo(now.toString()) > 0) {
                dates.add(c.optString("date"));
            }
        }
        JSONArray res = new JSONArray();
        Map<String, JSONObject> pending = new HashMap<>();
        for (int i = 0; i < conditions.length(); i++) {
            JSONObject c = conditions.getJSONObject(i);
            // A wait task reference with a blank expression is completed in place: resolveWait
            // adds condition, sourceId and, when found, targetId to the same JSON object.
            if (c.has("waitTaskId") && c.optString("condition").isBlank()) {
                resolveWait(collaborationName, knowledgeSpaceName, c);
            }
            // Every input condition gets a result entry, even one that stays without an
            // expression: at null, now false and an empty values array.
            JSONObject r = new JSONObject().put("id", c.optString("id")).put("at", JSONObject.NULL)
                    .put("now", false).put("values", new JSONArray());
            res.put(r);
            if (!c.optString("condition").isBlank()) {
                // Entries are keyed by id, so with duplicate ids only the last condition is
                // evaluated, but every result entry with that id receives its values.
                pending.put(c.optString("id"), c);
            }
        }
        for (String date : dates) {
            // Conditions are only added to pending before this loop, so this stops the loop only
            // when no condition had an expression. Otherwise every pending condition is evaluated
            // on every date.
            if (pending.isEmpty()) {
                break;
            }
            String day = date.substring(0, Math.min(19, date.length()));
            Map<String, State> states = new HashMap<>();
            for (JSONObject c : changes) {
                if (c.optString("date").compareTo(date) > 0) {
                    break;
                }
                states.put(Neo4JId.cleanId(c.optString("nodeId")),
                        new State(c.optString("status"), c.has("probability") && !c.isNull("probability")
                                ? c.getDouble("probability") : null));
            }
            CoreGov projected = projected(states);
            // The values are copied so the iteration does not run directly over the map's view.
            for (JSONObject c : new ArrayList<>(pending.values())) {
                boolean value = evaluate(projected, collaborationName, knowledgeSpaceName, c);
                for (int i = 0; i < res.length(); i++) {
                    JSONObject r = res.getJSONObject(i);
                    if (r.optString("id").equals(c.optString("id"))) {
                        r.getJSONArray("values").put(new JSONObject().put("date", day).put("value", value));
                        // at keeps the first date the condition is true. now tells whether that
                        // first true date is the current date itself.
                        if (value && r.isNull("at")) {
                            r.put("at", day).put("now", date.equals(now.toString()));
                        }
                    }
                }
            }
        }
        // The horizon is returned untruncated, unlike the dates in values.
        return new JSONObject().put("now", now.toString())
                .put("horizon", horizon == null ? JSONObject.NULL : horizon).put("conditions", res);
    }

    /**
     * Completes a condition of a wait task which carries no expression: the expression is the "Wait Condition" of
     * the wait task, the source is the wait task and the target the first node following it by a sequence flow
     */
    private void resolveWait(String collaborationName, String knowledgeSpaceName, JSONObject c) {
        // Any failure is only logged at debug level. It can leave the condition partly completed,
        // with an expression and source but no target.
        try {
            // The wait task is read from the real core, not from a projection.
            GJaxbNode wait = node(core, collaborationName, knowledgeSpaceName, c.getString("waitTaskId"));
            String id = wait != null ? Neo4JId.cleanId(wait.getId()) : null;
            GJaxbProperty condition = wait != null ? GenericModelHelper.findProperty("Wait Condition", wait.getProperty()) : null;
            if (condition != null && condition.getValue() != null) {
                c.put("condition", condition.getValue()).put("sourceId", id);
                // Follows every outgoing relationship whose type ends with Sequence_Flow. The id
                // is escaped because it is concatenated into the query text. The first result
                // carrying a node becomes the target; if there is none, targetId stays absent and
                // evaluation gets a null target.
                List<GJaxbGenericModel> next = CoreGovClient.multipleQuery(core,
                        "match (w { modelNodeId: '" + ForecastProjectionService.escapeLiteral(Neo4JId.createIdUsingCollaboration(id, collaborationName, knowledgeSpaceName))
                                + "' })-[r]->(t) where type(r) ends with 'Sequence_Flow' return distinct t",
                        collaborationName, knowledgeSpaceName);
                for (GJaxbGenericModel m : next == null ? List.<GJaxbGenericModel>of() : next) {
                    if (!m.getNode().isEmpty()) {
                        c.put("targetId", Neo4JId.cleanId(m.getNode().get(0).getId()));
                        return;
                    }
                }
            }
        } catch (Exception e) {
            LOG.debug("Wait task {} not resolved: {}", c.optString("waitTaskId"), e.getMessage());
        }
    }

    /** The boolean of the condition on the chronicle projected at the date, false when it does not evaluate */
    private boolean evaluate(CoreGov projected, String collaborationName, String knowledgeSpaceName, JSONObject c) {
        try {
            // optString with a null default makes a missing id reach node as null, which returns
            // no node.
            GJaxbNode source = node(projected, collaborationName, knowledgeSpaceName, c.optString("sourceId", null));
            GJaxbNode target = node(projected, collaborationName, knowledgeSpaceName, c.optString("targetId", null));
            return new LLInterpretor(projected).evaluateConditionExpression(c.getString("condition"),
                    source, target, new LLInterpretorContext(collaborationName, knowledgeSpaceName));
        } catch (Exception e) {
            LOG.debug("Projected condition {} not evaluable: {}", c.optString("id"), e.getMessage());
            return false;
        }
    }

    /** The node of the id → an id of the form "a//b" is tried as is, then with its part before "//" */
    private static GJaxbNode node(CoreGov core, String collaborationName, String knowledgeSpaceName, String id)
            throws Exception {
        if (id == null || id.isBlank()) {
            return null;
        }
        // For "x//y" the lookups are "x//y" and then "x". An id without "//" is tried once.
        for (String candidate : id.contains("//") ? new String[] { id, id.split("//")[0] } : new String[] { id }) {
            GJaxbGetNode req = new GJaxbGetNode();
            req.setId(Neo4JId.createIdUsingCollaboration(Neo4JId.cleanId(candidate), collaborationName, knowledgeSpaceName));
            req.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            req.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
            req.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
            // A failing lookup is swallowed so the next form can still be tried. null is returned
            // when no form finds a node.
            try {
                GJaxbGetNodeResponse resp = core.getNode(req);
                if (resp != null && resp.getNode() != null) {
                    return resp.getNode();
                }
            } catch (Exception ignore) {
                // the next form may be the good one
            }
        }
        return null;
    }

    /** A proxy of the core which rewrites on the fly the results of its queries → the interpretor reads the projected chronicle with the API it knows */
    private CoreGov projected(Map<String, State> states) {
        // Every call is forwarded to the real core. The InvocationTargetException is unwrapped so
        // the caller sees the core's own exception, not the reflective wrapper.
        InvocationHandler handler = (proxy, method, args) -> {
            Object result;
            try {
                result = method.invoke(core, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            // Only node, edge and query responses are rewritten. Any other result passes through
            // unchanged.
            if (result instanceof GJaxbGetNodeResponse r && r.getNode() != null) {
                apply(r.getNode(), states);
            } else if (result instanceof GJaxbGetEdgeResponse r && r.getEdge() != null) {
                apply(r.getEdge(), states);
            } else if (result instanceof GJaxbQueryResponse r) {
                if (r.getSingle() != null && r.getSingle().getGenericModel() != null) {
                    apply(r.getSingle().getGenericModel(), states);
                }
                if (r.getMultiple() != null) {
                    r.getMultiple().getGenericModel().forEach(m -> apply(m, states));
                }
            }
            return result;
        };
        return (CoreGov) Proxy.newProxyInstance(CoreGov.class.getClassLoader(), new Class[] { CoreGov.class }, handler);
    }

    private static void apply(GJaxbGenericModel model, Map<String, State> states) {
        model.getNode().forEach(n -> apply(n, states));
        model.getEdge().forEach(e -> apply(e, states));
    }

    private static void apply(GJaxbEdge edge, Map<String, State> states) {
        // The cast to Object allows the pattern test whatever the declared type of the endpoints.
        // Only endpoints carried as nodes are rewritten; the edge itself gets no state.
        if ((Object) edge.getSource() instanceof GJaxbNode s) {
            apply(s, states);
        }
        if ((Object) edge.getTarget() instanceof GJaxbNode t) {
            apply(t, states);
        }
    }

    /** The node receives the projected state → status and probability */
    private static void apply(GJaxbNode node, Map<String, State> states) {
        // Nodes without a projected state keep what the core returned.
        State state = states.get(Neo4JId.cleanId(node.getId()));
        if (state == null) {
            return;
        }
        // Only ACTIVE and FREEZE are applied, and each replaces both. A node holding ACTIVE and
        // projected to FREEZE ends up with FREEZE and its other statuses intact. Any other
        // projected status leaves the status list unchanged.
        if ("ACTIVE".equals(state.status()) || "FREEZE".equals(state.status())) {
            node.getStatus().removeIf(s -> s == GJaxbStatusType.ACTIVE || s == GJaxbStatusType.FREEZE);
            node.getStatus().add(GJaxbStatusType.fromValue(state.status()));
        }
        if (state.probability() != null) {
            GJaxbProperty p = GenericModelHelper.findProperty("probability", node.getProperty(), true);
            String value = p.getValue();
            // A value serialized as a JSON object keeps all its fields, and only "precise" is
            // replaced: a value whose precise is 0.2, projected to 0.7, keeps its other fields
            // with precise set to 0.7. A plain value, or one that fails to parse, becomes the bare
            // number, such as "0.7".
            if (value != null && value.trim().startsWith("{")) {
                try {
                    JSONObject metric = new JSONObject(value);
                    metric.put("precise", state.probability());
                    p.setValue(metric.toString());
                    return;
                } catch (Exception ignore) {
                    // not a serialized metric → written as is
                }
            }
            p.setValue(String.valueOf(state.probability()));
        }
    }
}
