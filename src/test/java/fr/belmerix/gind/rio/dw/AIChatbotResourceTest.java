/*
 * Integration tests that call the running application's /aichatbot endpoints as the admin and
 * compare each answer with values worked out from the request. model() flattens a returned generic
 * model into readable strings, so an expected model can be written as a list. selectNewSpace
 * creates and selects a fresh collaboration, and optionally a knowledge space, so that generated
 * pictures land in a new folder, which assertStored then checks. The selection changes the admin's
 * current space, so each test that stores files selects its own space first.
 */
package fr.belmerix.gind.rio.dw;

import static fr.belmerix.gind.rio.dw.RunningApplication.APP;
import static fr.belmerix.gind.rio.dw.RunningApplication.admin;
import static fr.belmerix.gind.rio.dw.RunningApplication.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The AI chatbot answers computed by the stand-in from each request. */
class AIChatbotResourceTest {

    /**
     * NS and CM are namespace prefixes in the "{uri}local" QName string form; model() strips CM
     * from node and edge types.
     */
    static final String AI = APP + "/aichatbot", SYS = APP + "/system", NS = "{http://fr.belmerix.gind/system}", CM = "{http://fr.belmerix.gind/collaborative-model}";

    /**
     * Shared invent request: the description names the generated items, "number" asks for two of
     * them, and the extra property is copied onto each one.
     */
    static final JSONObject INVENT = new JSONObject().put("description", "Clean the river banks").put("number", 2)
            .put("property", new JSONArray().put(new JSONObject().put("name", "owner").put("value", "me")));

    /**
     * Adds eight characters of a random UUID, so repeated runs create collaborations, spaces and
     * RAG contexts that do not collide.
     */
    static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * The name is the first property, which model() reads as the node's name.
     */
    static JSONObject node(String id, String type, String name) {
        return new JSONObject().put("id", id).put("type", type).put("property", new JSONArray().put(new JSONObject().put("name", "name").put("value", name)));
    }

    static JSONObject post(String op, JSONObject request) throws Exception {
        HttpResponse<String> r = admin("POST", AI + "/" + op, request.toString());
        // The operation name and the body go into the failure message, so a wrong status shows the
        // server's error.
        assertEquals(200, r.statusCode(), op + " " + r.body());
        return new JSONObject(r.body());
    }

    /** "Type name [other properties]" for each node, and "source -Type-> target" names for each edge. */
    static List<String> model(JSONObject res) {
        List<String> out = new ArrayList<>();
        JSONObject m = res.getJSONObject("genericModel");
        for (Object o : m.getJSONArray("node")) {
            JSONArray props = ((JSONObject) o).getJSONArray("property");
            // Example: type CM + "Role" whose first property is "Save water role" gives "Role Save
            // water role"; any later properties are appended as " name=value".
            StringBuilder s = new StringBuilder(((JSONObject) o).getString("type").replace(CM, "") + " " + props.getJSONObject(0).getString("value"));
            for (int i = 1; i < props.length(); i++) {
                s.append(" ").append(props.getJSONObject(i).getString("name")).append("=").append(props.getJSONObject(i).getString("value"));
            }
            out.add(s.toString());
        }
        for (Object o : m.getJSONArray("edge")) {
            JSONObject e = (JSONObject) o;
            // An edge is written as its source name, its type between "-" and "->", then its
            // target name, e.g. "Save water role -Treats-> Save water".
            out.add(e.getJSONObject("source").getJSONArray("property").getJSONObject(0).getString("value") + " -" + e.getString("type").replace(CM, "") + "-> "
                    + e.getJSONObject("target").getJSONArray("property").getJSONObject(0).getString("value"));
        }
        return out;
    }

    static JSONObject withNode(JSONObject request, JSONObject node) {
        // The request is copied through its text form, so the caller's object (INVENT, for
        // example) is left unchanged.
        return new JSONObject(request.toString()).put("genericModel", new JSONObject().put("node", new JSONArray().put(node)));
    }

