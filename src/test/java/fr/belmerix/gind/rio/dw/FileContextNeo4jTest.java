/*
 * Tests the file upload and download endpoints, the application context and the Cypher query
 * endpoint, making every call as the admin except the unauthenticated fetch of an uploaded file's
 * link. upload writes a multipart body by hand, with a random boundary, and passes the upload's
 * category as URL-encoded JSON in the data parameter. The context test registers a user and checks
 * that the active user count grows by one. The query test reads the admin user back through a
 * Cypher match and checks that a malformed query answers 500.
 */
package fr.belmerix.gind.rio.dw;

import static fr.belmerix.gind.rio.dw.RunningApplication.APP;
import static fr.belmerix.gind.rio.dw.RunningApplication.admin;
import static fr.belmerix.gind.rio.dw.RunningApplication.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class FileContextNeo4jTest {

    /**
     * The body has one file part: boundary lines delimited by CRLF, a Content-Disposition carrying
     * the given file name, an octet-stream type and the content, closed by the boundary followed
     * by "--". The boundary is "b" plus a random UUID, so it does not occur in the short test
     * contents.
     */
    static HttpResponse<String> upload(String fileName, String content, String data) throws Exception {
        String boundary = "b" + UUID.randomUUID();
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
        return send("POST", APP + "/file/upload?data=" + URLEncoder.encode(data, StandardCharsets.UTF_8), "multipart/form-data; boundary=" + boundary, body, "admin", "admin");
    }

    @Test
    void uploadsAUserPictureAndDownloadsIt() throws Exception {
        String name = "note_" + UUID.randomUUID() + ".txt";
        HttpResponse<String> up = upload(name, "some text", "{\"category\":\"user\"}");
        assertEquals(200, up.statusCode(), up.body());
        // The upload answers the resource URL, which ends in /pictures/ followed by the file name.
        assertTrue(up.body().endsWith("/pictures/" + name), up.body());
        HttpResponse<String> down = admin("GET", APP + "/file/download?resourceUrl=" + URLEncoder.encode(up.body(), StandardCharsets.UTF_8), null);
        assertEquals("some text", down.body());
        // The returned URL is fetched with no credentials at all and still answers 200 with the
        // content.
        HttpResponse<String> link = send("GET", up.body(), null, null, null, null);
        assertEquals(200, link.statusCode(), link.body());
        assertEquals("some text", link.body());
    }

    @Test
    void refusesAFileOfAnotherKindAndANameOutsideTheFolder() throws Exception {
        // A .sh file and a name climbing out of the folder through ../ are both refused with 500.
        assertEquals(500, upload("run.sh", "echo", "{\"category\":\"user\"}").statusCode());
        assertEquals(500, upload("../../escape.txt", "x", "{\"category\":\"user\"}").statusCode());
    }

    @Test
    void theApplicationContextCountsTheActiveUsersAndHoldsTheSystemMetaModel() throws Exception {
        JSONObject context = new JSONObject(admin("GET", APP + "/context/applicationContext", null).body());
        // Read before the registration so the count can be compared after it.
        int users = context.getInt("usersNumber");
        assertTrue(users >= 1);
        // The system meta-model in the context includes the system User type.
        assertTrue(context.getJSONObject("system").toString().contains("{http://fr.belmerix.gind/system}User"));
        String email = "ctx_" + UUID.randomUUID() + "@example.org";
        // A full User node: email and login share one address, and roles is a JSON string kept as
        // a property value.
        JSONObject user = new JSONObject().put("id", "user_" + UUID.randomUUID()).put("type", "{http://fr.belmerix.gind/system}User")
                .put("property", new JSONArray().put(new JSONObject().put("name", "email").put("value", email))
                        .put(new JSONObject().put("name", "login").put("value", email))
                        .put(new JSONObject().put("name", "name").put("value", "Ctx"))
                        .put(new JSONObject().put("name", "password").put("value", "pw"))
                        .put(new JSONObject().put("name", "roles").put("value", "{\"admin\":{\"checked\":false},\"user\":{\"checked\":true}}")));
        assertEquals(200, admin("POST", APP + "/system/user/register", user.toString()).statusCode());
        context = new JSONObject(admin("GET", APP + "/context/applicationContext", null).body());
        // One registration raises usersNumber by exactly one.
        assertEquals(users + 1, context.getInt("usersNumber"));
    }

    @Test
    void runsACypherQueryOnTheGraph() throws Exception {
        // The label is in backticks because it holds braces, a colon and slashes; the match is on
        // the modelNodeId property of the admin user.
        String query = "match (u:`{http://fr.belmerix.gind/system}User` { modelNodeId: 'user_id_admin_1' }) return u";
        JSONObject answer = new JSONObject(admin("GET", APP + "/neo4j/query?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8), null).body());
        // The query result comes back as a generic model whose node ids are the matched
        // modelNodeId values.
        JSONArray nodes = answer.getJSONObject("genericModel").getJSONArray("node");
        assertEquals(1, nodes.length());
        assertEquals("user_id_admin_1", nodes.getJSONObject(0).getString("id"));
        // A query with an unclosed parenthesis answers 500.
        assertEquals(500, admin("GET", APP + "/neo4j/query?query=" + URLEncoder.encode("match (u return u", StandardCharsets.UTF_8), null).statusCode());
    }
}
