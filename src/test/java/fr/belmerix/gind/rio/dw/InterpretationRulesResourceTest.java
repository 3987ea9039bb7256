/*
 * Drives the interpretation-rules REST endpoints of a running application over HTTP. It adds rules
 * as JSON, imports them as XML from a multipart upload or a file URL, and lists, fetches and
 * deletes them; it also checks the predict and quiet endpoints. The helpers rule, xmlRule and
 * importRule build the request bodies, and ids and message read the answers. Each test takes a new
 * user from spaceUser, so that user's rule list starts empty. One test reads a stored rule
 * straight from the interpretation manager's command client to see which endpoints the engine
 * actually saved.
 */
package fr.belmerix.gind.rio.dw;

import static fr.belmerix.gind.rio.dw.RunningApplication.APP;
import static fr.belmerix.gind.rio.dw.RunningApplication.send;
import static fr.belmerix.gind.rio.dw.SensorManagerResourceTest.spaceUser;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.as;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.event.interpretation.config.InterpretationConfigsManagerCommandClient;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfig;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class InterpretationRulesResourceTest {

    /**
     * RULES prefixes every rule operation. BROKER is the placeholder a rule uses when it leaves
     * the event broker endpoint to the engine, and the user gets it back unchanged when reading
     * the rule.
     */
    static final String RULES = "/rio/r-ioga/interpretation_rules", BROKER = "${eventProducerAgentBroker}";

    /**
     * Sends the request as the login in user[0]. A null json sends no body; otherwise its toString
     * text is sent.
     */
    static HttpResponse<String> call(String[] user, String method, String op, Object json) throws Exception {
        return as(user[0], method, RULES + op, json == null ? null : json.toString());
    }

    /**
     * subscriptionsRequired gets one entry per endpoint. kind names the body field, such as
     * "cepRule" or "mlConfig", which holds a one-element content array. A null kind leaves the
     * rule with no body field, so rule("x", null, null) has an empty entry array and no body.
     */
    static JSONObject rule(String id, String kind, String body, String... endpoints) {
        JSONArray entries = new JSONArray();
        for (String e : endpoints) {
            // JSONObject.put with a Java null removes the key, so JSONObject.NULL is used to keep
            // the key with an explicit null value.
            entries.put(new JSONObject().put("endpointAddressToSubscribe", e == null ? JSONObject.NULL : e));
        }
        JSONObject r = new JSONObject().put("id", id).put("name", "Rule " + id)
                .put("context", new JSONObject().put("subscriptionsRequired", new JSONObject().put("entry", entries)));
        return kind == null ? r : r.put(kind, new JSONObject().put("content", new JSONArray().put(body)));
    }

    /**
     * The XML form of a rule, with a single BROKER endpoint and a fixed CEP query. Both import
     * paths use it, so the query text can be checked after loading.
     */
    static String xmlRule(String id) {
        return "<interpretationConfig><id>" + id + "</id><name>Rule " + id + "</name><context><subscriptionsRequired><entry><endpointAddressToSubscribe>" + BROKER
                + "</endpointAddressToSubscribe></entry></subscriptionsRequired></context><cepRule>select * from Flood</cepRule></interpretationConfig>";
    }

    /**
     * Returns the ids of the user's rules in the order the server lists them, and fails on any
     * answer other than 200.
     */
    static List<String> ids(String[] user) throws Exception {
        HttpResponse<String> r = call(user, "GET", "/rules", null);
        assertEquals(200, r.statusCode(), r.body());
        List<String> ids = new ArrayList<String>();
        for (Object o : new JSONArray(r.body())) {
            // listed without their space
            assertTrue(((JSONObject) o).getJSONObject("context").isNull("collaborationName"), r.body());
            ids.add(((JSONObject) o).getString("id"));
        }
        return ids;
    }

    /**
     * On a load, the message holds one "rule '<name>' loaded!!!" line per rule that was loaded.
     */
    static String message(HttpResponse<String> r) {
        assertEquals(200, r.statusCode(), r.body());
        return new JSONObject(r.body()).getString("message");
    }

    @Test
    void addsRulesOfTheUsersSpaceThenGetsListsAndDeletesThem() throws Exception {
        String[] user = spaceUser();
        // other is a fixed endpoint that should be stored and returned exactly as given, unlike
        // the null and BROKER entries.
        String a = unique("cep_"), b = unique("ml_"), none = unique("none_"), other = "http://localhost:9/Broker";
        JSONArray rules = new JSONArray().put(rule(a, "cepRule", "select * from Rain", null, BROKER, other)).put(rule(b, "mlConfig", "model: tree"))
                .put(rule(none, null, null));
        // The rule with no kind appears neither in this message nor in the listing below, so only
        // a and b count as loaded.
        assertEquals("rule 'Rule " + a + "' loaded!!!\nrule 'Rule " + b + "' loaded!!!\n", message(call(user, "POST", "/addRules", rules)));
        assertEquals(List.of(a, b), ids(user));
        // the engine subscribes the rule to the event broker, wherever the rule left it to it
        GJaxbGetInterpretationConfig req = new GJaxbGetInterpretationConfig();
        req.setCollaborationName(user[1]);
        req.setKnowledgeSpaceName(user[2]);
        req.setRuleId(a);
        List<String> stored = new ArrayList<String>();
        InterpretationConfigsManagerCommandClient.createClient("http://localhost:8080/LowLevelInterpretationManager").getInterpretationConfig(req).getInterpretationConfig()
                .getContext().getSubscriptionsRequired().getEntry().forEach(e -> stored.add(e.getEndpointAddressToSubscribe()));
        // The null entry and the BROKER entry are both stored as the same broker address, while
        // other is kept as given.
        assertEquals(List.of("http://localhost:8080/EventBroker", "http://localhost:8080/EventBroker", other), stored);
        // and the user sees it back without its space and with the broker variable
        JSONObject got = new JSONObject(call(user, "GET", "/rule?id=" + a, null).body()).getJSONObject("interpretationConfig");
        assertEquals(List.of("Rule " + a, "select * from Rain"), List.of(got.getString("name"), got.getJSONObject("cepRule").getJSONArray("content").getString(0)));
        assertTrue(got.getJSONObject("context").isNull("collaborationName") && got.getJSONObject("context").isNull("knowledgeSpaceName"), got.toString());
        List<Object> endpoints = new ArrayList<Object>();
        got.getJSONObject("context").getJSONObject("subscriptionsRequired").getJSONArray("entry").forEach(e -> endpoints.add(((JSONObject) e).get("endpointAddressToSubscribe")));
        // Reading the rule back turns each stored broker address into BROKER again, and other
        // stays as it was.
        assertEquals(List.of(BROKER, BROKER, other), endpoints);

        // A different user from spaceUser sees none of these rules.
        assertEquals(List.of(), ids(spaceUser()));
        // Each delete answers the ids it removed. deleteRules takes an array of objects that carry
        // only the id.
        assertEquals(List.of(a), new JSONObject(call(user, "DELETE", "/deleteRule?ruleId=" + a, null).body()).getJSONArray("ruleId").toList());
        assertEquals(List.of(b), new JSONObject(call(user, "DELETE", "/deleteRules", new JSONArray().put(new JSONObject().put("id", b))).body()).getJSONArray("ruleId").toList());
        assertEquals(List.of(), ids(user));
    }

    /**
     * Builds a multipart/form-data body by hand with one "file" part. The random boundary cannot
     * clash with the XML text. The request goes out with the password "pw-" followed by the login.
     */
    static HttpResponse<String> importRule(String[] user, String xml) throws Exception {
        String b = unique("b");
        String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"rule.xml\"\r\nContent-Type: text/xml\r\n\r\n" + xml + "\r\n--" + b + "--\r\n";
        return send("POST", RULES + "/importRule", "multipart/form-data; boundary=" + b, body, user[0], "pw-" + user[0]);
    }

    @Test
    void importsAnXmlRuleFromAFileAndFromAnUrl() throws Exception {
        String[] user = spaceUser();
        String sent = unique("sent_"), linked = unique("linked_");
        HttpResponse<String> imported = importRule(user, xmlRule(sent));
        assertEquals(200, imported.statusCode(), imported.body());
        Path file = Files.createTempFile("rule", ".xml");
        try {
            Files.writeString(file, xmlRule(linked));
            JSONArray byUrl = new JSONArray().put(new JSONObject().put("url", file.toUri().toString()));
            assertEquals("rule 'Rule " + linked + "' loaded!!!\n", message(call(user, "POST", "/addRulesFromURL", byUrl)));
        } finally {
            // The file is deleted in finally, so it goes away even when the assertion above fails.
            Files.delete(file);
        }
        // The uploaded rule is listed before the rule loaded from the URL.
        assertEquals(List.of(sent, linked), ids(user));
        JSONObject got = new JSONObject(call(user, "GET", "/rule?id=" + linked, null).body()).getJSONObject("interpretationConfig");
        assertEquals("select * from Flood", got.getJSONObject("cepRule").getJSONArray("content").getString(0));
    }

    @Test
    void predictsFromTheInputsWithoutTheirNonAsciiCharacters() throws Exception {
        JSONObject inputs = new JSONObject().put("property", new JSONArray().put(new JSONObject().put("name", "city").put("value", "Orléans – Loire"))
                .put(new JSONObject().put("name", "level").put("value", "3.5")));
        HttpResponse<String> r = call(spaceUser(), "POST", "/predict", new JSONObject().put("predictInputs", inputs));
        assertEquals(200, r.statusCode(), r.body());
        JSONArray outputs = new JSONObject(r.body()).getJSONObject("predictOutputs").getJSONArray("property");
        // Non-ASCII characters are dropped, not replaced. "Orléans – Loire" loses the é and the
        // dash but keeps both spaces around the dash, giving two spaces side by side. The ASCII
        // value "3.5" passes through unchanged.
        assertEquals(List.of("city", "Orlans  Loire", "level", "3.5"), List.of(outputs.getJSONObject(0).getString("name"), outputs.getJSONObject(0).getString("value"),
                outputs.getJSONObject(1).getString("name"), outputs.getJSONObject(1).getString("value")));
    }

    @Test
    void answersThatAnIdleSpaceIsQuietUnlessNoTimeIsGiven() throws Exception {
        String[] user = spaceUser();
        // On an idle space with a positive timeout, the answer is quiet and comes before the
        // timeout has elapsed.
        JSONObject quiet = new JSONObject(as(user[0], "GET", APP + "/interpretation/quiet?timeout=5000", null).body());
        assertTrue(quiet.getBoolean("quiet") && quiet.getLong("waitedMillis") < 5000, quiet.toString());
        // A negative timeout answers not quiet, and answers within a second.
        JSONObject none = new JSONObject(as(user[0], "GET", APP + "/interpretation/quiet?timeout=-5", null).body());
        assertTrue(!none.getBoolean("quiet") && none.getLong("waitedMillis") < 1000, none.toString());
    }

    @Test
    void refusesUnreadableRulesAndAnswersNothingForUnknownOnes() throws Exception {
        String[] user = spaceUser();
        // Truncated XML and a URL to a file that does not exist are both refused with 500, and
        // neither adds a rule.
        assertEquals(500, importRule(user, "<interpretationConfig><id>").statusCode());
        JSONArray missing = new JSONArray().put(new JSONObject().put("url", Path.of(System.getProperty("java.io.tmpdir"), unique("missing") + ".xml").toUri().toString()));
        assertEquals(500, call(user, "POST", "/addRulesFromURL", missing).statusCode());
        assertEquals(List.of(), ids(user));
        // Unknown ids are not errors: the rule lookup answers a null interpretationConfig, and the
        // delete answers an empty id list.
        assertTrue(new JSONObject(call(user, "GET", "/rule?id=" + unique("r"), null).body()).isNull("interpretationConfig"));
        assertEquals(List.of(), new JSONObject(call(user, "DELETE", "/deleteRule?ruleId=" + unique("r"), null).body()).getJSONArray("ruleId").toList());
    }
}
