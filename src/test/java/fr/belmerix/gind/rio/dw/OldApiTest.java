/*
 * Drives the older user and collaboration HTTP endpoints of the running application end to end,
 * checking status codes, JSON bodies, exported files and the model graph they leave behind. The
 * helpers build old-style user bodies, post JSON with no credentials, log in with a Base64
 * email:password token, and list the edges between two nodes through the models query endpoint as
 * the administrator. Each test creates its own users and collaborations under logins from unique.
 * The administrator account, with its fixed id and credentials, is shared with the other suites.
 */
package fr.belmerix.gind.rio.dw;

import static fr.belmerix.gind.rio.dw.OnlyGetAndHumanTaskTest.ownSpace;
import static fr.belmerix.gind.rio.dw.RunningApplication.APP;
import static fr.belmerix.gind.rio.dw.RunningApplication.admin;
import static fr.belmerix.gind.rio.dw.RunningApplication.send;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.SYSTEM_NS;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.as;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.ids;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.node;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.prop;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.register;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The older /users and /collaborations APIs. */
class OldApiTest {

    /**
     * Both bases are built on APP, so changing the application root moves every path built from
     * them below.
     */
    static final String USERS = APP + "/users", COLLABS = APP + "/collaborations";

    static JSONObject oldUser(String login, boolean admin) {
        String roles = new JSONObject().put("admin", new JSONObject().put("checked", admin)).put("user", new JSONObject().put("checked", true)).toString();
        return node(null, SYSTEM_NS + "User", "login", login, "password", "pw", "email", login + "@old.example", "name", "Old " + login, "roles", roles)
                .put("role", new JSONArray().put("user"));
    }

    /**
     * The last two arguments are null, as in every unauthenticated send here. The status is not
     * checked, so callers read failures from the body.
     */
    static HttpResponse<String> post(String path, JSONObject body) throws Exception {
        return send("POST", path, "application/json", body.toString(), null, null);
    }

    /**
     * The credentials travel as a text/plain body holding Base64 of email:password, not as a Basic
     * header; for example a@b with pw is sent as the Base64 of "a@b:pw". refusesWrongUserRequests
     * sends a token with no colon and expects 204.
     */
    static HttpResponse<String> login(String email, String password) throws Exception {
        return send("POST", USERS + "/login", "text/plain", Base64.getEncoder().encodeToString((email + ":" + password).getBytes(StandardCharsets.UTF_8)), null, null);
    }

    /** The edges from the node to the other one. */
    static JSONArray edges(String from, String to) throws Exception {
        // Matches any directed relation from the node whose modelNodeId is from to the one whose
        // modelNodeId is to. The ids are spliced between single quotes, so they must not contain a
        // quote, and swapping the arguments finds only edges pointing the other way.
        String q = "MATCH (a {modelNodeId: '" + from + "'})-[r]->(b {modelNodeId: '" + to + "'}) RETURN r";
        // Runs the query as administrator, URL-encoded, and returns the edge array of the answer;
        // its length is the number of links, so 0 means the two nodes are not linked.
        return new JSONObject(admin("GET", APP + "/models/query?query=" + URLEncoder.encode(q, StandardCharsets.UTF_8), null).body()).getJSONArray("edge");
    }