    /** Selects, as the admin, a new knowledge space of a new collaboration; returns its folder of stored files. */
    static Path selectNewSpace(boolean withKnowledgeSpace) throws Exception {
        String collab = unique("tai_collab_");
        // The id comes from the created node in the response and is then used to select the
        // collaboration.
        String collabId = new JSONObject(admin("POST", SYS + "/collaboration/collaborations", node(unique("tai_c_"), NS + "Collaboration", collab).toString()).body()).getString("id");
        admin("GET", SYS + "/collaboration/collaboration/select/" + collabId, null);
        String ks = unique("tai_ks_");
        // Without a knowledge space, the returned path names a space that was never created, and
        // the admin is left with only a collaboration selected.
        if (withKnowledgeSpace) {
            String ksId = new JSONObject(admin("POST", APP + "/core/nodes", node(unique("tai_k_"), NS + "Knowledge_Space", ks).toString()).body()).getString("id");
            assertEquals(200, admin("GET", SYS + "/collaboration/knowledge/select/" + collabId + "/" + ksId, null).statusCode());
        }
        return Path.of("target/resourcesFolder", collab, ks);
    }

    /** The picture is stored in the space's folder, under its id, and the URL names it. */
    static void assertStored(Path space, String id, String url) throws Exception {
        // Characters outside letters, digits and "_" become "_" in the folder name, e.g. "pic-1"
        // gives folder "pic_1" holding "pic-1.png".
        String dir = id.replaceAll("[^A-Za-z0-9_]", "_");
        assertTrue(url.endsWith("/" + space.getFileName() + "/pictures/" + dir + "/" + id + ".png"), url);
        byte[] png = Files.readAllBytes(space.resolve("pictures").resolve(dir).resolve(id + ".png"));
        // Bytes 1 to 3 of a PNG signature read "PNG", which shows a real image was written.
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
    }

    @Test
    void answersAQuery() throws Exception {
        JSONObject context = new JSONObject().put("currentCollaborationName", "c1").put("currentKnowledgeSpaceName", unique("k"));
        // The third user message is JSON, and its "tone" field comes back as a separate answer
        // field.
        JSONObject request = new JSONObject().put("systemMessage", "Be brief").put("userMessage", new JSONArray().put("red green blue").put("green blue yellow").put("{\"tone\":\"calm\"}"))
                .put("context", context);
        JSONObject answer = new JSONObject(post("query", request).getString("response"));
        assertEquals("Be brief", answer.getString("systemMessage"));
        assertEquals(request.getJSONArray("userMessage").toList(), answer.getJSONArray("userMessage").toList());
        assertEquals(List.of("c1", context.getString("currentKnowledgeSpaceName"), "calm"),
                List.of(answer.getString("collaborationName"), answer.getString("knowledgeSpaceName"), answer.getString("tone")));
        // 2 shared words (green, blue) out of 6 (red green blue yellow tone calm)
        assertEquals(2 / 6d, answer.getDouble("pertinence"), 1e-9);
        assertEquals(0, answer.getJSONArray("documents").length());
    }

    @Test
    void inventsModelsFromJsonBoundRequests() throws Exception {
        // Each operation should return two nodes of its type, named "Clean the river banks 1" and
        // "2", both carrying the description and the owner property.
        for (Map.Entry<String, String> op : Map.of("inventFunctions", "Function", "inventRoles", "Role", "inventPotentialities", "Potentiality", "inventTerritories", "Territory").entrySet()) {
            String rest = " description=Clean the river banks owner=me";
            assertEquals(List.of(op.getValue() + " Clean the river banks 1" + rest, op.getValue() + " Clean the river banks 2" + rest), model(post(op.getKey(), INVENT)), op.getKey());
        }
        JSONObject request = withNode(new JSONObject(), node("o1", CM + "Objective", "Save water"));
        // An objective node gives a potentiality named after it, linked to it by a Concerns edge.
        assertEquals(List.of("Potentiality Save water potential", "Save water potential -Concerns-> Save water"), model(post("inventPotential", request)));
    }

