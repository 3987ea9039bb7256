/*
 * Drives the forecast projection endpoints end to end for a user working in his own space. river
 * builds a sensor, a forecast that predicts it, a frozen risk, flood and evacuation objective, and
 * a CEP rule that makes the risk certain once the sensor exceeds 3; it stores their ids in u,
 * which call, snapshot and every check read, so each test runs river first, directly or through
 * projectionSpace. snapshot builds three hourly curves that the tests post, and the tests then
 * check the projected changes, the distributions, the pushes on the space's websocket topic, the
 * history reads, restore and clear, projected conditions, connection states, projection spaces and
 * the proposal lifecycle.
 */
package fr.belmerix.gind.rio.dw;

import static fr.belmerix.gind.rio.dw.ChatResourceTest.COLLAB;
import static fr.belmerix.gind.rio.dw.ChatResourceTest.core;
import static fr.belmerix.gind.rio.dw.RunningApplication.APP;
import static fr.belmerix.gind.rio.dw.SensorManagerResourceTest.spaceUser;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.SYSTEM_NS;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.as;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.node;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.prop;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.unique;
import static fr.belmerix.gind.rio.dw.TrajectoryExtrapolationResourceTest.link;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.generic.application.websocket.pubsub.TopicManager;
import fr.belmerix.gind.rio.dw.resources.forecast.ForecastProjectionService;

