package fr.belmerix.gind.rio.dw;

import static fr.belmerix.gind.rio.dw.RunningApplication.APP;
import static fr.belmerix.gind.rio.dw.RunningApplication.admin;
import static fr.belmerix.gind.rio.dw.RunningApplication.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void answersPingHealthAndOpenApi() throws Exception {
        assertEquals("pong", new JSONObject(send("GET", APP + "/default/ping", null, null, null, null).body()).getString("message"));
        HttpResponse<String> health = send("GET", "/admin/healthcheck", null, null, null, null);
        assertEquals(200, health.statusCode());
        assertTrue(new JSONObject(health.body()).getJSONObject("dummy").getBoolean("healthy"));
        JSONObject openApi = new JSONObject(send("GET", "/openapi.json", null, null, null, null).body());
        assertTrue(openApi.getJSONObject("paths").has("/{app}/generic-application/system/ping"));
    }

    @Test
    void refusesAWrongPassword() throws Exception {
        assertEquals(401, send("GET", APP + "/system/user/users", null, null, "admin", "wrong").statusCode());
        assertEquals(200, admin("GET", APP + "/system/user/users", null).statusCode());
    }
}
