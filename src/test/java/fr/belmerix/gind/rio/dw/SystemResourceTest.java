/*
 * Exercises the system endpoints of the running application over HTTP: user registration, login
 * and logout, user administration and export, collaborations with their knowledge spaces, and
 * ping. The static helpers build and read the JSON nodes these endpoints exchange, each a "type"
 * plus a "property" array of name/value pairs, and other test classes reuse unique, node and as.
 * Each test registers its own users under random logins and emails, since the server refuses a
 * second user with an existing email. register gives every user the password "pw-" + login, which
 * as sends again, so a test registers a user before acting as him.
 */
package fr.belmerix.gind.rio.dw;

import static fr.belmerix.gind.rio.dw.RunningApplication.APP;
import static fr.belmerix.gind.rio.dw.RunningApplication.admin;
import static fr.belmerix.gind.rio.dw.RunningApplication.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SystemResourceTest {

    static final String SYS = APP + "/system";

    /**
     * Namespace in braces, put before a local name to form a node type, as in SYSTEM_NS + "User".
     */
    static final String SYSTEM_NS = "{http://fr.belmerix.gind/system}";

    /**
     * Keeps the first 12 of the 32 hex digits of a random UUID with its dashes removed, so
     * unique("reg") gives "reg" followed by 12 hex digits; the prefix is kept as is, spaces
     * included.
     */
    static String unique(String prefix) {
        return prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    /**
     * Reads nameValues in pairs, name then value; an odd count makes the last name read past the
     * array end and throw. A null id leaves the "id" key out, as registration does, and the server
     * then answers with the id it chose.
     */
    static JSONObject node(String id, String type, String... nameValues) {
        JSONArray props = new JSONArray();
        for (int i = 0; i < nameValues.length; i += 2) {
            props.put(new JSONObject().put("name", nameValues[i]).put("value", nameValues[i + 1]));
        }
        JSONObject n = new JSONObject().put("type", type).put("property", props);
        return id == null ? n : n.put("id", id);
    }

    /**
     * Gives the value of the first property with this name, or null when none matches or that
     * property has no value; the node must have a "property" array or getJSONArray throws.
     */
    static String prop(JSONObject node, String name) {
        for (Object p : node.getJSONArray("property")) {
            if (name.equals(((JSONObject) p).optString("name"))) {
                return ((JSONObject) p).optString("value", null);
            }
        }
        return null;
    }

    /**
     * Collects the "id" of each element of a JSON array text, in order; an element without an id
     * throws.
     */
    static List<String> ids(String jsonArray) {
        List<String> ids = new ArrayList<String>();
        new JSONArray(jsonArray).forEach(n -> ids.add(((JSONObject) n).getString("id")));
        return ids;
    }

    static String userJson(String login, String email, boolean admin) {
        // The roles are a JSON object written as a string into the "roles" property, with the user
        // role always checked and the admin role checked only when asked.
        String roles = new JSONObject().put("admin", new JSONObject().put("checked", admin)).put("user", new JSONObject().put("checked", true)).toString();
        // The display name "Name " + login is what the tests expect the workspace name to be built
        // from.
        return node(null, SYSTEM_NS + "User", "login", login, "password", "pw-" + login, "email", email, "name", "Name " + login, "roles", roles).toString();
    }

    /** Registers a new user (password "pw-" + login) without authentication and returns the answered node. */
    static JSONObject register(String login) throws Exception {
        // The last two arguments of send are the login and password, left null here, so
        // registration goes without credentials.
        HttpResponse<String> r = send("POST", SYS + "/user/register", "application/json", userJson(login, login + "@test.example", false), null, null);
        assertEquals(200, r.statusCode(), r.body());
        return new JSONObject(r.body());
    }

    /** Sends as the given registered user. */
    static HttpResponse<String> as(String login, String method, String path, String json) throws Exception {
        return send(method, path, json == null ? null : "application/json", json, login, "pw-" + login);
    }

    static JSONObject user(String id) throws Exception {
        // The id is sent both in the path and as the userqId query parameter, as every single-user
        // request here does.
        return new JSONObject(admin("GET", SYS + "/user/users/" + id + "?userqId=" + id, null).body());
    }

    static String login(String login, String password) throws Exception {
        // The credentials go in the body as the Base64 of "login:password", not in an
        // Authorization header, so "bob" with "pw-bob" sends the Base64 of "bob:pw-bob"; the body
        // of the answer comes back as is, a user node on success or a JSON error message.
        String token = Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
        return send("POST", SYS + "/user/login", "text/plain", token, null, null).body();
    }

    @Test
    void registersAUserWhoCanThenAuthenticate() throws Exception {
        String login = unique("reg");
        JSONObject registered = register(login);
        String id = registered.getString("id");
        assertEquals(login, prop(registered, "login"));
        // Registration creates a workspace named from the user's name property plus " WorkSpace"
        // and makes it his current collaboration.
        assertEquals("Name " + login + " WorkSpace", prop(registered, "currentCollaborationName"));
        // the user authenticates with his password and finds himself; his workspace is one of his collaborations
        HttpResponse<String> self = as(login, "GET", SYS + "/user/users/" + id + "?userqId=" + id, null);
        assertEquals(200, self.statusCode());
        assertEquals(login + "@test.example", prop(new JSONObject(self.body()), "email"));
        JSONArray collaborations = new JSONArray(as(login, "GET", SYS + "/collaboration/collaborations/" + id, null).body());
        // Right after registration the workspace is the user's only collaboration.
        assertEquals(1, collaborations.length());
        assertEquals("Name " + login + " WorkSpace", prop(collaborations.getJSONObject(0), "name"));
    }

    @Test
    void logsInAndOut() throws Exception {
        String login = unique("log");
        String id = register(login).getString("id");
        JSONObject logged = new JSONObject(login(login, "pw-" + login));
        // Login answers the user's node, with the same id that registration gave.
        assertEquals(id, logged.getString("id"));
        assertEquals(login, prop(logged, "login"));
        HttpResponse<String> out = as(login, "GET", SYS + "/user/logout", null);
        assertEquals(200, out.statusCode(), out.body());
        assertEquals(id, new JSONObject(out.body()).getString("id"));
        // After logout the admin sees the user's Presence property set to Offline.
        assertEquals("Offline", prop(user(id), "Presence"));
    }

    @Test
    void listsGetsUpdatesAndDeletesUsers() throws Exception {
        String login = unique("crud");
        JSONObject u = register(login);
        String id = u.getString("id");
        // The list also holds users created by other tests, so only membership is checked.
        assertTrue(ids(admin("GET", SYS + "/user/users", null).body()).contains(id));
        JSONObject got = user(id);
        assertEquals(login, prop(got, "login"));
        // The update sends back the whole node read from the server, with only the value of its
        // name property changed.
        for (Object p : got.getJSONArray("property")) {
            if ("name".equals(((JSONObject) p).getString("name"))) {
                ((JSONObject) p).put("value", "Renamed " + login);
            }
        }
        HttpResponse<String> updated = admin("POST", SYS + "/user/users", got.toString());
        assertEquals(id, new JSONObject(updated.body()).getString("id"));
        assertEquals("Renamed " + login, prop(user(id), "name"));
        // Deleting answers the deleted node; afterwards the single get answers 204 with no body
        // and the list no longer holds the id.
        assertEquals(id, new JSONObject(admin("DELETE", SYS + "/user/users/" + id + "?qid=" + id, null).body()).getString("id"));
        assertEquals(204, admin("GET", SYS + "/user/users/" + id + "?userqId=" + id, null).statusCode());
        assertFalse(ids(admin("GET", SYS + "/user/users", null).body()).contains(id));
    }

    /** The node with the given property set, as the updates send it. */
    static JSONObject with(JSONObject node, String name, String value) {
        // Changes the value of every property with that name in place and returns the same node;
        // an absent name adds nothing.
        node.getJSONArray("property").forEach(p -> {
            if (name.equals(((JSONObject) p).getString("name"))) {
                ((JSONObject) p).put("value", value);
            }
        });
        return node;
    }

    @Test
    void letsAUserUpdateExportAndDeleteOnlyHisOwnAccountAndSeeNoPassword() throws Exception {
        String login = unique("own"), other = unique("oth");
        String id = register(login).getString("id"), otherId = register(other).getString("id");
        String roles = new JSONObject().put("admin", new JSONObject().put("checked", true)).put("user", new JSONObject().put("checked", true)).toString();
        // Three attempts by a user without the admin role: renaming another user, granting himself
        // the admin role through the roles property, and deleting another user; each one answers a
        // JSON message that names the refused action.
        String[][] refused = { { as(login, "POST", SYS + "/user/users", with(user(otherId), "name", "Renamed").toString()).body(), "update" },
                { as(login, "POST", SYS + "/user/users", with(user(id), "roles", roles).toString()).body(), "update" },
                { as(login, "DELETE", SYS + "/user/users/" + otherId + "?qid=" + otherId, null).body(), "remove" } };
        for (String[] r : refused) {
            assertEquals("Insufficient rights to " + r[1] + " this user", new JSONObject(r[0]).getString("message"));
        }
        // Exporting another user's account fails with status 500.
        assertEquals(500, as(login, "GET", SYS + "/user/export/" + otherId + "?userqId=" + otherId + "&userName=" + other, null).statusCode());
        // The refusals changed nothing: the other user keeps his registered name and this user's
        // admin role stays unchecked.
        assertEquals(List.of("Name " + other, "false"), List.of(prop(user(otherId), "name"), String.valueOf(new JSONObject(prop(user(id), "roles")).getJSONObject("admin").getBoolean("checked"))));
        // his own account he renames and exports
        assertEquals(200, as(login, "POST", SYS + "/user/users", with(user(id), "name", "Renamed " + login).toString()).statusCode());
        assertEquals("Renamed " + login, prop(user(id), "name"));
        assertEquals(200, as(login, "GET", SYS + "/user/export/" + id + "?userqId=" + id + "&userName=" + login, null).statusCode());
        // A plain user may list the users, and no listed node carries a password property.
        for (Object u : new JSONArray(as(login, "GET", SYS + "/user/users", null).body())) {
            assertNull(prop((JSONObject) u, "password"));
        }
    }

    @Test
    void tellsThatThereAreAdministrators() throws Exception {
        // Answered without any credentials, with the bare text true as the body.
        assertEquals("true", send("GET", SYS + "/user/hasAdmins", null, null, null, null).body());
    }

    @Test
    void exportsAUserAsAZip() throws Exception {
        String login = unique("exp");
        String id = register(login).getString("id");
        // A client of its own is used because the zip must be read as bytes, not as the String
        // body that send returns; it authenticates as the admin with a Basic header.
        HttpResponse<byte[]> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(RunningApplication.base() + SYS + "/user/export/" + id + "?userqId=" + id + "&userName=" + login))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, r.statusCode());
        assertEquals("attachment; filename=" + login + ".zip", r.headers().firstValue("Content-Disposition").orElse(null));
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(r.body()))) {
            ZipEntry entry = zip.getNextEntry();
            // The zip holds a single entry, a folder and an XML file both named after the user id
            // with its dashes turned into underscores.
            assertEquals("user_" + id.replace('-', '_') + "/user_" + id.replace('-', '_') + ".xml", entry.getName());
            String xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(xml.contains(id) && xml.contains(login + "@test.example"), xml);
            assertNull(zip.getNextEntry());
        }
    }

    @Test
    void addsFindsGetsAndDeletesCollaborations() throws Exception {
        String name = unique("Collab ");
        String id = unique("collab_");
        // The caller chooses the collaboration's id here, unlike user registration.
        JSONObject added = new JSONObject(admin("POST", SYS + "/collaboration/collaborations", node(id, SYSTEM_NS + "Collaboration", "name", name).toString()).body());
        assertEquals(id, added.getString("id"));
        // a second one of the same name is the first one
        JSONObject again = new JSONObject(admin("POST", SYS + "/collaboration/collaborations", node(unique("other_"), SYSTEM_NS + "Collaboration", "name", name).toString()).body());
        assertEquals(id, again.getString("id"));
        assertTrue(ids(admin("GET", SYS + "/collaboration/collaborations", null).body()).contains(id));
        // The search body is the bare name sent under the JSON content type; only the one
        // collaboration matches, since the name is unique.
        assertEquals(List.of(id), ids(send("POST", SYS + "/collaboration/findCollaborationsByName", "application/json", name, "admin", "admin").body()));
        assertEquals(name, prop(new JSONObject(admin("GET", SYS + "/collaboration/collaboration/" + id, null).body()), "name"));
        assertEquals(id, new JSONObject(admin("DELETE", SYS + "/collaboration/collaborations/" + id + "?qid=" + id, null).body()).getString("id"));
        // After deletion the get answers 204 and the search an empty array.
        assertEquals(204, admin("GET", SYS + "/collaboration/collaboration/" + id, null).statusCode());
        assertEquals("[]", send("POST", SYS + "/collaboration/findCollaborationsByName", "application/json", name, "admin", "admin").body());
    }

    @Test
    void connectsSelectsAndExportsCollaborations() throws Exception {
        String login = unique("col");
        String userId = register(login).getString("id");
        String name = unique("Team ");
        String id = unique("collab_");
        admin("POST", SYS + "/collaboration/collaborations", node(id, SYSTEM_NS + "Collaboration", "name", name).toString());
        // Connecting takes both ids in a JSON body and answers a node that has an id.
        HttpResponse<String> connect = admin("POST", SYS + "/collaboration/connectUserToCollaboration", new JSONObject().put("userId", userId).put("collaborationId", id).toString());
        assertTrue(new JSONObject(connect.body()).has("id"), connect.body());
        assertEquals(List.of(userId), ids(admin("GET", SYS + "/collaboration/users/" + id, null).body()));
        // The new collaboration's only member is the connected user, while the user's list also
        // holds his own workspace, hence contains.
        assertTrue(ids(admin("GET", SYS + "/collaboration/collaborations/" + userId, null).body()).contains(id));
        // the user selects it: it becomes his current collaboration
        assertEquals(id, new JSONObject(as(login, "GET", SYS + "/collaboration/collaboration/select/" + id, null).body()).getString("id"));
        assertEquals(name, prop(user(userId), "currentCollaborationName"));
        // the export has the collaboration and its user, without the user's properties
        String xml = new JSONObject(admin("GET", SYS + "/collaboration/collaboration/export/" + id + "?qCollaborationId=" + id, null).body()).getString("buffer");
        assertTrue(xml.contains(id) && xml.contains(name) && xml.contains(userId), xml);
        assertFalse(xml.contains(login), xml);
    }

    @Test
    void attachesSelectsListsAndDeletesKnowledgeSpaces() throws Exception {
        String login = unique("ks");
        String userId = register(login).getString("id");
        String collabName = unique("Project ");
        String collabId = unique("collab_");
        admin("POST", SYS + "/collaboration/collaborations", node(collabId, SYSTEM_NS + "Collaboration", "name", collabName).toString());
        // The user selects the collaboration before creating and attaching the space; this answer
        // is not checked.
        as(login, "GET", SYS + "/collaboration/collaboration/select/" + collabId, null);
        String ksName = unique("Space ");
        String ksId = unique("ks_");
        // The space is created through the core node endpoint, not a system one, with an id chosen
        // here.
        HttpResponse<String> created = as(login, "POST", APP + "/core/nodes", node(ksId, SYSTEM_NS + "Knowledge_Space", "name", ksName).toString());
        assertEquals(200, created.statusCode(), created.body());
        // The unique names contain a space from their prefixes, written as %20 by hand; the rest
        // of each name is letters and hex digits, which need no encoding.
        HttpResponse<String> attached = as(login, "GET", SYS + "/collaboration/attachKnowledgeSpaceToCollaboration?knowledgeSpaceId=" + ksId
                + "&knowledgeSpaceName=" + ksName.replace(" ", "%20") + "&collaborationName=" + collabName.replace(" ", "%20"), null);
        assertEquals(200, attached.statusCode(), attached.body());
        // Attaching also makes the space the user's current knowledge space.
        assertEquals(ksName, prop(user(userId), "currentKnowledgeSpaceName"));
        JSONArray spaces = new JSONArray(admin("GET", SYS + "/collaboration/knowledges/" + collabId, null).body());
        assertEquals(1, spaces.length());
        assertEquals(ksName, prop(spaces.getJSONObject(0), "name"));
        String fullKsId = spaces.getJSONObject(0).getString("id");
        // The stored id only starts with the chosen one, so the calls below use the full id read
        // back from the list.
        assertTrue(fullKsId.startsWith(ksId), fullKsId);
        assertEquals(fullKsId, new JSONObject(admin("GET", SYS + "/collaboration/knowledgeSpace/" + fullKsId, null).body()).getString("id"));
        // selecting another workspace then this pair sets both current names
        as(login, "GET", SYS + "/collaboration/collaboration/select/" + collabId, null);
        // Selecting the collaboration alone clears the current knowledge space name.
        assertNull(prop(user(userId), "currentKnowledgeSpaceName"));
        JSONObject model = new JSONObject(as(login, "GET", SYS + "/collaboration/knowledge/select/" + collabId + "/" + fullKsId, null).body());
        // Selecting the pair answers a model whose "node" array holds the collaboration and then
        // the space.
        assertEquals(List.of(collabId, fullKsId), ids(model.getJSONArray("node").toString()));
        JSONObject u = user(userId);
        assertEquals(collabName, prop(u, "currentCollaborationName"));
        assertEquals(ksName, prop(u, "currentKnowledgeSpaceName"));
        // Deleting a space answers 204, while deleting a user or a collaboration answers the
        // deleted node.
        assertEquals(204, admin("DELETE", SYS + "/collaboration/knowledgeSpace/" + fullKsId + "?qknowledgeSpaceId=" + fullKsId, null).statusCode());
        assertEquals(204, admin("GET", SYS + "/collaboration/knowledgeSpace/" + fullKsId, null).statusCode());
        assertEquals("[]", admin("GET", SYS + "/collaboration/knowledges/" + collabId, null).body());
    }

    @Test
    void answersPing() throws Exception {
        // The ping needs no credentials.
        assertTrue(new JSONObject(send("GET", SYS + "/ping", null, null, null, null).body()).getBoolean("ping"));
    }

    @Test
    void refusesALoginWithAWrongPassword() throws Exception {
        // the 401 of Basic authentication with a wrong password is in StartTest
        String login = unique("pwd");
        register(login);
        // A wrong password at this login endpoint is answered with a JSON message; its status is
        // not checked here.
        assertEquals("Login and/or password are invalid !!!", new JSONObject(login(login, "wrong")).getString("message"));
    }

    @Test
    void refusesADuplicateEmailAndASecondAdministrator() throws Exception {
        String login = unique("dup");
        register(login);
        // A second registration with a fresh login but the same email fails with 500 and a message
        // that begins with that email.
        HttpResponse<String> sameEmail = send("POST", SYS + "/user/register", "application/json", userJson(unique("dup"), login + "@test.example", false), null, null);
        assertEquals(500, sameEmail.statusCode());
        assertTrue(new JSONObject(sameEmail.body()).getString("message").startsWith("User already exist with this email '" + login + "@test.example'"));
        String other = unique("adm");
        // Asking for the admin role at registration is refused since an admin already exists, as
        // the previous test shows.
        HttpResponse<String> secondAdmin = send("POST", SYS + "/user/register", "application/json", userJson(other, other + "@test.example", true), null, null);
        assertEquals("Only the first admin can register himself with admin role", new JSONObject(secondAdmin.body()).getString("message"));
        // The refused registrant's credentials are then answered with 401.
        assertEquals(401, send("GET", SYS + "/user/users", null, null, other, "pw-" + other).statusCode());
    }

    @Test
    void answersNothingForUnknownIdsAndRefusesAnUnknownCollaboration() throws Exception {
        String unknown = unique("unknown_");
        // Unknown ids are answered 204 by single gets and an empty array by lists, but attaching
        // to an unknown collaboration name fails with 500.
        assertEquals(204, admin("GET", SYS + "/user/users/" + unknown + "?userqId=" + unknown, null).statusCode());
        assertEquals(204, admin("GET", SYS + "/collaboration/collaboration/" + unknown, null).statusCode());
        assertEquals("[]", admin("GET", SYS + "/collaboration/users/" + unknown, null).body());
        assertEquals(500, admin("GET", SYS + "/collaboration/attachKnowledgeSpaceToCollaboration?knowledgeSpaceId=x&knowledgeSpaceName=x&collaborationName=" + unknown, null).statusCode());
    }
}