import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ForecastProjectionResourceTest {

    /**
     * DAY ends with the hour's first digit, so DAY + 1 + ":00:00" gives "2099-01-01T01:00:00";
     * this works for hours 0 to 9 only.
     */
    static final String FORECAST = APP + "/forecast", CORE_NS = "{http://fr.belmerix.gind/core-model}", DAY = "2099-01-01T0";

    /** {login, collaboration, space, userId, sensor, forecast, risk, actuality, objective} */
    String[] u;

    /**
     * A river forecast predicting a level sensor (now at 2), and a rule on that sensor: above 3, the flood risk is
     * certain; the risk creates the flood, which the evacuation treats. Risk, flood and evacuation are frozen.
     */
    void river() throws Exception {
        // The first four entries are the login, collaboration, space and user id, read here as
        // user[0] to user[3].
        String[] user = spaceUser();
        String sensor = unique("level_"), forecast = unique("fc_"), risk = unique("risk_"), flood = unique("flood_"), evacuate = unique("obj_");
        // The current value of 2 is what the projection later uses as its seed at the issue date.
        core(user, "/nodes", node(sensor, "{http://fr.belmerix.gind/sensors}Sensor", "name", "Level", "currentValue", "2"));
        core(user, "/nodes", node(forecast, CORE_NS + "Forecast", "name", "River forecast"));
        core(user, "/nodes", node(risk, COLLAB + "Risk", "name", "Flood risk").put("status", new JSONArray().put("FREEZE")));
        core(user, "/nodes", node(flood, COLLAB + "Actuality", "name", "Flood").put("status", new JSONArray().put("FREEZE")));
        core(user, "/nodes", node(evacuate, COLLAB + "Objective", "name", "Evacuate").put("status", new JSONArray().put("FREEZE")));
        core(user, "/edges", link(CORE_NS + "Predicts", forecast, sensor));
        core(user, "/edges", link(COLLAB + "Creates", risk, flood));
        core(user, "/edges", link(COLLAB + "Treats", evacuate, flood));
        // The rule's select statement fires when this sensor sends a value above 3; its model
        // action turns the risk ACTIVE with probability 1.
        JSONObject rule = new JSONObject().put("id", unique("rule_")).put("name", "High water")
                .put("cepRule", new JSONObject().put("content", new JSONArray().put("select * from sensorEvent where sensorId = '" + sensor + "' and value > 3")))
                .put("cepRuleDefinition", new JSONObject().put("modelAction", new JSONObject().put("node", new JSONArray()
                        .put(new JSONObject().put("referenceNodeId", risk).put("status", "ACTIVE").put("probability", "1")))));
        // Rules are posted under /rio/r-ioga, outside APP, as the same user.
        HttpResponse<String> r = as(user[0], "POST", "/rio/r-ioga/interpretation_rules/addRules", new JSONArray().put(rule).toString());
        assertEquals(200, r.statusCode(), r.body());
        // u is filled only after the rule is accepted, in the order the javadoc of u gives.
        u = new String[] { user[0], user[1], user[2], user[3], sensor, forecast, risk, flood, evacuate };
    }

    /** A snapshot of the forecast: the low, central and high values at 1, 2 and 3 o'clock. */
    JSONObject snapshot(double[] low, double[] central, double[] high) {
        // Each curve gets one point per value, at hour h + 1; for example low {1, 2, 2} gives
        // points at 01:00, 02:00 and 03:00. The forecastId is read from u[5], so river must run
        // first.
        JSONObject curves = new JSONObject();
        String[] ids = { "low", "central", "high" };
        double[][] values = { low, central, high };
        for (int c = 0; c < 3; c++) {
            JSONArray points = new JSONArray();
            for (int h = 0; h < values[c].length; h++) {
                points.put(new JSONObject().put("date", DAY + (h + 1) + ":00:00").put("value", values[c][h]));
            }
            curves.put(ids[c], points);
        }
        return new JSONObject().put("forecastId", u[5]).put("issuedAt", DAY + "0:00:00").put("curves", curves);
    }

    /** Central reaches 4 at 2 o'clock, high 5 at 1 o'clock, low never passes 3. */
    JSONObject rising() {
        return snapshot(new double[] { 1, 2, 2 }, new double[] { 2, 4, 3 }, new double[] { 5, 6, 6 });
    }

    HttpResponse<String> call(String method, String path, Object json) throws Exception {
        // A null json sends no body, as the GET calls need.
        return as(u[0], method, FORECAST + path, json == null ? null : json.toString());
    }

    JSONObject ok(String method, String path, Object json) throws Exception {
        HttpResponse<String> r = call(method, path, json);
        assertEquals(200, r.statusCode(), r.body());
        // Fails unless the call answers 200, then parses the body as an object; list does the same
        // for an array.
        return new JSONObject(r.body());
    }

    JSONArray list(String path) throws Exception {
        HttpResponse<String> r = call("GET", path, null);
        assertEquals(200, r.statusCode(), r.body());
        return new JSONArray(r.body());
    }

    /**
     * Every refusal of this resource is expected as a 500 carrying the given message.
     */
    static void fails(HttpResponse<String> r, String message) {
        ChatResourceTest.fails(r, 500, message);
    }

    /**
     * After opening the socket, polls TopicManager up to 50 times at 100 ms until the topic
     * exists, so a projection pushed right after has a subscriber. It returns the socket even if
     * the topic never appears.
     */
    WebSocket listen(String topic, BlockingQueue<String> received) throws Exception {
        WebSocket ws = WebsocketTest.open("/ws/pubsub/" + topic, received);
        for (int i = 0; i < 50 && TopicManager.getInstance().findTopic(topic) == null; i++) {
            Thread.sleep(100);
        }
        return ws;
    }

    @Test
    void publishesASnapshotProjectedThroughTheRulesOfItsSensorAndPushesIt() throws Exception {
        river();
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        WebSocket ws = listen(ForecastProjectionService.topic(u[1], u[2]), received);
        JSONObject p = ok("POST", "/snapshots", rising());
        // One rule is bound to the predicted sensor, and the curve named central is the central
        // one.
        assertEquals(List.of(u[5], u[4], 1, "central"), List.of(p.getString("forecastId"), p.getString("sensorId"), p.getInt("rules"), p.getString("centralCurve")));
        // seeded with the sensor's current value, at the issue date
        assertTrue(new JSONObject().put("date", DAY + "0:00:00").put("value", 2.0).similar(p.getJSONObject("seed")), p.getJSONObject("seed").toString());
        // The three curves weigh 0.3, 0.4 and 0.3.
        assertTrue(new JSONObject().put("low", 0.3).put("central", 0.4).put("high", 0.3).similar(p.getJSONObject("weights")), p.getJSONObject("weights").toString());
        // Low (1, 2, 2) never goes above 3, so it yields no change.
        assertEquals(0, p.getJSONObject("curves").getJSONArray("low").length());
        // on the central curve, at 2 o'clock the risk becomes certain, creates the flood, whose objective is activated
        JSONArray central = p.getJSONObject("curves").getJSONArray("central");
        assertEquals(3, central.length());
        JSONObject riskChange = central.getJSONObject(0);
        assertEquals(List.of(DAY + "2:00:00", u[6], "ACTIVE", 1.0, 4.0), List.of(riskChange.getString("date"), riskChange.getString("nodeId"), riskChange.getString("status"),
                riskChange.getDouble("probability"), riskChange.getDouble("value")));
        assertEquals(List.of(u[7], u[8]), List.of(central.getJSONObject(1).getString("nodeId"), central.getJSONObject(2).getString("nodeId")));
        // High (5, 6, 6) is already above 3 at 01:00, so its first change is dated then.
        assertEquals(DAY + "1:00:00", p.getJSONObject("curves").getJSONArray("high").getJSONObject(0).getString("date"));
        // the flood is active on the high curve from 1 o'clock, on the central one too from 2 o'clock
        JSONObject flood = p.getJSONArray("distributions").getJSONObject(1);
        assertEquals(u[7], flood.getString("nodeId"));
        assertTrue(new JSONArray().put(new JSONObject().put("date", DAY + "1:00:00").put("active", 0.3)).put(new JSONObject().put("date", DAY + "2:00:00").put("active", 0.7))
                .similar(flood.getJSONArray("points")), flood.toString());
        // The push arrives within 5 s, wrapped in event.forecastProjection, with the snapshot
        // trigger and the same computedAt as the answer.
        JSONObject pushed = new JSONObject(received.poll(5, TimeUnit.SECONDS)).getJSONObject("event").getJSONObject("forecastProjection");
        assertEquals(List.of(u[5], "River forecast", "snapshot", p.getString("computedAt")), List.of(pushed.getString("forecastId"), pushed.getString("forecastName"),
                pushed.getString("trigger"), pushed.getString("computedAt")));
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }

    @Test
    void readsTheProjectionsOfTheSpaceOfAForecastAndOfASensor() throws Exception {
        river();
        JSONObject first = ok("POST", "/snapshots", rising());
        // Keeps the two computedAt stamps apart so the history order checked below is determined.
        Thread.sleep(5);
        // In this second snapshot central stays at 2, so its curve has no change; only high
        // reaches 4 at 03:00.
        JSONObject second = ok("POST", "/snapshots", snapshot(new double[] { 1, 1, 1 }, new double[] { 2, 2, 2 }, new double[] { 2, 2, 4 }));
        JSONObject last = ok("GET", "/projections/" + u[5] + "/last", null);
        assertEquals(List.of(second.getString("computedAt"), "River forecast", "snapshot", 0), List.of(last.getString("computedAt"), last.getString("forecastName"),
                last.getString("trigger"), last.getJSONObject("curves").getJSONArray("central").length()));
        JSONObject all = ok("GET", "/projections", null);
        // The space holds one forecast, whose last projection is the second one.
        assertEquals(1, all.getInt("forecasts"));
        assertTrue(last.similar(all.getJSONArray("projections").getJSONObject(0)));
        JSONArray history = list("/projections/" + u[5]);
        // The history lists the newest projection first.
        assertEquals(List.of(second.getString("computedAt"), first.getString("computedAt")), List.of(history.getJSONObject(0).getString("computedAt"),
                history.getJSONObject(1).getString("computedAt")));
        assertEquals(1, list("/projections/" + u[5] + "?limit=1").length());
        assertEquals(List.of(u[5]), list("/sensors/" + u[4] + "/forecasts").toList());
        assertTrue(last.similar(list("/sensors/" + u[4] + "/projections").getJSONObject(0)));
        // nothing for another sensor or forecast
        assertEquals(0, list("/sensors/" + unique("none") + "/forecasts").length());
        // An unknown forecast answers an empty object, not an error.
        assertEquals("{}", call("GET", "/projections/" + unique("none") + "/last", null).body());
    }

    @Test
    void restoresASnapshotOrClearsTheLastOne() throws Exception {
        river();
        ok("POST", "/snapshots", rising());
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        WebSocket ws = listen(ForecastProjectionService.topic(u[1], u[2]), received);
        // Restoring with an empty object clears the last projection, answers "{}" and pushes
        // forecastCleared on the space's topic.
        assertEquals("{}", call("POST", "/snapshots/" + u[5] + "/restore", " {} ").body());
        assertEquals(u[5], new JSONObject(received.poll(5, TimeUnit.SECONDS)).getJSONObject("event").getJSONObject("forecastCleared").getString("forecastId"));
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        assertEquals("{}", call("GET", "/projections/" + u[5] + "/last", null).body());
        assertEquals(0, ok("GET", "/projections", null).getJSONArray("projections").length());
        // the history stays
        assertEquals(1, list("/projections/" + u[5]).length());
        // Every value is 4, above 3, so the restored central curve changes from its first point at
        // 01:00.
        JSONObject restored = snapshot(new double[] { 4, 4, 4 }, new double[] { 4, 4, 4 }, new double[] { 4, 4, 4 });
        assertEquals("{}", call("POST", "/snapshots/" + u[5] + "/restore", restored).body());
        assertEquals(DAY + "1:00:00", ok("GET", "/projections/" + u[5] + "/last", null).getJSONObject("curves").getJSONArray("central").getJSONObject(0).getString("date"));
    }

    @Test
    void refusesSnapshotsOfUnknownForecastsOtherSensorsOrMissingCurves() throws Exception {
        river();
        String unknown = unique("none_");
        // Each refusal is checked against its message: unknown forecast, a sensor other than the
        // predicted one, a missing curve and an empty forecastId, then a restore of an unknown
        // forecast.
        fails(call("POST", "/snapshots", rising().put("forecastId", unknown)), "Unknown forecast " + unknown);
        fails(call("POST", "/snapshots", rising().put("sensorId", "other")), "The forecast " + u[5] + " predicts " + u[4] + ", not other");
        JSONObject partial = rising();
        partial.getJSONObject("curves").remove("high");
        fails(call("POST", "/snapshots", partial), "lacks the curve(s) [high] of [low, central, high]");
        fails(call("POST", "/snapshots", rising().put("forecastId", "")), "A snapshot names its forecast (forecastId)");
        fails(call("POST", "/snapshots/" + unknown + "/restore", "{}"), "Unknown forecast " + unknown);
        // None of the refused snapshots entered the history.
        assertEquals(0, list("/projections/" + u[5]).length());
    }

    @Test
    void findsWhenProjectedConditionsFirstHold() throws Exception {
        river();
        ok("POST", "/snapshots", rising());
        // Four conditions: the risk active, the risk certain and the objective active together, a
        // flood name that never holds, and one with no condition at all.
        JSONArray conditions = new JSONArray().put(new JSONObject().put("id", "active").put("condition", "node('" + u[6] + "').active"))
                .put(new JSONObject().put("id", "both").put("condition", "node('" + u[6] + "').probability >= 1 and node('" + u[8] + "').active"))
                .put(new JSONObject().put("id", "never").put("condition", "node('" + u[7] + "').name == 'Drought'")).put(new JSONObject().put("id", "empty"));
        JSONObject res = ok("POST", "/projected-conditions", conditions);
        // The horizon is the last curve point, 03:00.
        assertEquals(DAY + "3:00:00", res.getString("horizon"));
        JSONArray found = res.getJSONArray("conditions");
        // evaluated now and at each change of the central curve only
        JSONObject active = found.getJSONObject(0);
        // The central changes all fall at 02:00, so "active" is evaluated twice, now and at 02:00;
        // it is false now and first holds at 02:00.
        assertEquals(List.of(DAY + "2:00:00", false, 2, false), List.of(active.getString("at"), active.getBoolean("now"), active.getJSONArray("values").length(),
                active.getJSONArray("values").getJSONObject(0).getBoolean("value")));
        // The first value is dated at "now" cut to its first 19 characters, down to the seconds.
        assertEquals(res.getString("now").substring(0, 19), active.getJSONArray("values").getJSONObject(0).getString("date"));
        assertEquals(DAY + "2:00:00", found.getJSONObject(1).getString("at"));
        // The never-true condition has a null "at", and the empty one also has no values.
        assertTrue(found.getJSONObject(2).isNull("at"));
        assertEquals(List.of(true, 0), List.of(found.getJSONObject(3).isNull("at"), found.getJSONObject(3).getJSONArray("values").length()));
        // A single object instead of an array of conditions is refused with 500.
        assertEquals(500, call("POST", "/projected-conditions", new JSONObject()).statusCode());
    }

    /** Publishes the river forecast with its connection properties, then waits for the listed states to match. */
    JSONArray publishForecast(java.util.function.Predicate<JSONArray> expected, String... connection) throws Exception {
        // The properties start with the name pair, followed by the connection pairs as given, for
        // example "connect", "yes".
        String[] properties = new String[connection.length + 2];
        properties[0] = "name";
        properties[1] = "River forecast";
        System.arraycopy(connection, 0, properties, 2, connection.length);
        JSONObject model = new JSONObject().put("node", new JSONArray().put(node(u[5], CORE_NS + "Forecast", properties)));
        // The model is sent as a JSON string under jsonModel, with publish set so the forecast's
        // connection is set up.
        HttpResponse<String> r = as(u[0], "POST", APP + "/models/synchronize", new JSONObject().put("jsonModel", new JSONObject().put("genericModel", model).toString())
                .put("publish", true).toString());
        assertEquals(200, r.statusCode(), r.body());
        JSONArray states = list("/connections");
        // Polls the connection states up to 50 times at 100 ms until the predicate holds, and
        // returns the last states either way.
        for (int i = 0; i < 50 && !expected.test(states); i++) {
            Thread.sleep(100);
            states = list("/connections");
        }
        return states;
    }

    @Test
    void listsTheConnectionStatesOfTheForecastsThatAModelPublishes() throws Exception {
        river();
        // connected to a Vigicrues station without a station code: the connection fails
        JSONArray states = publishForecast(a -> !a.isEmpty(), "connect", "yes", "provider", "Vigicrues");
        // Exactly one state, for the forecast, which is FAILING and mentions the missing station
        // code.
        assertEquals(1, states.length(), states.toString());
        assertTrue(states.toString().contains(u[5]) && states.toString().contains("FAILING") && states.toString().contains("station code"), states.toString());
        // with a station, the poll starts; the station gave no production yet
        states = publishForecast(a -> a.toString().contains("no production"), "connect", "yes", "provider", "Vigicrues", "station code", "X000");
        assertTrue(states.toString().contains("no production"), states.toString());
        // and it stays failing: the connection is told before the first poll runs
        Thread.sleep(300);
        states = list("/connections");
        assertTrue(states.toString().contains("FAILING") && states.toString().contains("no production"), states.toString());
        // not connected any more: the source is forgotten
        assertEquals(0, publishForecast(JSONArray::isEmpty, "connect", "no", "provider", "Vigicrues", "station code", "X000").length());
    }

    /** The nodes of a type in a space. */
    JSONArray nodes(String type, String space) throws Exception {
        // The search names the collaboration and a space, so it can read either the user's space
        // or a projection space by name.
        return new JSONArray(as(u[0], "POST", APP + "/core/nodes/findNodesByTypesAndOrProperties", new JSONObject().put("types", new JSONArray().put(type))
                .put("collaborationName", u[1]).put("knowledgeSpaceName", space).toString()).body());
    }

    /**
     * Each refusal is lifted in turn: no projection until a snapshot is posted, no domain until
     * one is published, no project until a Project node exists; then the space is created for
     * 02:30 at threshold 0.5.
     */
    JSONObject projectionSpace() throws Exception {
        river();
        JSONObject at = new JSONObject().put("date", "2099-01-01T02:30").put("threshold", 0.5);
        fails(call("POST", "/projection-spaces", at), "No forecast projection: publish a forecast first");
        ok("POST", "/snapshots", rising());
        fails(call("POST", "/projection-spaces", at), "The domain of the project is not loaded");
        HttpResponse<String> r = as(u[0], "POST", APP + "/metamodels/publishSyncEffectiveDomain", new JSONObject().put("effectiveDomain", new JSONObject().put("name", "river")).toString());
        assertTrue(r.statusCode() < 300, r.body());
        fails(call("POST", "/projection-spaces", at), "No project in " + u[2]);
        core(u, "/nodes", node(unique("project_"), SYSTEM_NS + "Project", "name", "River project"));
        return ok("POST", "/projection-spaces", at);
    }

    @Test
    void createsAProjectionSpaceWithTheProjectedSituationListsAndDeletesIt() throws Exception {
        JSONObject space = projectionSpace();
        String name = space.getString("projectionKnowledgeSpaceName");
        // The name is the space name, " projection ", then the date with the colon written as "h",
        // followed by a varying part.
        assertTrue(name.startsWith(u[2] + " projection 2099-01-01T02h30 "), name);
        assertEquals(List.of("2099-01-01T02:30", 0.5, "ACTIVE", 5, 3, u[5]), List.of(space.getString("projectedDate"), space.getDouble("threshold"), space.getString("status"),
                space.getInt("nodes"), space.getInt("edges"), space.getJSONArray("forecasts").getJSONObject(0).getString("forecastId")));
        // the flood and its objective reach half of the forecast at 2 o'clock; the risk takes the central probability
        JSONArray activated = space.getJSONObject("projected").getJSONArray("activated");
        assertEquals(List.of(u[7], 0.7, DAY + "2:00:00", u[8]), List.of(activated.getJSONObject(0).getString("nodeId"), activated.getJSONObject(0).getDouble("share"),
                activated.getJSONObject(0).getString("projectedAt"), activated.getJSONObject(1).getString("nodeId")));
        assertEquals(List.of(u[6], 1.0), List.of(space.getJSONObject("projected").getJSONArray("risks").getJSONObject(0).getString("nodeId"),
                space.getJSONObject("projected").getJSONArray("risks").getJSONObject(0).getDouble("probability")));
        // only the copy is projected
        JSONObject copy = nodes(COLLAB + "Actuality", name).getJSONObject(0);
        // The copy in the projection space carries ACTIVE and PROJECTED_ACTIVE, and a projectedAt
        // property.
        assertEquals(List.of("[\"ACTIVE\",\"PROJECTED_ACTIVE\"]", DAY + "2:00:00"), List.of(copy.getJSONArray("status").toString(), prop(copy, "projectedAt")));
        // The original flood in the user's space keeps only FREEZE.
        assertEquals("[\"FREEZE\"]", nodes(COLLAB + "Actuality", u[2]).getJSONObject(0).getJSONArray("status").toString());
        assertEquals(List.of(space.getString("id")), List.of(list("/projection-spaces").getJSONObject(0).getString("id")));
        // No proposal exists until a deduction runs on the space.
        assertEquals(0, list("/proposals").length());

        JSONObject deleted = ok("DELETE", "/projection-spaces/" + space.getString("id"), null);
        // Deleting marks the space DELETED, with a reason naming the user id, and its copied nodes
        // disappear.
        assertEquals(List.of("DELETED", "deleted by " + u[3]), List.of(deleted.getString("status"), deleted.getString("reason")));
        assertEquals(0, nodes(COLLAB + "Actuality", name).length());
        fails(call("DELETE", "/projection-spaces/" + unique("none"), null), "Unknown projection space");
        // A threshold of 0 is refused; a request without a date fails too.
        fails(call("POST", "/projection-spaces", new JSONObject().put("date", "2099-01-01T02:30").put("threshold", 0)), "The threshold is a share of the forecast between 0 and 1");
        assertEquals(500, call("POST", "/projection-spaces", new JSONObject().put("threshold", 0.5)).statusCode());
    }

    @Test
    void takesAProspectiveProposalFromApprovalToDeployment() throws Exception {
        JSONObject space = projectionSpace();
        String id = space.getString("id");
        fails(call("POST", "/proposals/" + id + "/approve", null), "No proposal yet");
        // the prospective deduction of the space reports its solution
        JSONObject deduce = new JSONObject().put("deductionMode", "ONE_SOLUTION").put("processGeneratorInstance", "{\"name\":\"planner\"}")
                .put("specificInputData", new JSONObject().put("prospective", "true").put("projectionSpaceId", id).toString());
        HttpResponse<String> r = as(u[0], "POST", "/rio/r-ioga/solution/deduceSolutionASync", deduce.toString());
        assertEquals(200, r.statusCode(), r.body());
        JSONArray proposals = list("/proposals");
        // The deduction is asynchronous, so the proposals are polled up to 50 times at 100 ms.
        for (int i = 0; i < 50 && proposals.isEmpty(); i++) {
            Thread.sleep(100);
            proposals = list("/proposals");
        }
        JSONObject proposal = proposals.getJSONObject(0).getJSONObject("proposal");
        // The proposal waits as PENDING with the flood's 0.7 share as its probability and "planner
        // solution 1" as its solution.
        assertEquals(List.of("PENDING", 0.7, u[7], "planner solution 1"), List.of(proposal.getString("status"), proposal.getDouble("probability"),
                proposal.getJSONArray("actualities").getJSONObject(0).getString("nodeId"), proposal.getJSONArray("solutions").getJSONObject(0).getString("solutionName")));
        JSONObject objective = proposal.getJSONArray("objectives").getJSONObject(0);
        // The evacuation objective is marked projected and not yet planned.
        assertEquals(List.of(u[8], true, false), List.of(objective.getString("objectiveId"), objective.getBoolean("projected"), objective.getBoolean("planned")));

        String p = "/proposals/" + id;
        // Refusing needs a justification, an unknown decision is refused, and no model transfer
        // happens before approval.
        fails(call("POST", p + "/refuse", new JSONObject()), "A justification is required to refuse a proposal");
        fails(call("POST", p + "/maybe", null), "Unknown decision maybe");
        fails(call("POST", p + "/transfer-model", new JSONObject()), "The proposal is not being transferred: approve it first");
        // A deferred proposal can still be approved; approval moves it to TRANSFERRING with the
        // user id as decidedBy, and a second approval is refused.
        assertEquals("DEFERRED", ok("POST", p + "/defer", null).getJSONObject("proposal").getString("status"));
        proposal = ok("POST", p + "/approve", null).getJSONObject("proposal");
        assertEquals(List.of("TRANSFERRING", u[3]), List.of(proposal.getString("status"), proposal.getString("decidedBy")));
        fails(call("POST", p + "/approve", null), "The proposal is already transferring");

        // the model sent to the real project: projection marks off, objective activated and anticipated, solution traced
        JSONObject model = new JSONObject().put("node", new JSONArray()
                .put(node(u[8], COLLAB + "Objective", "name", "Evacuate", "projectedAt", "x").put("status", new JSONArray().put("FREEZE").put("PROJECTED_ACTIVE")))
                .put(node("s1", COLLAB + "Solution", "name", "Plan")));
        JSONObject sent = new JSONObject(call("POST", p + "/transfer-model", model).body());
        JSONObject evacuate = sent.getJSONArray("node").getJSONObject(0);
        // The transfer turns the objective's statuses into ACTIVE alone and drops projectedAt,
        // which prop then reads as null.
        assertEquals(List.of("[\"ACTIVE\"]", "null"), List.of(evacuate.getJSONArray("status").toString(), String.valueOf(prop(evacuate, "projectedAt"))));
        // "anticipated by forecast" holds JSON text with the projected time, the projected date
        // and the space id.
        JSONObject anticipated = new JSONObject(prop(evacuate, "anticipated by forecast"));
        assertEquals(List.of(DAY + "2:00:00", "2099-01-01T02:30", id), List.of(anticipated.getString("projectedAt"), anticipated.getString("projectedDate"),
                anticipated.getString("projectionSpaceId")));
        JSONObject approvedFrom = new JSONObject(prop(sent.getJSONArray("node").getJSONObject(1), "approvedFrom"));
        assertEquals(List.of(id, u[3]), List.of(approvedFrom.getString("projectionSpaceId"), approvedFrom.getString("approvedBy")));

        // a failed deployment comes back approved and may be retried; a deployed one closes the space
        proposal = ok("POST", p + "/deployed", new JSONObject().put("error", "boom")).getJSONObject("proposal");
        // A deployment reporting an error returns the proposal to APPROVED with that error, and
        // retry puts it back to TRANSFERRING.
        assertEquals(List.of("APPROVED", "boom"), List.of(proposal.getString("status"), proposal.getString("deployError")));
        assertEquals("TRANSFERRING", ok("POST", p + "/retry", null).getJSONObject("proposal").getString("status"));
        JSONObject closed = ok("POST", p + "/deployed", new JSONObject().put("solutionId", "s1"));
        // A successful deployment marks the space TRANSFERRED and the proposal DEPLOYED with the
        // deployed solution id; the proposal then leaves the list and can no longer be reported
        // deployed.
        assertEquals(List.of("TRANSFERRED", "DEPLOYED", "s1"), List.of(closed.getString("status"), closed.getJSONObject("proposal").getString("status"),
                closed.getJSONObject("proposal").getString("deployedSolutionId")));
        assertEquals(0, list("/proposals").length());
        fails(call("POST", p + "/deployed", null), "The proposal is not being transferred");
    }
}
