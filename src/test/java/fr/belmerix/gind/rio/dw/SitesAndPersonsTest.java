package fr.belmerix.gind.rio.dw;

import static fr.belmerix.gind.rio.dw.RunningApplication.APP;
import static fr.belmerix.gind.rio.dw.RunningApplication.admin;
import static fr.belmerix.gind.rio.dw.RunningApplication.send;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.as;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.register;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Person and site 3D models. Blender is not installed here, so persons are built by the Java
 * fallback and sites answer 503. Only requests of fewer than 3 points are sent to the site
 * generator: with 3 or more it downloads orthophoto tiles and OpenStreetMap buildings from the
 * internet.
 */
class SitesAndPersonsTest {

    static final String PERSON = APP + "/person-3d-model/generate", SITE = APP + "/site-3d-model";

    static JSONObject props(String... nameValues) {
        JSONArray a = new JSONArray();
        for (int i = 0; i < nameValues.length; i += 2) {
            a.put(new JSONObject().put("name", nameValues[i]).put("value", nameValues[i + 1]));
        }
        return new JSONObject().put("property", a);
    }

    @Test
    void generatesAPersonAvatarWithTheJavaBuilder() throws Exception {
        String login = unique("p3d");
        register(login);
        String personId = unique("person_"), space = unique("space_"), role = unique("Nurse");
        JSONObject request = new JSONObject().put("person", props("height", "180", "weight", "120").put("id", personId))
                .put("roles", new JSONArray().put(props("name", role))).put("collaborationName", "").put("knowledgeSpaceName", space);
        HttpResponse<String> r = as(login, "POST", PERSON, request.toString());
        assertEquals(200, r.statusCode(), r.body());
        JSONObject answer = new JSONObject(r.body());
        String url = "/generic-application/webjars/resourcesFolder/" + space + "/resources/node/" + personId + "/default_avatar_person.glb";
        assertEquals(List.of(url, "java", true, false), List.of(answer.getString("url"), answer.getString("generator"), answer.getBoolean("stored"), answer.getBoolean("aiStyled")));
        // the stored model is served at its url: a GLB whose JSON chunk describes the person
        byte[] glb = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(RunningApplication.base() + url)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        assertEquals("glTF", new String(glb, 0, 4, StandardCharsets.US_ASCII));
        int jsonLength = ByteBuffer.wrap(glb).order(ByteOrder.LITTLE_ENDIAN).getInt(12);
        JSONObject gltf = new JSONObject(new String(glb, 20, jsonLength, StandardCharsets.UTF_8).trim());
        assertEquals(personId, gltf.getJSONObject("extras").getJSONObject("person").getString("id"));
        JSONObject plan = gltf.getJSONObject("extras").getJSONObject("avatarStylePlan");
        assertEquals(1.8, plan.getDouble("heightMeters"), 1e-6);
        assertEquals("strong", plan.getJSONObject("silhouette").getString("type"));
        assertEquals(120.0, plan.getJSONObject("silhouette").getDouble("approximative_weight"), 1e-6);
        assertEquals(List.of(role), plan.getJSONArray("roleNames").toList());
        // the role's costume textures, invented by the AI for the user (no knowledge space: shared)
        assertEquals("/generic-application/webjars/resourcesFolder/share/resources/role-styles/" + role.toLowerCase() + "/torso_texture.png",
                gltf.getJSONArray("images").getJSONObject(0).getString("uri"));
        assertTrue(gltf.getJSONArray("nodes").toList().toString().contains("name=head"));
    }

    @Test
    void refusesAPersonRequestWithoutPerson() throws Exception {
        HttpResponse<String> r = admin("POST", PERSON, "{}");
        assertEquals(500, r.statusCode());
        assertEquals("JSONObject[\"person\"] not found.", new JSONObject(r.body()).getString("message"));
    }

    @Test
    void answersTheSiteGenerationPathsThatNeedNoOrthophoto() throws Exception {
        // an unknown engine; a custom-textured surface without its texture
        assertEquals(400, admin("POST", SITE + "/generate", "{\"kind\":\"OBJECT\",\"engine\":\"povray\"}").statusCode());
        assertEquals(400, admin("POST", SITE + "/generate", "{\"kind\":\"SURFACE\",\"surfaceSource\":\"CUSTOM_TEXTURE\"}").statusCode());
        // Blender is needed by a site, a surface with its texture and an object planned by the AI
        String texture = "data:image/png;base64,iVBORw0KGgo=";
        for (String request : List.of("{\"kind\":\"SITE\",\"points\":[{\"lat\":45,\"lng\":5}]}",
                "{\"kind\":\"SURFACE\",\"surfaceSource\":\"CUSTOM_TEXTURE\",\"customTexture\":\"" + texture + "\"}",
                "{\"kind\":\"OBJECT\",\"name\":\"bench\",\"description\":\"a wooden bench\"}")) {
            assertEquals(503, admin("POST", SITE + "/generate", request).statusCode(), request);
        }
        // the analysis of a site needs its orthophoto, which needs 3 points
        assertEquals(503, admin("POST", SITE + "/analyze", "{\"points\":[{\"lat\":45,\"lng\":5},{\"lat\":45.001,\"lng\":5}]}").statusCode());
        assertEquals(500, admin("POST", SITE + "/generate", "not json").statusCode());
        assertEquals(401, send("POST", SITE + "/generate", "application/json", "{}", null, null).statusCode());
    }
}
