/*
 * Exercises the person-avatar and site endpoints over HTTP and inspects the GLB files they return
 * or store. jsonChunk pulls the glTF JSON out of a GLB, so the tests can check node names,
 * accessor bounds, materials and extras. open and storedGltf fetch stored files without
 * credentials, and gltf posts a site request as the administrator. The avatar test generates one
 * person twice, with Blender and then with the Java builder, and reads back the stored file each
 * time. The site tests cover object and surface generation, a site analysis against a prepared
 * building list, and the refusals.
 */
package fr.belmerix.gind.rio.dw;

import static fr.belmerix.gind.rio.dw.RunningApplication.APP;
import static fr.belmerix.gind.rio.dw.RunningApplication.admin;
import static fr.belmerix.gind.rio.dw.RunningApplication.send;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.as;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.register;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Person and site 3D models. Sites are built by Blender (BLENDER_HOME, set by the build); their
 * orthophoto tiles and OpenStreetMap buildings come from the web stand-ins that the program starts.
 */
class SitesAndPersonsTest {

    /**
     * PERSON is the avatar generation endpoint; SITE is the base of the site endpoints and is
     * completed by /generate or /analyze.
     */
    static final String PERSON = APP + "/person-3d-model/generate", SITE = APP + "/site-3d-model";

    /**
     * Turns alternating names and values into a property array; for example, ("height", "180",
     * "weight", "120") gives two name/value objects. An odd count fails with an index error on the
     * missing last value.
     */
    static JSONObject props(String... nameValues) {
        JSONArray a = new JSONArray();
        for (int i = 0; i < nameValues.length; i += 2) {
            a.put(new JSONObject().put("name", nameValues[i]).put("value", nameValues[i + 1]));
        }
        return new JSONObject().put("property", a);
    }

    /** The JSON chunk of a GLB. */
    static JSONObject jsonChunk(byte[] glb) {
        // A GLB starts with the ASCII magic "glTF", followed by the version and the total length.
        // The first chunk's length is the little-endian int at byte 12, and its JSON data starts
        // at byte 20, after that length and the chunk type.
        assertEquals("glTF", new String(glb, 0, 4, StandardCharsets.US_ASCII));
        int jsonLength = ByteBuffer.wrap(glb).order(ByteOrder.LITTLE_ENDIAN).getInt(12);
        // trim drops the spaces that pad the JSON chunk to a 4-byte boundary; for example, a
        // length of 1000 reads bytes 20 to 1019.
        return new JSONObject(new String(glb, 20, jsonLength, StandardCharsets.UTF_8).trim());
    }

