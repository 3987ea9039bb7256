/*
 * Tests the core node and edge HTTP endpoints as one registered user working in a knowledge space
 * of his own. The one-time setup fills the static login, collaboration and space fields, and every
 * helper depends on them. The helpers send JSON under CORE as that user, and inSpace builds the id
 * the server is expected to answer: the sent id followed by the collaboration and space names. All
 * tests share this one space, so the search test derives its own type names to keep the other
 * tests' nodes out of its results. Each test checks creation, reading, update, deletion, search
 * scoping or the error message of a refused request.
 */
package fr.belmerix.gind.rio.dw;

import static fr.belmerix.gind.rio.dw.RunningApplication.APP;
import static fr.belmerix.gind.rio.dw.RunningApplication.admin;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.SYS;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.SYSTEM_NS;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.as;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.ids;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.node;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.prop;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.register;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CoreResourceTest {

    /**
     * Base path of the core endpoints; call appends the endpoint path to it.
     */
    static final String CORE = APP + "/core";

    /**
     * Braced namespace prefix put before local names such as Thing or Link to form the test's node
     * and edge types.
     */
    static final String T = "{http://test.example/core}";

    /** A registered user working in a collaboration and knowledge space of his own. */
    static String login;

    /**
     * Name of the collaboration created in ownSpace; inSpace and the searches that name a space
     * use it.
     */
    static String collaboration;

    /**
     * Name of the knowledge space created in ownSpace, used with the collaboration name to build
     * in-space ids.
     */
    static String space;

    /**
     * Runs once before all tests, in order: register the user, have the admin create the
     * collaboration, have the user select it by id, create the space node as the user, then attach
     * it. Setup fails unless the attach answers 200.
     */
    @BeforeAll
    static void ownSpace() throws Exception {
        login = unique("core");
        register(login);
        collaboration = unique("CoreCollab_");
        space = unique("CoreSpace_");
        String collaborationId = unique("collab_");
        // The collaboration is a system Collaboration node whose name property holds the
        // collaboration name; only the admin posts it.
        admin("POST", SYS + "/collaboration/collaborations", node(collaborationId, SYSTEM_NS + "Collaboration", "name", collaboration).toString());
        as(login, "GET", SYS + "/collaboration/collaboration/select/" + collaborationId, null);
        String spaceId = unique("ks_");
        // The knowledge space is itself a node of the system Knowledge_Space type, posted by the
        // user through the core endpoint.
        as(login, "POST", CORE + "/nodes", node(spaceId, SYSTEM_NS + "Knowledge_Space", "name", space).toString());
        // The attach call joins the space to the collaboration by the space id and the two names,
        // all passed in the query string.
        HttpResponse<String> attached = as(login, "GET", SYS + "/collaboration/attachKnowledgeSpaceToCollaboration?knowledgeSpaceId=" + spaceId
                + "&knowledgeSpaceName=" + space + "&collaborationName=" + collaboration, null);
        assertEquals(200, attached.statusCode(), attached.body());
    }

    /** The id of a node or edge stored in the user's space. */
    static String inSpace(String id) {
        // Example: id "n_1", collaboration "CoreCollab_x" and space "CoreSpace_y" give
        // "n_1_c__CoreCollab_x_k__CoreSpace_y".
        return id + "_c__" + collaboration + "_k__" + space;
    }

    /**
     * Sends json's text as the body, so json cannot be null; the delete calls pass "" to send an
     * empty body.
     */
    static HttpResponse<String> call(String method, String path, Object json) throws Exception {
        return as(login, method, CORE + path, json.toString());
    }

    /**
     * With no status given the node keeps the server's default, which addsGetsAndUpdatesNodes
     * shows to be ACTIVE. Returns the bare id, so callers wrap it in inSpace before comparing with
     * search results.
     */
    static String addNode(String type, String name, String... status) throws Exception {
        String id = unique("n_");
        JSONObject n = node(id, type, "name", name);
        if (status.length > 0) {
            n.put("status", new JSONArray(status));
        }
        HttpResponse<String> r = call("POST", "/nodes", n);
        assertEquals(inSpace(id), new JSONObject(r.body()).getString("id"), r.body());
        return id;
    }

    /**
     * The answer's "node" is JSON null when the id is unknown, deleted or in another user's space,
     * as the tests check.
     */
    static JSONObject getNode(String id) throws Exception {
        return new JSONObject(call("POST", "/nodes/getNode", new JSONObject().put("id", id)).body());
    }

    /**
     * An edge is built like a node of type Link with a weight property, plus source and target
     * objects that hold only bare node ids.
     */
    static JSONObject edge(String id, String source, String target, String weight) {
        return node(id, T + "Link", "weight", weight).put("source", new JSONObject().put("id", source)).put("target", new JSONObject().put("id", target));
    }

    /**
     * Fails unless the search answers 200, then gathers the returned ids into a set so the order
     * of the results does not matter.
     */
    static Set<String> found(JSONObject params) throws Exception {
        HttpResponse<String> r = call("POST", "/nodes/findNodesByTypesAndOrProperties", params);
        assertEquals(200, r.statusCode(), r.body());
        return new HashSet<String>(ids(r.body()));
    }

    @Test
    void addsGetsAndUpdatesNodes() throws Exception {
        String id = addNode(T + "Thing", "Alpha");
        JSONObject got = getNode(id).getJSONObject("node");
        assertEquals(inSpace(id), got.getString("id"));
        assertEquals(T + "Thing", got.getString("type"));
        assertEquals("Alpha", prop(got, "name"));
        // A node created without a status comes back with the single status ACTIVE.
        assertEquals("[\"ACTIVE\"]", got.getJSONArray("status").toString());
        // A PUT with the same id and type replaces the name and adds the size property.
        HttpResponse<String> updated = call("PUT", "/nodes", node(id, T + "Thing", "name", "Beta", "size", "3"));
        assertEquals(inSpace(id), new JSONObject(updated.body()).getString("id"));
        got = getNode(id).getJSONObject("node");
        assertEquals("Beta", prop(got, "name"));
        assertEquals("3", prop(got, "size"));
        // another user, in another space, does not see it
        assertTrue(new JSONObject(admin("POST", CORE + "/nodes/getNode", new JSONObject().put("id", id).toString()).body()).isNull("node"));
    }

    @Test
    void findsNodesByTypesAndOrProperties() throws Exception {
        // types and names of this test only: the other tests of the class use the same space
        String thing = T + unique("Thing"), other = T + unique("Other"), beta = unique("Beta ");
        // a and b are of type thing, c and d of type other; d alone is FREEZE.
        String a = inSpace(addNode(thing, "Alpha one"));
        String b = inSpace(addNode(thing, beta));
        String c = inSpace(addNode(other, "Alpha two"));
        String d = inSpace(addNode(other, "Frozen", "FREEZE"));
        // A type alone selects both thing nodes, whatever their names.
        assertEquals(Set.of(a, b), found(new JSONObject().put("types", new JSONArray().put(thing))));
        // The contains operator matches "Alpha one" and "Alpha two" across both types, so a and c
        // but not b.
        JSONObject containsAlpha = new JSONObject().put("name", "name").put("value", "Alpha").put("operator", "contains");
        assertEquals(Set.of(a, c), found(new JSONObject().put("types", new JSONArray().put(thing).put(other)).put("properties", new JSONArray().put(containsAlpha))));
        JSONObject equalsBeta = new JSONObject().put("name", "name").put("value", beta).put("operator", "equals");
        // Without types, the equals operator on the derived beta name matches b only.
        assertEquals(Set.of(b), found(new JSONObject().put("properties", new JSONArray().put(equalsBeta))));
        // The status filter keeps the FREEZE node d and drops the ACTIVE node c of the same type.
        assertEquals(Set.of(d), found(new JSONObject().put("types", new JSONArray().put(other)).put("status", new JSONArray().put("FREEZE"))));
        // the administrator, working elsewhere, names the space
        HttpResponse<String> named = admin("POST", CORE + "/nodes/findNodesByTypesAndOrProperties", new JSONObject().put("types", new JSONArray().put(other))
                .put("collaborationName", collaboration).put("knowledgeSpaceName", space).toString());
        // With no status filter the named space yields both c and the frozen d.
        assertEquals(Set.of(c, d), new HashSet<String>(ids(named.body())));
        // a user of another collaboration who names it finds none of its nodes
        String outsider = unique("out");
        register(outsider);
        HttpResponse<String> elsewhere = as(outsider, "POST", CORE + "/nodes/findNodesByTypesAndOrProperties", new JSONObject().put("types", new JSONArray().put(other))
                .put("collaborationName", collaboration).put("knowledgeSpaceName", space).toString());
        // The outsider names the collaboration and space, yet gets an empty array rather than an
        // error.
        assertEquals("[]", elsewhere.body());
    }

    @Test
    void deletesNodes() throws Exception {
        String gone = T + unique("Gone");
        String id = addNode(gone, "Gone");
        // A delete answers the in-space id of the removed node; the node then vanishes from both
        // getNode and the type search.
        assertEquals(inSpace(id), new JSONObject(call("DELETE", "/nodes/" + id, "").body()).getString("id"));
        assertTrue(getNode(id).isNull("node"));
        assertEquals(Set.of(), found(new JSONObject().put("types", new JSONArray().put(gone))));
    }

    @Test
    void addsGetsAndUpdatesEdges() throws Exception {
        String a = addNode(T + "Thing", "A");
        String b = addNode(T + "Thing", "B");
        String c = addNode(T + "Thing", "C");
        String e = unique("e_");
        // Like a node, an edge created with a bare id is answered with its in-space id.
        assertEquals(inSpace(e), new JSONObject(call("POST", "/edges", edge(e, a, b, "1")).body()).getString("id"));
        JSONObject got = new JSONObject(call("POST", "/edges/getEdge", new JSONObject().put("id", e)).body());
        assertEquals(inSpace(e), got.getJSONObject("edge").getString("id"));
        assertEquals(T + "Link", got.getJSONObject("edge").getString("type"));
        assertEquals("1", prop(got.getJSONObject("edge"), "weight"));
        // getEdge wraps the edge together with its source and target, each nested in its own
        // "node" object.
        assertEquals(inSpace(a), got.getJSONObject("sourceNode").getJSONObject("node").getString("id"));
        assertEquals(inSpace(b), got.getJSONObject("targetNode").getJSONObject("node").getString("id"));
        // the update names its space itself; it moves the edge's target
        JSONObject update = new JSONObject().put("edge", edge(e, a, c, "2"))
                .put("selectedKnowledgeSpace", new JSONObject().put("collaborationName", collaboration).put("knowledgeName", space));
        // Here the space comes under "knowledgeName", not "knowledgeSpaceName" as in the node
        // searches.
        assertEquals(inSpace(e), new JSONObject(call("PUT", "/edges", update).body()).getString("id"));
        got = new JSONObject(call("POST", "/edges/getEdge", new JSONObject().put("id", e)).body());
        assertEquals("2", prop(got.getJSONObject("edge"), "weight"));
        assertEquals(inSpace(c), got.getJSONObject("targetNode").getJSONObject("node").getString("id"));
    }

    @Test
    void deletesEdges() throws Exception {
        String e = unique("e_");
        call("POST", "/edges", edge(e, addNode(T + "Thing", "A"), addNode(T + "Thing", "B"), "1"));
        assertEquals(inSpace(e), new JSONObject(call("DELETE", "/edges/" + e, "").body()).getString("id"));
        // Unlike getNode, reading a deleted edge answers 500 rather than a null edge.
        assertEquals(500, call("POST", "/edges/getEdge", new JSONObject().put("id", e)).statusCode());
    }

    @Test
    void answersNothingForUnknownIdsAndRefusesMissingFields() throws Exception {
        String unknown = unique("unknown_");
        assertTrue(getNode(unknown).isNull("node"));
        // Deleting an unknown node or edge answers a null id instead of an error.
        assertTrue(new JSONObject(call("DELETE", "/nodes/" + unknown, "").body()).isNull("id"));
        assertTrue(new JSONObject(call("DELETE", "/edges/" + unknown, "").body()).isNull("id"));
        HttpResponse<String> unknownEdge = call("PUT", "/edges", new JSONObject().put("edge", edge(unknown, unknown, unknown, "1")));
        assertEquals(500, unknownEdge.statusCode());
        // The unknown-edge message names the bare id as sent.
        assertEquals("No edge '" + unknown + "'", new JSONObject(unknownEdge.body()).getString("message"));
        // a node without a type, an edge without a type or without a source
        assertEquals(500, call("POST", "/nodes", new JSONObject().put("id", unique("n_"))).statusCode());
        String a = addNode(T + "Thing", "A");
        // The type is set to JSON null rather than removed; the message then names the in-space
        // id, so the id is mapped into the space before the type is checked.
        HttpResponse<String> untyped = call("POST", "/edges", edge(unknown, a, a, "1").put("type", JSONObject.NULL));
        assertEquals(500, untyped.statusCode());
        assertEquals("The edge '" + inSpace(unknown) + "' has no type", new JSONObject(untyped.body()).getString("message"));
        JSONObject noSource = edge(unknown, a, a, "1");
        noSource.remove("source");
        // An edge with no source object is refused with 500.
        assertEquals(500, call("POST", "/edges", noSource).statusCode());
    }

    /**
     * The user is re-saved by the admin without his currentCollaborationName property, and his
     * search then fails with the message asserted below.
     */
    @Test
    void refusesASearchOfAUserWithoutCollaboration() throws Exception {
        String other = unique("nocol");
        JSONObject user = register(other);
        JSONArray props = new JSONArray();
        // Copies every property except currentCollaborationName into props.
        user.getJSONArray("property").forEach(p -> {
            if (!"currentCollaborationName".equals(((JSONObject) p).getString("name"))) {
                props.put(p);
            }
        });
        admin("POST", SYS + "/user/users", user.put("property", props).toString());
        HttpResponse<String> r = as(other, "POST", CORE + "/nodes/findNodesByTypesAndOrProperties", new JSONObject().put("types", new JSONArray().put(T + "Thing")).toString());
        assertEquals(500, r.statusCode());
        assertEquals("CollaborationName cannot be null for a user", new JSONObject(r.body()).getString("message"));
    }
}
