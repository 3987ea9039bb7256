/*
 * Smoke-tests the running application: ping, the admin healthcheck, the OpenAPI document, basic
 * authentication, and how cross-origin requests carrying credentials are answered.
 */
package fr.belmerix.gind.rio.dw;

import static fr.belmerix.gind.rio.dw.RunningApplication.APP;
import static fr.belmerix.gind.rio.dw.RunningApplication.admin;
import static fr.belmerix.gind.rio.dw.RunningApplication.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void answersPingHealthAndOpenApi() throws Exception {
        // Ping needs no credentials.
        assertEquals("pong", new JSONObject(send("GET", APP + "/default/ping", null, null, null, null).body()).getString("message"));
        HttpResponse<String> health = send("GET", "/admin/healthcheck", null, null, null, null);
        assertEquals(200, health.statusCode());
        assertTrue(new JSONObject(health.body()).getJSONObject("dummy").getBoolean("healthy"));
        JSONObject openApi = new JSONObject(send("GET", "/openapi.json", null, null, null, null).body());
        // The OpenAPI paths keep the {app} template segment rather than a concrete application
        // name.
        assertTrue(openApi.getJSONObject("paths").has("/{app}/generic-application/system/ping"));
    }

    @Test
    void refusesAWrongPassword() throws Exception {
        // The same request fails with a wrong admin password and succeeds with the real one.
        assertEquals(401, send("GET", APP + "/system/user/users", null, null, "admin", "wrong").statusCode());
        assertEquals(200, admin("GET", APP + "/system/user/users", null).statusCode());
    }

    @Test
    void letsNoOtherSiteReadAnAuthenticatedAnswer() throws Exception {
        // A request from a foreign Origin with valid admin basic credentials.
        HttpResponse<String> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(RunningApplication.base() + APP + "/system/user/users"))
                .header("Origin", "http://elsewhere.example").header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)))
                .build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, r.statusCode());
        // The missing Access-Control-Allow-Credentials header keeps a browser page on another
        // origin from reading the authenticated answer.
        assertTrue(r.headers().firstValue("Access-Control-Allow-Credentials").isEmpty(), r.headers().toString());
    }
}