    /** Opens a link of the application with no credentials, as a browser does. */
    static HttpResponse<byte[]> open(String url) throws Exception {
        // No Authorization header is set, so the request gets through only where the application
        // serves the url without login.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(RunningApplication.base() + url)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    /** The JSON chunk of the GLB stored at a url. */
    static JSONObject storedGltf(String url) throws Exception {
        return jsonChunk(open(url).body());
    }

    @Test
    void generatesAPersonAvatarWithBlenderOrTheJavaBuilder() throws Exception {
        String login = unique("p3d");
        register(login);
        String personId = unique("person_"), space = unique("space_"), role = unique("Nurse");
        // The height and weight are strings in the person's properties. The role name is unique,
        // so the role-style path checked later belongs to this test alone.
        JSONObject request = new JSONObject().put("person", props("height", "180", "weight", "120").put("id", personId))
                .put("roles", new JSONArray().put(props("name", role))).put("collaborationName", "").put("knowledgeSpaceName", space);
        HttpResponse<String> r = as(login, "POST", PERSON, request.toString());
        assertEquals(200, r.statusCode(), r.body());
        JSONObject answer = new JSONObject(r.body());
        // The file goes under the knowledge space's resources folder, in the person's node folder,
        // with a fixed file name.
        String url = "/generic-application/webjars/resourcesFolder/" + space + "/resources/node/" + personId + "/default_avatar_person.glb";
        // With no option set, the answer names Blender as generator, reports the file as stored,
        // and has aiStyled false.
        assertEquals(List.of(url, "blender", true, false), List.of(answer.getString("url"), answer.getString("generator"), answer.getBoolean("stored"), answer.getBoolean("aiStyled")));
        // the stored model is served at its url: Blender's GLB of the named parts, 1.8 m high, turned, with the
        // person and roles in its extras
        JSONObject blender = storedGltf(url);
        List<Object> parts = names(blender);
        assertTrue(parts.containsAll(List.of("head", "hair", "torso_upper_uniform", "pelvis", "left_hand", "right_upper_arm", "left_lower_leg", "right_boot")), parts.toString());
        // Follows the glTF indices from the hair node to its mesh, then to the POSITION accessor
        // of its first primitive, whose max[1] is the highest Y of the hair.
        JSONObject hair = blender.getJSONArray("accessors").getJSONObject(blender.getJSONArray("meshes").getJSONObject(blender.getJSONArray("nodes")
                .getJSONObject(parts.indexOf("hair")).getInt("mesh")).getJSONArray("primitives").getJSONObject(0).getJSONObject("attributes").getInt("POSITION"));
        // The expected top is 1.8 × 0.945 + 0.07, that is 1.701 + 0.07 = 1.771 m, which the 180
        // height must produce.
        assertEquals(1.8 * 0.945 + 0.07, hair.getJSONArray("max").getDouble(1), 1e-3);
        // The root node carries a rotation, which is the turn mentioned above.
        assertTrue(blender.getJSONArray("nodes").getJSONObject(parts.indexOf("generated_person_avatar_root")).has("rotation"));
        JSONObject extras = blender.getJSONObject("extras");
        // the uniform in the plan's colour, as a linear glTF factor
        JSONObject uniform = blender.getJSONArray("materials").toList().stream().map(m -> new JSONObject((java.util.Map<?, ?>) m))
                .filter(m -> m.getString("name").equals("uniform")).findFirst().orElseThrow();
        // uniformColor is a "#rrggbb" string, so characters 1 and 2 are the red byte in hex. It is
        // scaled to 0..1 and then converted from sRGB to linear; for example, 128 gives 0.502, and
        // ((0.502 + 0.055) / 1.055)^2.4 ≈ 0.216.
        double red = Integer.parseInt(extras.getJSONObject("avatarStylePlan").getString("uniformColor").substring(1, 3), 16) / 255.0;
        assertEquals(Math.pow((red + 0.055) / 1.055, 2.4), uniform.getJSONObject("pbrMetallicRoughness").getJSONArray("baseColorFactor").getDouble(0), 1e-3);
        assertEquals(personId, extras.getJSONObject("person").getString("id"));
        assertEquals(role, extras.getJSONArray("roles").getJSONObject(0).getJSONArray("property").getJSONObject(0).getString("value"));
        // asked without Blender, the Java builder makes it, and points at the textures by their urls
        r = as(login, "POST", PERSON, request.put("disableBlenderAvatar", true).toString());
        assertEquals("java", new JSONObject(r.body()).getString("generator"), r.body());
        JSONObject gltf = storedGltf(url);
        assertEquals(personId, gltf.getJSONObject("extras").getJSONObject("person").getString("id"));
        JSONObject plan = gltf.getJSONObject("extras").getJSONObject("avatarStylePlan");
        // The plan turns the 180 height into 1.8 m, classes the 120 weight as a strong silhouette,
        // and keeps the weight as given.
        assertEquals(1.8, plan.getDouble("heightMeters"), 1e-6);
        assertEquals("strong", plan.getJSONObject("silhouette").getString("type"));
        assertEquals(120.0, plan.getJSONObject("silhouette").getDouble("approximative_weight"), 1e-6);
        assertEquals(List.of(role), plan.getJSONArray("roleNames").toList());
        // the role's costume textures, invented by the AI for the user (no knowledge space: shared)
        assertEquals("/generic-application/webjars/resourcesFolder/share/resources/role-styles/" + role.toLowerCase() + "/torso_texture.png",
                gltf.getJSONArray("images").getJSONObject(0).getString("uri"));
        // and the shared link opens
        HttpResponse<byte[]> texture = open(gltf.getJSONArray("images").getJSONObject(0).getString("uri"));
        // ImageIO returns null for bytes it cannot decode, so a non-null result shows that a real
        // picture came back from the link, which was opened without credentials.
        assertEquals(200, texture.statusCode());
        assertTrue(ImageIO.read(new java.io.ByteArrayInputStream(texture.body())) != null);
        assertTrue(names(gltf).contains("head"));
    }

    @Test
    void refusesAPersonRequestWithoutPersonOrForAnotherCollaboration() throws Exception {
        // An empty body fails where the person object is read, and the JSON library's own message
        // reaches the caller.
        HttpResponse<String> r = admin("POST", PERSON, "{}");
        assertEquals(500, r.statusCode());
        assertEquals("JSONObject[\"person\"] not found.", new JSONObject(r.body()).getString("message"));
        // a user may store no avatar in the folder of a collaboration that is not his own
        String[] mine = OnlyGetAndHumanTaskTest.ownSpace("p3d"), other = OnlyGetAndHumanTaskTest.ownSpace("p3d");
        String personId = unique("person_");
        // The first user asks for the second user's collaboration and space, with Blender turned
        // off for this call.
        r = as(mine[0], "POST", PERSON, new JSONObject().put("person", new JSONObject().put("id", personId)).put("collaborationName", other[1])
                .put("knowledgeSpaceName", other[2]).put("disableBlenderAvatar", true).toString());
        assertEquals(500, r.statusCode());
        assertEquals("Insufficient rights on collaboration '" + other[1] + "'", new JSONObject(r.body()).getString("message"));
        // The node folder would sit under the collaboration name and the lowercased space name;
        // the check shows that the refusal leaves no folder there for this person.
        assertTrue(Files.notExists(java.nio.file.Path.of("target/resourcesFolder", other[1], other[2].toLowerCase(), "resources/node", personId)));
    }

    /** A site of 3 points near (45, 5): about 79 m east-west and 111 m north-south. */
    static final JSONArray SITE_POINTS = new JSONArray().put(new JSONObject().put("lat", 45.0).put("lng", 5.0))
            .put(new JSONObject().put("lat", 45.0).put("lng", 5.001)).put(new JSONObject().put("lat", 45.001).put("lng", 5.0));

    /** The JSON chunk of a GLB made by the site generator. */
    static JSONObject gltf(JSONObject request) throws Exception {
        // Authenticates as the administrator with a fixed Basic header and keeps the body as
        // bytes, since a success is a binary GLB; the bytes are decoded as text only for the
        // failure message.
        HttpResponse<byte[]> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(RunningApplication.base() + SITE + "/generate"))
                .header("Content-Type", "application/json").header("Authorization", "Basic YWRtaW46YWRtaW4=")
                .POST(HttpRequest.BodyPublishers.ofString(request.toString())).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, r.statusCode(), new String(r.body(), StandardCharsets.UTF_8));
        return jsonChunk(r.body());
    }

    static List<Object> names(JSONObject gltf) {
        List<Object> names = new ArrayList<>();
        // opt gives null for a node without a name, so the list keeps one entry per node and its
        // indices match the node indices that the avatar test looks up.
        gltf.getJSONArray("nodes").forEach(n -> names.add(((JSONObject) n).opt("name")));
        return names;
    }

    @Test
    void generatesAnObjectFromItsLayoutAndATexturedSurfaceWithBlender() throws Exception {
        // Each part gives a shape, a size and a position as three numbers, and the part names come
        // back as node names in the GLB.
        JSONArray parts = new JSONArray()
                .put(new JSONObject().put("name", "seat").put("shape", "box").put("size", new JSONArray("[2, 0.5, 0.1]")).put("position", new JSONArray("[0, 0, 0.45]")))
                .put(new JSONObject().put("name", "leg").put("shape", "cylinder").put("size", new JSONArray("[0.1, 0.1, 0.4]")).put("position", new JSONArray("[0.9, 0, 0.2]")));
        JSONObject object = new JSONObject().put("kind", "OBJECT").put("name", "bench").put("points", SITE_POINTS).put("layout", new JSONObject().put("parts", parts));
        assertTrue(names(gltf(object)).containsAll(List.of("seat", "leg")));
        // A 4×4 image, left at its default black pixels, is encoded as PNG and sent as a base64
        // data URL to serve as the custom texture.
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        JSONObject surface = new JSONObject().put("kind", "SURFACE").put("name", "lawn").put("points", SITE_POINTS).put("surfaceSource", "CUSTOM_TEXTURE")
                .put("customTexture", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()));
        JSONObject lawn = gltf(surface);
        // A surface gives a single node named after it and exactly one image, its custom texture.
        assertEquals(List.of("lawn"), names(lawn));
        assertEquals(1, lawn.getJSONArray("images").length());
    }

    @Test
    void analyzesASiteWithItsOrthophotoAndTheBuildingsOfOpenStreetMap() throws Exception {
        String name = unique("Town hall ");
        JSONArray outline = new JSONArray();
        // The outline is a small closed square inside the site, with its last point repeating the
        // first. Its points use lat/lon keys, while site points use lat/lng.
        for (double[] p : new double[][] { { 45.0002, 5.0002 }, { 45.0002, 5.0004 }, { 45.0004, 5.0004 }, { 45.0004, 5.0002 }, { 45.0002, 5.0002 } }) {
            outline.put(new JSONObject().put("lat", p[0]).put("lon", p[1]));
        }
        JSONObject building = new JSONObject().put("type", "way").put("id", 1).put("tags", new JSONObject().put("building", "yes").put("name", name)).put("geometry", outline);
        // The file is written before the analysis so that the buildings the analysis returns
        // include this one, found by its unique name.
        Files.writeString(RunningApplication.OVERPASS_DATA, new JSONObject().put("elements", new JSONArray().put(building)).toString());
        HttpResponse<String> r = admin("POST", SITE + "/analyze", new JSONObject().put("name", "site").put("points", SITE_POINTS).toString());
        assertEquals(200, r.statusCode(), r.body());
        JSONObject analysis = new JSONObject(r.body());
        // 0.001° of longitude at latitude 45 is about 111.32 km × cos 45° × 0.001 ≈ 78.7 m, which
        // is what widthMeters must give within 0.1.
        assertEquals(78.7, analysis.getDouble("widthMeters"), 0.1);
        assertEquals(110.5, analysis.getDouble("heightMeters"), 0.1);
        assertTrue(analysis.getString("orthophoto").startsWith("data:image/jpeg;base64,"));
        assertTrue(analysis.getJSONObject("plan").getJSONArray("buildings").toString().contains(name), r.body());
    }

    @Test
    void refusesWrongSiteRequests() throws Exception {
        // an unknown engine; a custom-textured surface without its texture
        assertEquals(400, admin("POST", SITE + "/generate", "{\"kind\":\"OBJECT\",\"engine\":\"povray\"}").statusCode());
        assertEquals(400, admin("POST", SITE + "/generate", "{\"kind\":\"SURFACE\",\"surfaceSource\":\"CUSTOM_TEXTURE\"}").statusCode());
        // the analysis of a site needs its orthophoto, which needs 3 points
        assertEquals(503, admin("POST", SITE + "/analyze", "{\"points\":[{\"lat\":45,\"lng\":5},{\"lat\":45.001,\"lng\":5}]}").statusCode());
        // A body that is not JSON gets 500, while the well-formed requests above with wrong fields
        // got 400; a call without credentials gets 401.
        assertEquals(500, admin("POST", SITE + "/generate", "not json").statusCode());
        assertEquals(401, send("POST", SITE + "/generate", "application/json", "{}", null, null).statusCode());
    }
}
