/*
 * Tests the knowledge-consolidation endpoints: the mechanism list, the report of isolated
 * functions and objectives, link proposals, link application and semantic pertinence. Most tests
 * first set login to a user from ownSpace that has a fresh knowledge space. They then create
 * function and objective nodes through /core/nodes with add and call the consolidation endpoints
 * with call; both helpers send as login, so it must be set first. pertinences reads the written
 * links back through the models query endpoint to check what apply stored.
 */
package fr.belmerix.gind.rio.dw;

import static fr.belmerix.gind.rio.dw.OnlyGetAndHumanTaskTest.C;
import static fr.belmerix.gind.rio.dw.OnlyGetAndHumanTaskTest.ownSpace;
import static fr.belmerix.gind.rio.dw.RunningApplication.APP;
import static fr.belmerix.gind.rio.dw.RunningApplication.admin;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.as;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.node;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.prop;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.register;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Functions and objectives of a knowledge space of the test's own (a new one for each test). */
class KnowledgeConsolidationTest {

    static final String KC = APP + "/knowledge-consolidation";

    /**
     * Set at the start of each test that uses add, call or pertinences. JUnit creates a new
     * instance for each test, so the value never carries over between tests. listsTheMechanisms
     * goes through admin and leaves it null.
     */
    String login;

    /**
     * Creates a node of type C + type with a name property, plus extra properties given in more as
     * name/value pairs. more must have an even length, or more[i + 1] is out of range. The
     * returned id starts with the lowercased type, for example "function_".
     */
    String add(String type, String name, String... more) throws Exception {
        String id = unique(type.toLowerCase() + "_");
        JSONObject n = node(id, C + type, "name", name);
        for (int i = 0; i < more.length; i += 2) {
            n.getJSONArray("property").put(new JSONObject().put("name", more[i]).put("value", more[i + 1]));
        }
        assertEquals(200, as(login, "POST", APP + "/core/nodes", n.toString()).statusCode());
        return id;
    }

    HttpResponse<String> call(String method, String path, JSONObject body) throws Exception {
        return as(login, method, KC + path, body == null ? null : body.toString());
    }

    /**
     * Keeps the order of the array, which the assertions compare against.
     */
    static List<String> ids(JSONArray a) {
        List<String> ids = new java.util.ArrayList<>();
        a.forEach(o -> ids.add(((JSONObject) o).getString("id")));
        return ids;
    }

    /**
     * With a null pertinence the key is left out, so the server applies its own default.
     */
    static JSONObject link(String f, String o, Object pertinence) {
        JSONObject l = new JSONObject().put("functionId", f).put("objectiveId", o);
        return pertinence == null ? l : l.put("pertinence", pertinence);
    }

    @Test
    void listsTheMechanisms() throws Exception {
        JSONArray m = new JSONArray(admin("GET", KC + "/mechanisms", null).body());
        // The three mechanisms come back in a fixed order, so index 2 is shared-words.
        assertEquals(List.of("shared-risk", "shared-partner", "shared-words"), ids(m));
        assertEquals("Shared vocabulary", m.getJSONObject(2).getString("name"));
    }

    @Test
    void reportsTheIsolatedFunctionsAndObjectives() throws Exception {
        login = ownSpace("kc")[0];
        String linked = add("Function", "Pump"), alone = add("Function", "Dry"), reached = add("Objective", "Tank"), missed = add("Objective", "Fire");
        // A single Satisfies edge from linked to reached, which leaves alone and missed with no
        // link.
        JSONObject e = new JSONObject().put("id", unique("e_")).put("type", C + "Satisfies")
                .put("source", new JSONObject().put("id", linked)).put("target", new JSONObject().put("id", reached));
        assertEquals(200, as(login, "POST", APP + "/core/edges", e.toString()).statusCode());
        JSONObject report = new JSONObject(call("GET", "/report", null).body());
        assertEquals(List.of(alone), ids(report.getJSONArray("isolatedFunctions")));
        assertEquals(List.of(missed), ids(report.getJSONArray("isolatedObjectives")));
        assertEquals("Fire", report.getJSONArray("isolatedObjectives").getJSONObject(0).getString("name"));
    }

    @Test
    void proposesTheLinksOfTheChosenMechanisms() throws Exception {
        login = ownSpace("kc")[0];
        String f = add("Function", "Pump", "description", "water flow"), o = add("Objective", "Pump water tank"), other = add("Objective", "Dry");
        JSONObject res = new JSONObject(call("POST", "/propose", new JSONObject().put("mechanisms", new JSONArray().put("shared-words"))).body());
        assertEquals(1, res.getJSONArray("links").length(), res.toString());
        JSONObject l = res.getJSONArray("links").getJSONObject(0);
        // Only the pair (f, o) gets a link, because both contain pump and water. The "Dry"
        // objective shares no word with the function.
        assertEquals(List.of(f, "Pump", o, "Pump water tank", "shared-words", 0.1),
                List.of(l.get("functionId"), l.get("functionName"), l.get("objectiveId"), l.get("objectiveName"), l.get("mechanismId"), l.getDouble("pertinence")));
        assertEquals(List.of("LINKS_ISOLATED_FUNCTION", "LINKS_ISOLATED_OBJECTIVE"), l.getJSONArray("effects").toList());
        assertEquals(List.of("'Pump' and 'Pump water tank' share the words: pump, water"), l.getJSONArray("reasons").toList());
        // Proposing writes nothing, so o still counts as isolated next to other.
        assertEquals(List.of(o, other), ids(res.getJSONArray("isolatedObjectives")));
        // no mechanism: neither proposals nor isolated elements; an unknown one is refused
        res = new JSONObject(call("POST", "/propose", new JSONObject().put("mechanisms", new JSONArray())).body());
        assertEquals(List.of(0, 0, 0), List.of(res.getJSONArray("links").length(), res.getJSONArray("isolatedFunctions").length(), res.getJSONArray("isolatedObjectives").length()));
        // 7 is not a known id, so the whole request is refused, and the message quotes it as '7'.
        HttpResponse<String> r = call("POST", "/propose", new JSONObject().put("mechanisms", new JSONArray().put("shared-words").put(7)));
        assertEquals(500, r.statusCode());
        assertEquals("Unknown consolidation mechanism '7'", new JSONObject(r.body()).getString("message"));
    }