    @Test
    void registersLogsInListsExportsAndDeletesUsers() throws Exception {
        // The email follows oldUser's pattern, so login(email, "pw") reaches the user registered
        // just below.
        String login = unique("old"), email = login + "@old.example";
        HttpResponse<String> r = post(USERS + "/register", oldUser(login, false));
        assertEquals(200, r.statusCode(), r.body());
        JSONObject user = new JSONObject(r.body());
        String id = user.getString("id");
        // Registration creates a workspace named after the user's name plus " WorkSpace"; with
        // oldUser's name that is "Old <login> WorkSpace".
        assertEquals("Old " + login + " WorkSpace", prop(user, "currentCollaborationName"));
        JSONObject logged = new JSONObject(login(email, "pw").body());
        assertEquals(List.of(id, login), List.of(logged.getString("id"), prop(logged, "login")));
        // one user for both APIs: the registered one is known to Basic auth, the administrator logs in here
        assertEquals(200, send("GET", USERS + "/users", null, null, login, "pw").statusCode());
        // Every listed entry is checked, not only the new user, so no entry of the list may carry
        // a password property.
        for (Object listed : new JSONArray(send("GET", USERS + "/users", null, null, login, "pw").body())) {
            assertNull(prop((JSONObject) listed, "password"));
        }
        // The administrator's account logs in through the same endpoint and has this fixed id.
        assertEquals("user_id_admin_1", new JSONObject(login("admin@platform.example", "admin").body()).getString("id"));
        assertTrue(ids(admin("GET", USERS + "/users", null).body()).contains(id));
        // the export is a zip of the user's XML
        HttpResponse<byte[]> zip = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(RunningApplication.base() + USERS + "/export/" + id + "?userqId=" + id + "&userName=" + login))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes())).build(), HttpResponse.BodyHandlers.ofByteArray());
        // The export is fetched with a raw HttpClient and a Basic admin header because the body is
        // bytes, while send answers a String.
        assertEquals("attachment; filename=" + login + ".zip", zip.headers().firstValue("Content-Disposition").orElse(null));
        // The folder is user_ plus the id with each character other than a letter, digit or
        // underscore turned into _; an id a-b.c gives user_a_b_c.
        String folder = "user_" + id.replaceAll("[^A-Za-z0-9_]", "_");
        List<String> entries = new ArrayList<>();
        String xml = null;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.add(e.getName());
                // Only the last entry's text is kept, and the next assertion requires exactly one
                // entry, so xml is the user's own file.
                xml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        }
        assertEquals(List.of(folder + "/" + folder + ".xml"), entries);
        assertTrue(xml.contains(email), xml);
        // deleted by an administrator only; then it can no more log in
        String other = unique("oldnoadmin");
        register(other);
        // Another user's export attempt answers 500, while the delete below answers 403; both keep
        // a non-admin from acting on this account.
        assertEquals(500, as(other, "GET", USERS + "/export/" + id + "?userqId=" + id + "&userName=" + login, null).statusCode());
        assertEquals(403, as(other, "DELETE", USERS + "/users/" + id + "?qid=" + id, null).statusCode());
        // The administrator's delete answers the removed user's id.
        assertEquals(id, new JSONObject(admin("DELETE", USERS + "/users/" + id + "?qid=" + id, null).body()).getString("id"));
        assertFalse(ids(admin("GET", USERS + "/users", null).body()).contains(id));
        // Once deleted, the email is unknown to login, which fails with 500 and the message
        // checked next.
        r = login(email, "pw");
        assertEquals(500, r.statusCode());
        assertEquals("User not registered. Email '" + email + "' is unknown !!!", new JSONObject(r.body()).getString("message"));
    }

    @Test
    void refusesWrongUserRequests() throws Exception {
        String login = unique("old"), email = login + "@old.example";
        // The first registration makes the identical one in the cases hit the duplicate-email
        // rule.
        post(USERS + "/register", oldUser(login, false));
        // Each case pairs a response body with the message it must hold; all three requests are
        // sent before any is checked.
        String[][] cases = {
                {post(USERS + "/register", oldUser(login, false)).body(), "User already exist with this email '" + email + "' . Please contact administrator if you have forgotten your password!!!"},
                {post(USERS + "/register", oldUser(unique("old"), true)).body(), "Only the first admin can register himself with admin role"},
                {login(email, "wrong").body(), "Valid email '" + email + "' but Invalid password!!!"}};
        for (String[] c : cases) {
            assertEquals(c[1], new JSONObject(c[0]).getString("message"));
        }
        // a token without separator logs nobody in; an export without the user's id fails
        HttpResponse<String> r = send("POST", USERS + "/login", "text/plain", Base64.getEncoder().encodeToString(email.getBytes()), null, null);
        // With no colon the token names no user: the answer is 204 with an empty body, not an
        // error.
        assertEquals(List.of(204, ""), List.of(r.statusCode(), r.body()));
        // An export of a bogus id without its query parameters fails with 500 even for the
        // administrator.
        assertEquals(500, admin("GET", USERS + "/export/x", null).statusCode());
    }

    @Test
    void readsTheCollaborationsOfTheSystem() throws Exception {
        // a user registered by the system API (with the role of the system meta-model) is connected to his workspace
        String login = unique("oldc");
        // The system API's user JSON gets a role array and is posted anonymously to the system
        // register endpoint.
        JSONObject user = new JSONObject(SystemResourceTest.userJson(login, login + "@test.example", false)).put("role", new JSONArray().put("user"));
        String userId = new JSONObject(post(SystemResourceTest.SYS + "/user/register", user).body()).getString("id");
        JSONArray collaborations = new JSONArray(admin("GET", COLLABS + "/collaborations/" + userId + "?qUserId=" + userId, null).body());
        assertEquals(1, collaborations.length(), collaborations.toString());
        // The one collaboration is the workspace named after the user's name plus " WorkSpace", as
        // in the first test.
        assertEquals("Name " + login + " WorkSpace", prop(collaborations.getJSONObject(0), "name"));
        String workspace = collaborations.getJSONObject(0).getString("id");
        // The new workspace's user list holds only the user just registered.
        assertEquals(List.of(userId), ids(admin("GET", COLLABS + "/users/" + workspace + "?qCollaborationId=" + workspace, null).body()));
        JSONObject got = new JSONObject(as(login, "GET", COLLABS + "/collaboration/" + workspace + "?qCollaborationId=" + workspace, null).body());
        assertEquals(workspace, got.getString("id"));
        JSONObject selected = new JSONObject(as(login, "GET", COLLABS + "/collaboration/select/" + workspace + "?qCollaborationId=" + workspace, null).body());
        assertEquals(workspace, selected.getString("id"));
        // the export holds the users without their properties
        String buffer = new JSONObject(admin("GET", COLLABS + "/collaboration/export/" + workspace + "?qCollaborationId=" + workspace, null).body()).getString("buffer");
        assertTrue(buffer.contains(userId) && buffer.contains("Name " + login + " WorkSpace"), buffer);
        // The email, a property of the user, is absent from the buffer.
        assertFalse(buffer.contains(login + "@test.example"), buffer);
        // the knowledge spaces of a collaboration, for a user in one of them or back in the collaboration to choose one
        String[] s = ownSpace("oldk");
        // Two passes: the second runs after selecting the collaboration again through the system
        // API, and the space list must be the same.
        for (int i = 0; i < 2; i++) {
            JSONArray spaces = new JSONArray(as(s[0], "GET", COLLABS + "/knowledges/" + s[3] + "?qCollaborationId=" + s[3], null).body());
            assertEquals(List.of(s[2]), List.of(prop(spaces.getJSONObject(0), "name")));
            as(s[0], "GET", SystemResourceTest.SYS + "/collaboration/collaboration/select/" + s[3], null);
        }
    }

    @Test
    void addsLinksAndDeletesCollaborations() throws Exception {
        String login = unique("oldc"), other = unique("oldc");
        String userId = register(login).getString("id"), otherId = register(other).getString("id");
        // A Collaboration node with a unique id and name, posted by login, who is thus its
        // creator.
        JSONObject c = node(unique("oc_"), SYSTEM_NS + "Collaboration", "name", unique("Old")).put("role", new JSONArray().put("collaboration"));
        HttpResponse<String> r = as(login, "POST", COLLABS + "/collaborations", c.toString());
        assertEquals(200, r.statusCode(), r.body());
        String id = new JSONObject(r.body()).getString("id");
        // The administrator reads back the same name through the old API.
        assertEquals(prop(c, "name"), prop(new JSONObject(admin("GET", COLLABS + "/collaboration/" + id + "?qCollaborationId=" + id, null).body()), "name"));
        // selected, it stays the user's current one
        as(login, "GET", COLLABS + "/collaboration/select/" + id + "?qCollaborationId=" + id, null);
        JSONObject stored = new JSONObject(as(login, "GET", SystemResourceTest.SYS + "/user/users/" + userId + "?userqId=" + userId, null).body());
        // After selection the user's stored currentCollaborationName is the new collaboration's
        // name, read through the system API.
        assertEquals(prop(c, "name"), prop(stored, "currentCollaborationName"));
        // its creator is linked to it; another user is linked on demand
        assertEquals(1, edges(userId, id).length());
        assertEquals(0, edges(otherId, id).length());
        r = as(login, "POST", COLLABS + "/addUser", new JSONObject().put("userId", otherId).put("collaborationId", id).toString());
        // addUser answers the created edge, whose id is the one now found between the other user
        // and the collaboration.
        assertEquals(edges(otherId, id).getJSONObject(0).getString("id"), new JSONObject(r.body()).getString("id"));
        assertEquals(id, new JSONObject(admin("DELETE", COLLABS + "/collaborations/" + id + "?qid=" + id, null).body()).getString("id"));
        r = admin("GET", COLLABS + "/collaboration/" + id + "?qCollaborationId=" + id, null);
        assertEquals(500, r.statusCode());
        // Reading a deleted collaboration fails with 500 and an empty-list index message.
        assertEquals("Index 0 out of bounds for length 0", new JSONObject(r.body()).getString("message"));
        // An unknown user id lists no collaborations: an empty array, not an error.
        assertEquals(0, new JSONArray(admin("GET", COLLABS + "/collaborations/" + unique("nobody") + "?qUserId=x", null).body()).length());
    }
}