    @Test
    void inventsModelsFromWrappedRequests() throws Exception {
        for (Map.Entry<String, String> op : Map.of("inventActualities", "Actuality", "inventGoods", "Good", "inventGroups", "Community", "inventSensors", "Sensor", "inventPersons", "Person").entrySet()) {
            String rest = " description=Clean the river banks owner=me";
            assertEquals(List.of(op.getValue() + " Clean the river banks 1" + rest, op.getValue() + " Clean the river banks 2" + rest), model(post(op.getKey(), INVENT)), op.getKey());
        }
        // With an empty request, inventIots returns one IoT sensor.
        assertEquals(List.of("Sensor IoT type=IOT"), model(post("inventIots", new JSONObject())));
        JSONObject request = withNode(new JSONObject(), node("o1", CM + "Objective", "Save water"));
        assertEquals(List.of("Role Save water role", "Save water role -Treats-> Save water"), model(post("inventRolesFromObjectives", request)));
        // One person in group Team with a phone and a watch gives the person, two spatial sensors
        // and two Fixed_Onto edges from each sensor to the person.
        request = new JSONObject().put("personInput", new JSONArray().put(new JSONObject().put("groupId", "Team").put("number", 1).put("addPhone", true).put("addWatch", true)));
        assertEquals(List.of("Person Team group=Team", "Sensor Team phone type=SPATIAL nature=PHONE", "Sensor Team watch type=SPATIAL nature=WATCH",
                "Team phone -Fixed_Onto-> Team", "Team watch -Fixed_Onto-> Team"), model(post("inventPersons", request)));
    }

    @Test
    void inventsWithoutStoringResources() throws Exception {
        assertEquals(List.of("Building Clean the river banks 1 description=Clean the river banks owner=me", "Building Clean the river banks 2 description=Clean the river banks owner=me"),
                model(post("inventBuildings", INVENT)));
        assertEquals(List.of("Road Ring road description=Ring road"), model(post("inventRoads", new JSONObject().put("description", "Ring road"))));
        JSONObject territory = node("t1", CM + "Territory", "Lyon");
        territory.getJSONArray("property").put(new JSONObject().put("name", "latitude").put("value", "45.5")).put(new JSONObject().put("name", "longitude").put("value", "4.5"));
        // The territory's latitude and longitude properties seed the positions, and number asks
        // for two.
        JSONArray positions = post("inventPositionFromTerritory", withNode(new JSONObject().put("number", 2), territory)).getJSONArray("position");
        assertEquals(2, positions.length());
        // the first position is the territory's own; the next one 0.001 degree away
        assertEquals(List.of("t1", 45.5, 4.5), List.of(positions.getJSONObject(0).getString("territoryId"), positions.getJSONObject(0).getDouble("latitude"), positions.getJSONObject(0).getDouble("longitude")));
        JSONObject second = positions.getJSONObject(1);
        assertEquals(0.001, Math.hypot(second.getDouble("latitude") - 45.5, second.getDouble("longitude") - 4.5), 1e-9);
        String code = "// adds one\nint inc(int a) {\n  return a + 1;\n}";
        // The four-line snippet is counted line by line, and its declared method name and comment
        // text are echoed back.
        assertEquals("The code has 4 line(s), 4 not blank. It declares: inc. Its comments say: adds one",
                post("inventCodeExplanation", new JSONObject().put("code", code)).getString("explanation"));
    }

    @Test
    void measuresTheSimilarityOfTwoTexts() throws Exception {
        // Following the same rule as the query pertinence: 2 shared words (river, bank) out of 4
        // (a river bank boat) gives 0.5.
        assertEquals(0.5, post("similarityLevel", new JSONObject().put("text1", "A river, a bank").put("text2", "river bank boat")).getDouble("level"), 1e-9);
        // No shared word gives 0.
        assertEquals(0, post("similarityLevel", new JSONObject().put("text1", "sun").put("text2", "moon")).getDouble("level"));
    }

    @Test
    void inventsPicturesStoredInTheKnowledgeSpace() throws Exception {
        Path space = selectNewSpace(true);
        JSONObject res = post("inventPictures", new JSONObject().put("pictureInput", new JSONArray().put(new JSONObject().put("pictureId", "pic1").put("description", "a tree"))));
        // The picture is stored in the space's folder, so no external resource is reported.
        assertEquals(0, res.getJSONArray("externalResource").length());
        JSONObject picture = res.getJSONArray("pictureOutput").getJSONObject(0);
        assertEquals("pic1", picture.getString("pictureId"));
        assertStored(space, "pic1", picture.getString("pictureUrl"));
    }