    /** The pertinence of the Satisfies links from the function, by objective. */
    JSONObject pertinences(String[] s, String f) throws Exception {
        // Stored node ids carry the suffix "_c__<collaboration>_k__<space>", taken from s[1] and
        // s[2]. The pattern matches every relation going out of the function node.
        String q = "MATCH (f {modelNodeId: '" + f + "_c__" + s[1] + "_k__" + s[2] + "'})-[r]->(o) RETURN r";
        JSONArray edges = new JSONObject(as(login, "GET", APP + "/models/query?query=" + URLEncoder.encode(q, StandardCharsets.UTF_8), null).body()).getJSONArray("edge");
        JSONObject res = new JSONObject();
        // Keys each result by the part of the target id before "_c__", so it compares directly
        // with the ids returned by add. Values are the pertinence property as prop reads it.
        edges.forEach(e -> res.put(((JSONObject) e).getJSONObject("target").getString("id").split("_c__")[0], prop((JSONObject) e, "pertinence")));
        return res;
    }

    @Test
    void appliesLinksWithTheirPertinence() throws Exception {
        String[] s = ownSpace("kc");
        login = s[0];
        String f = add("Function", "Pump"), o1 = add("Objective", "Tank"), o2 = add("Objective", "Dry");
        // clamped to 1; a missing pertinence is 0.1
        HttpResponse<String> r = call("POST", "/apply", new JSONObject().put("links", new JSONArray().put(link(f, o1, 1.7)).put(link(f, o2, null))));
        // Both links are new, so created is 2. The 1.7 is stored as 1.0, and the link without a
        // pertinence gets 0.1.
        assertEquals(2, new JSONObject(r.body()).getInt("created"), r.body());
        assertEquals(new JSONObject().put(o1, "1.0").put(o2, "0.1").toMap(), pertinences(s, f).toMap());
        // an existing link gets its new pertinence, clamped to 0
        assertEquals(0, new JSONObject(call("POST", "/apply", new JSONObject().put("links", new JSONArray().put(link(f, o1, -0.3)))).body()).getInt("created"));
        assertEquals(new JSONObject().put(o1, "0.0").put(o2, "0.1").toMap(), pertinences(s, f).toMap());
        // an end that is not a function, a missing end: nothing is written
        r = call("POST", "/apply", new JSONObject().put("links", new JSONArray().put(link(f, unique("o_"), 0.5)).put(link(o1, o2, 0.5))));
        assertEquals(500, r.statusCode());
        // The first link is valid, yet the invalid second one rejects the whole batch. The message
        // names the first end that is not a function.
        r = call("POST", "/apply", new JSONObject().put("links", new JSONArray().put(link(f, o1, 0.5)).put(link(o1, o2, 0.5))));
        assertEquals("No function '" + o1 + "' in the knowledge space", new JSONObject(r.body()).getString("message"));
        // A link without an objectiveId is refused too. The check below shows that none of the
        // three requests changed the stored pertinences.
        assertEquals(500, call("POST", "/apply", new JSONObject().put("links", new JSONArray().put(new JSONObject().put("functionId", f)))).statusCode());
        assertEquals(new JSONObject().put(o1, "0.0").put(o2, "0.1").toMap(), pertinences(s, f).toMap());
    }

    @Test
    void estimatesTheSemanticPertinenceOfALink() throws Exception {
        login = ownSpace("kc")[0];
        String f = add("Function", "Pump", "description", "water flow"), o = add("Objective", "Pump water tank");
        // the AI stand-in answers the share of words of both lines ("Function: Pump (water flow)", "Objective: Pump water tank"): 2 of 6
        JSONObject res = new JSONObject(call("POST", "/semantic-pertinence", link(f, o, null)).body());
        // 2 of 6 words answers 0.33, which is 2/6 kept to two decimals.
        assertEquals(0.33, res.getDouble("pertinence"), 1e-9);
        assertEquals("share of the words of the first line of the user message that the rest of it also uses", res.getString("explanation"));
        HttpResponse<String> r = call("POST", "/semantic-pertinence", link(f, "nothing", null));
        assertEquals("No node 'nothing' in the knowledge space", new JSONObject(r.body()).getString("message"));
        // a user who works in no knowledge space
        String other = unique("kcnospace");
        // The newly registered user has no collaboration or knowledge space selected, so the
        // report is refused with the message checked below.
        register(other);
        r = as(other, "GET", KC + "/report", null);
        assertEquals(500, r.statusCode());
        assertEquals("A collaboration and a knowledge space must be selected", new JSONObject(r.body()).getString("message"));
    }
}
