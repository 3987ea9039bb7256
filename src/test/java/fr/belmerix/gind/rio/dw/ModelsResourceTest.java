/*
 * Tests the models endpoints, sending every request as admin. It covers publishing an uploaded
 * model file, Cypher queries, synchronous and websocket-topic synchronization (publish and
 * extract), deletion, loading from a URL, freezing, cloning by status and error answers. A
 * collaboration is created once for the class. Before each test, admin selects it together with a
 * newly created knowledge space, so every node written lands in that space and its id gets the
 * suffix that full adds. space reads back all nodes carrying the space's label, to compare what is
 * stored with what each call should have left.
 */
package fr.belmerix.gind.rio.dw;

import static fr.belmerix.gind.rio.dw.RunningApplication.APP;
import static fr.belmerix.gind.rio.dw.RunningApplication.admin;
import static fr.belmerix.gind.rio.dw.RunningApplication.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The models of a knowledge space of its own (a new one for each test) in a collaboration of its own. */
class ModelsResourceTest {

    /**
     * T and NS are namespaces in the "{uri}" form that prefixes local type names, as node types
     * come back from the server.
     */
    static final String MODELS = APP + "/models", SYS = APP + "/system", NS = "{http://fr.belmerix.gind/system}", T = "{http://t}";

    static String collab, collabId;

    /**
     * Set anew before each test, so no test sees another test's nodes.
     */
    String ks;

    /**
     * The first eight characters of a random UUID's text are its first group of hex digits, with
     * no hyphen, so unique("x") gives "x" followed by eight hex digits.
     */
    static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    static JSONObject node(String id, String type, String name) {
        // A node whose only property is its name. space relies on that, reading property 0 as the
        // name.
        return new JSONObject().put("id", id).put("type", type).put("property", new JSONArray().put(new JSONObject().put("name", "name").put("value", name)));
    }

    /** Nodes a (A) and b (B) of type {http://t}Thing, and the edge e from a to b. */
    static String model() {
        JSONObject m = new JSONObject().put("node", new JSONArray().put(node("a", T + "Thing", "A")).put(node("b", T + "Thing", "B")))
                .put("edge", new JSONArray().put(new JSONObject().put("id", "e").put("type", T + "link")
                        .put("source", new JSONObject().put("id", "a")).put("target", new JSONObject().put("id", "b"))));
        // Returned as a string because requests carry the model as text in their jsonModel field.
        return new JSONObject().put("genericModel", m).toString();
    }

    @BeforeAll
    static void collaboration() throws Exception {
        collab = unique("tmod_collab_");
        // The server answers the created collaboration's id, which the select paths below need.
        collabId = new JSONObject(admin("POST", SYS + "/collaboration/collaborations", node(unique("tmod_c_"), NS + "Collaboration", collab).toString()).body()).getString("id");
    }

    @BeforeEach
    void knowledgeSpace() throws Exception {
        ks = unique("tmod_ks_");
        // The collaboration is selected before the knowledge space node is created, and that space
        // is selected last. After that, admin's requests work in this test's space.
        admin("GET", SYS + "/collaboration/collaboration/select/" + collabId, null);
        String ksId = new JSONObject(admin("POST", APP + "/core/nodes", node(unique("tmod_k_"), NS + "Knowledge_Space", ks).toString()).body()).getString("id");
        assertEquals(200, admin("GET", SYS + "/collaboration/knowledge/select/" + collabId + "/" + ksId, null).statusCode());
    }

    String full(String id) {
        // For example, full("a") is "a_c__" followed by the collaboration name, then "_k__", then
        // the space name.
        return id + "_c__" + collab + "_k__" + ks;
    }