    @Test
    void inventsTweetsWithStoredPictures() throws Exception {
        Path space = selectNewSpace(true);
        // addPicture asks for a picture with each tweet, and the person node gives the tweet's
        // user id and name.
        JSONObject request = withNode(new JSONObject().put("description", "Flood on the bridge").put("number", 2).put("addPicture", true), node("u1", CM + "Person", "Ann"));
        JSONObject res = post("inventTweets", request);
        assertEquals(0, res.getJSONArray("externalResource").length());
        JSONArray tweets = res.getJSONArray("tweet");
        for (int i = 0; i < 2; i++) {
            JSONObject tweet = tweets.getJSONObject(i);
            assertEquals("Flood on the bridge " + (i + 1), tweet.getString("text"));
            assertEquals(List.of("u1", "Ann"), List.of(tweet.getJSONObject("user").getString("idStr"), tweet.getJSONObject("user").getString("name")));
            JSONObject media = tweet.getJSONObject("extendedEntities").getJSONArray("media").getJSONObject(0);
            assertStored(space, media.getString("idStr"), media.getString("mediaUrl"));
        }
    }

    @Test
    void loadsExportsAndRestoresRAGDocuments() throws Exception {
        JSONObject context = new JSONObject().put("currentCollaborationName", "c1").put("currentKnowledgeSpaceName", unique("rag"));
        JSONArray docs = new JSONArray();
        for (String[] d : new String[][] { { "river.txt", "The river is blue" }, { "bridge.txt", "The bridge is old" } }) {
            // Document data travels as Base64 text in the JSON.
            docs.put(new JSONObject().put("id", d[0]).put("contentType", "text/plain").put("data", Base64.getEncoder().encodeToString(d[1].getBytes(StandardCharsets.UTF_8))));
        }
        // Load returns the document ids in the order they were sent.
        assertEquals(List.of("river.txt", "bridge.txt"), post("loadDocumentsForRAG", new JSONObject().put("context", context).put("document", docs)).getJSONArray("documentId").toList());
        assertEquals(docs.toList(), post("exportDocumentsFromRAG", new JSONObject().put("context", context)).getJSONArray("document").toList());
        // the query names the documents sharing a word with it
        JSONObject query = new JSONObject().put("context", context).put("userMessage", new JSONArray().put("Which river?"));
        assertEquals(List.of("river.txt"), new JSONObject(post("query", query).getString("response")).getJSONArray("documents").toList());
        // restored from the files written at load: sorted by name
        assertEquals(List.of("bridge.txt", "river.txt"), post("restoreRAGFromDirectory", new JSONObject().put("context", context)).getJSONArray("documentId").toList());
        // another space has none
        JSONObject other = new JSONObject().put("context", new JSONObject().put("currentCollaborationName", "c1").put("currentKnowledgeSpaceName", unique("rag")));
        assertEquals(0, post("exportDocumentsFromRAG", other).getJSONArray("document").length());
    }

    @Test
    void readsTheRiopiotContext() throws Exception {
        // the r-iopiot stand-in answers with its context, made of its settings
        HttpResponse<String> r = admin("GET", AI + "/getRiopiotContext", null);
        assertEquals(200, r.statusCode(), r.body());
        // The answer is only the application name and version.
        assertEquals(Map.of("application", "r-iopiot", "version", "1.0.0"), new JSONObject(r.body()).toMap());
    }

    @Test
    void refusesWrongRequests() throws Exception {
        // A request without credentials is rejected with 401 before its body is read.
        assertEquals(401, send("POST", AI + "/query", "application/json", "{}", null, null).statusCode());
        assertEquals(401, send("POST", AI + "/inventPersons", "application/json", "{}", null, null).statusCode());
        // A body that is not JSON is rejected with 400.
        assertEquals(400, admin("POST", AI + "/inventPersons", "not json").statusCode());
        // without a selected knowledge space, a generated picture has no place to be stored
        selectNewSpace(false);
        HttpResponse<String> r = admin("POST", AI + "/inventPictures", new JSONObject().put("pictureInput", new JSONArray().put(new JSONObject().put("pictureId", "p").put("description", "x"))).toString());
        // Storage fails without a knowledge space, and the server's message comes back in the JSON
        // body.
        assertEquals(500, r.statusCode());
        assertEquals("url cannot be null !!!", new JSONObject(r.body()).getString("message"));
    }
}