    /**
     * Accepts both arrays of plain id strings and arrays of objects that carry an id field.
     */
    static List<String> ids(JSONArray a) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            ids.add(a.get(i) instanceof JSONObject ? a.getJSONObject(i).getString("id") : a.getString(i));
        }
        return ids;
    }

    /** The nodes of this test's knowledge space, by id: their name and status. */
    Map<String, String> space() throws Exception {
        // The space name is used as a node label and is backquoted so it is taken exactly as
        // written.
        HttpResponse<String> r = admin("GET", MODELS + "/query?query=" + URLEncoder.encode("MATCH (n:`" + ks + "`) RETURN n", StandardCharsets.UTF_8), null);
        assertEquals(200, r.statusCode(), r.body());
        Map<String, String> nodes = new TreeMap<>();
        JSONArray a = new JSONObject(r.body()).getJSONArray("node");
        for (int i = 0; i < a.length(); i++) {
            JSONObject n = a.getJSONObject(i);
            nodes.put(n.getString("id"), n.getString("type") + " " + n.getJSONArray("property").getJSONObject(0).getString("value") + " " + n.getJSONArray("status"));
        }
        return nodes;
    }

    HttpResponse<String> synchronize(JSONObject request) throws Exception {
        return admin("POST", MODELS + "/synchronize", request.toString());
    }

    @Test
    void publishesAnUploadedModelFileAndQueriesIt() throws Exception {
        String xml = "<genericModel><node><id>p</id><type xmlns:t=\"http://t\">t:Thing</type><property><name>name</name><value>P</value></property></node></genericModel>";
        String boundary = unique("boundary");
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"model.xml\"\r\nContent-Type: application/xml\r\n\r\n" + xml
                + "\r\n--" + boundary + "--\r\n";
        // The options travel as URL-encoded JSON in the data query parameter, next to the
        // multipart file.
        String data = URLEncoder.encode("{\"viewName\":\"v\"}", StandardCharsets.UTF_8);
        HttpResponse<String> r = send("POST", MODELS + "/publishModel?data=" + data, "multipart/form-data; boundary=" + boundary, body, "admin", "admin");
        assertEquals(200, r.statusCode(), r.body());
        assertEquals(List.of(full("p")), ids(new JSONObject(r.body()).getJSONObject("publishUnpublishResultType").getJSONObject("nodesId").getJSONArray("id")));
        assertEquals(Map.of(full("p"), T + "Thing P [\"ACTIVE\"]"), space());
        // the query answers only the nodes that the Cypher query returns
        r = admin("GET", MODELS + "/query?query=" + URLEncoder.encode("MATCH (n:`" + ks + "`) WHERE n.property_name = 'Q' RETURN n", StandardCharsets.UTF_8), null);
        assertEquals(0, new JSONObject(r.body()).getJSONArray("node").length(), r.body());
    }

    @Test
    void synchronizesAModel() throws Exception {
        // Publishing and extracting in one call puts both results under syncResponse.
        JSONObject res = new JSONObject(synchronize(new JSONObject().put("jsonModel", model()).put("publish", true).put("extract", true)).body()).getJSONObject("syncResponse");
        JSONObject published = res.getJSONObject("publishSyncModelResponse");
        assertEquals(List.of(full("a"), full("b")), ids(published.getJSONObject("nodesId").getJSONArray("id")));
        assertEquals(List.of(full("e")), ids(published.getJSONObject("edgesId").getJSONArray("id")));
        JSONObject extracted = res.getJSONObject("extractSyncModelResponse").getJSONObject("genericModel");
        assertEquals(List.of(full("a"), full("b")), ids(extracted.getJSONArray("node")));
        JSONObject edge = extracted.getJSONArray("edge").getJSONObject(0);
        assertEquals(List.of(full("e"), full("a"), full("b"), T + "link"),
                List.of(edge.getString("id"), edge.getJSONObject("source").getString("id"), edge.getJSONObject("target").getString("id"), edge.getString("type")));
        assertEquals(Map.of(full("a"), T + "Thing A [\"ACTIVE\"]", full("b"), T + "Thing B [\"ACTIVE\"]"), space());
        // an extraction only, of the FREEZE nodes: none; of another space named in the request: none
        res = new JSONObject(synchronize(new JSONObject().put("extract", true).put("extractionStatus", new JSONArray().put("FREEZE"))).body()).getJSONObject("syncResponse");
        assertEquals(0, res.getJSONObject("extractSyncModelResponse").getJSONObject("genericModel").getJSONArray("node").length());
        JSONObject other = new JSONObject().put("collaborationName", collab).put("knowledgeName", unique("tmod_other_"));
        // Naming a space that was never created gives an empty extraction, not an error.
        res = new JSONObject(synchronize(new JSONObject().put("extract", true).put("selectedKnowledgeSpace", other)).body()).getJSONObject("syncResponse");
        assertEquals(0, res.getJSONObject("extractSyncModelResponse").getJSONObject("genericModel").getJSONArray("node").length());
        // options of the extraction only, or of the publication only, leave the other one synchronous
        for (String part : List.of("extraction", "publication")) {
            JSONObject options = new JSONObject().put(part, new JSONObject().put("mode", "SYNC"));
            HttpResponse<String> r = synchronize(new JSONObject().put("jsonModel", model()).put("publish", true).put("extract", true).put("optionalParameters", options));
            assertEquals(200, r.statusCode(), r.body());
            res = new JSONObject(r.body()).getJSONObject("syncResponse");
            assertEquals(List.of(full("a"), full("b")), ids(res.getJSONObject("publishSyncModelResponse").getJSONObject("nodesId").getJSONArray("id")));
            assertEquals(List.of(full("a"), full("b")), ids(res.getJSONObject("extractSyncModelResponse").getJSONObject("genericModel").getJSONArray("node")));
        }
    }

    @Test
    void synchronizesAsynchronouslyToAWebsocketTopic() throws Exception {
        String topic = unique("tmod_topic_");
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create(RunningApplication.base().replace("http:", "ws:") + "/ws/pubsub/" + topic), new WebSocket.Listener() {
                    @Override
                    public CompletionStage<?> onText(WebSocket w, CharSequence text, boolean last) {
                        received.add(text.toString());
                        w.request(1);
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
        JSONObject options = new JSONObject().put("publication", new JSONObject().put("mode", "ASYNC").put("topicId", topic))
                .put("extraction", new JSONObject().put("mode", "ASYNC").put("topicId", topic));
        JSONObject request = new JSONObject().put("jsonModel", model()).put("publish", true).put("extract", true).put("optionalParameters", options);
        // the subscription is registered once the server side has connected: publish again until it hears
        Map<String, JSONObject> messages = new TreeMap<>();
        // At most 20 rounds. Each HTTP answer already names the topic and the published ids, and
        // the loop stops once both kinds of message have come in on the socket.
        for (int i = 0; i < 20 && messages.size() < 2; i++) {
            JSONObject res = new JSONObject(synchronize(request).body()).getJSONObject("asyncResponse");
            assertEquals(topic, res.getJSONObject("publishASyncModelResponse").getString("requestTopicId"));
            assertEquals(List.of(full("a"), full("b")), ids(res.getJSONObject("publishASyncModelResponse").getJSONObject("result").getJSONObject("nodesId").getJSONArray("id")));
            assertEquals(topic, res.getJSONObject("extractASyncModelResponse").getString("requestTopicId"));
            // Waits 500 ms for the first message and then 200 ms for each next one, until the
            // queue stays empty. Each message is an object with a single key, and a repeat of the
            // same key replaces the earlier one.
            for (String m = received.poll(500, TimeUnit.MILLISECONDS); m != null; m = received.poll(200, TimeUnit.MILLISECONDS)) {
                JSONObject json = new JSONObject(m);
                messages.put(json.keys().next(), json.getJSONObject(json.keys().next()));
            }
        }
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        // If a kind never arrived, get returns null here and the assertions below fail.
        JSONObject published = messages.get("publishASyncModelResponse"), extracted = messages.get("extractASyncModelResponse");
        assertEquals(topic, published.getString("requestTopicId"));
        assertEquals(List.of(full("e")), ids(published.getJSONObject("result").getJSONObject("edgesId").getJSONArray("id")));
        assertEquals(topic, extracted.getString("requestTopicId"));
        assertEquals(List.of(full("a"), full("b")), ids(extracted.getJSONObject("genericModel").getJSONArray("node")));
        assertEquals(List.of(full("e")), ids(extracted.getJSONObject("genericModel").getJSONArray("edge")));
    }

    @Test
    void deletesModels() throws Exception {
        synchronize(new JSONObject().put("jsonModel", model()).put("publish", true));
        // Only the short id of a is given. The answer and the space must show a removed and b
        // left.
        JSONObject onlyA = new JSONObject().put("genericModel", new JSONObject().put("node", new JSONArray().put(new JSONObject().put("id", "a"))));
        // The body is an array of objects, each carrying a model as a jsonModel string.
        HttpResponse<String> r = admin("PUT", MODELS + "/deleteModels", new JSONArray().put(new JSONObject().put("jsonModel", onlyA.toString())).toString());
        assertEquals(200, r.statusCode(), r.body());
        JSONObject deleted = new JSONObject(r.body());
        assertEquals(List.of(full("a")), ids(deleted.getJSONObject("nodesId").getJSONArray("id")));
        assertEquals(Map.of(full("b"), T + "Thing B [\"ACTIVE\"]"), space());
    }

    @Test
    void addsModelsFromURL(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("model.xml");
        // ${collab} in the namespace is replaced by the collaboration name, as the stored type
        // checked below shows.
        Files.writeString(file, "<genericModel><node><id>r</id><type xmlns:t=\"http://t/${collab}\">t:Ref</type><status>ACTIVE</status>"
                + "<property><name>name</name><value>R</value></property></node></genericModel>");
        // The flags give the statuses SHARE and REFERENCE, and the stored node carries those in
        // place of the ACTIVE that was requested.
        JSONArray request = new JSONArray().put(new JSONObject().put("url", file.toUri().toString()).put("isReference", true).put("isSharedResource", true).put("status", "ACTIVE"));
        HttpResponse<String> r = admin("POST", MODELS + "/addModelsFromURL", request.toString());
        assertEquals(200, r.statusCode(), r.body());
        JSONObject published = new JSONArray(r.body()).getJSONObject(0).getJSONObject("syncResponse").getJSONObject("publishSyncModelResponse");
        assertEquals(List.of(full("r")), ids(published.getJSONObject("nodesId").getJSONArray("id")));
        assertEquals(Map.of(full("r"), "{http://t/" + collab + "}Ref R [\"SHARE\",\"REFERENCE\"]"), space());
    }

    @Test
    void freezesTheActiveNodes() throws Exception {
        synchronize(new JSONObject().put("jsonModel", model()).put("publish", true));
        // With the text "null" as model, every active node of the space is frozen. FREEZE is added
        // next to ACTIVE instead of replacing it.
        HttpResponse<String> r = admin("POST", MODELS + "/freeze", new JSONObject().put("model", "null").toString());
        assertEquals(200, r.statusCode(), r.body());
        JSONArray frozen = new JSONObject(r.body()).getJSONObject("freezeSyncModelResponse").getJSONObject("genericModel").getJSONArray("node");
        assertEquals(List.of(full("a"), full("b")), ids(frozen));
        assertEquals(Map.of(full("a"), T + "Thing A [\"ACTIVE\",\"FREEZE\"]", full("b"), T + "Thing B [\"ACTIVE\",\"FREEZE\"]"), space());
    }

    @Test
    void clonesTheModelOfAStatus() throws Exception {
        synchronize(new JSONObject().put("jsonModel", model()).put("publish", true));
        // Each ACTIVE node is copied under the id "projected_active##v1##" plus its full id: the
        // lowercased statusOut, then the extra label, then the original id. The copies get the
        // PROJECTED_ACTIVE status, and the originals stay unchanged.
        HttpResponse<String> r = admin("POST", MODELS + "/cloneModelFromStatus",
                new JSONObject().put("statusIn", "ACTIVE").put("statusOut", "PROJECTED_ACTIVE").put("additionalOutLabel", new JSONArray().put("v1")).toString());
        assertEquals(200, r.statusCode(), r.body());
        assertTrue(new JSONObject(r.body()).has("clonedAt"), r.body());
        assertEquals(Map.of(full("a"), T + "Thing A [\"ACTIVE\"]", full("b"), T + "Thing B [\"ACTIVE\"]",
                "projected_active##v1##" + full("a"), T + "Thing A [\"PROJECTED_ACTIVE\"]", "projected_active##v1##" + full("b"), T + "Thing B [\"PROJECTED_ACTIVE\"]"), space());
    }

    @Test
    void refusesWrongRequests() throws Exception {
        // A request that neither publishes nor extracts is refused.
        HttpResponse<String> r = synchronize(new JSONObject().put("jsonModel", model()));
        assertEquals(500, r.statusCode());
        assertEquals("You must publish and/or extract !!!!", new JSONObject(r.body()).getString("message"));
        String noData = "--x\r\nContent-Disposition: form-data; name=\"file\"; filename=\"m.xml\"\r\n\r\n<genericModel/>\r\n--x--\r\n";
        String missing = unique("missing") + ".xml";
        // Four different failures: an upload without the data parameter, text that is not Cypher,
        // a jsonModel that is not JSON, and a URL to a file that does not exist. Each must answer
        // 500, with origin set to the resource class.
        List<HttpResponse<String>> failures = List.of(
                send("POST", MODELS + "/publishModel", "multipart/form-data; boundary=x", noData, "admin", "admin"),
                admin("GET", MODELS + "/query?query=NOT%20CYPHER", null),
                admin("PUT", MODELS + "/deleteModels", "[{\"jsonModel\":\"not json\"}]"),
                admin("POST", MODELS + "/addModelsFromURL", new JSONArray().put(new JSONObject().put("url", "file:/nowhere/" + missing)).toString()));
        for (HttpResponse<String> f : failures) {
            assertEquals(500, f.statusCode(), f.body());
            assertEquals("fr.belmerix.gind.rio.dw.resources.gov.ModelsResource", new JSONObject(f.body()).getString("origin"));
        }
        // The answer for the missing file names the file.
        assertTrue(new JSONObject(failures.get(3).body()).getString("message").contains(missing));
        // A request with no credentials is refused with 401 before reaching the query.
        assertEquals(401, send("GET", MODELS + "/query?query=x", null, null, null, null).statusCode());
        // None of the refused calls wrote a node into the space.
        assertEquals(Map.of(), space());
    }
}
