/*
 * Posts a drawn floor plan with its geographic footprint to the indoor pedestrian network
 * generator and checks the levels, nodes and edges of the network it returns, and that a building
 * without footprint is refused.
 */
package fr.belmerix.gind.rio.dw.resources;

import static fr.belmerix.gind.rio.dw.RunningApplication.APP;
import static fr.belmerix.gind.rio.dw.RunningApplication.admin;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.http.HttpResponse;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class IndoorPedestrianNetworkResourceTest {

    /** A 20 m by 10 m building: outer walls with a door, and a wall between two rooms with an opening. */
    static String floorPlanRequest() throws Exception {
        // At 20 pixels per metre the 400 × 200 px image is 20 m by 10 m, with black walls 6 px,
        // 0.3 m, thick on white. The east wall leaves a gap from y 80 to 120, a 2 m door; the
        // middle wall at x 197 to 203 leaves y 70 to 130 open, a 3 m opening.
        BufferedImage plan = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = plan.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 400, 200);
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, 400, 6);
        g.fillRect(0, 194, 400, 6);
        g.fillRect(0, 0, 6, 200);
        g.fillRect(394, 0, 6, 80);
        g.fillRect(394, 120, 6, 80);
        g.fillRect(197, 0, 6, 70);
        g.fillRect(197, 130, 6, 70);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(plan, "png", png);
        // Ten metres of latitude at about 110540 m per degree, and twenty metres of longitude at
        // 111320 m per degree times the cosine of the latitude, so the footprint is 20 m east-west
        // by 10 m north-south.
        double lat = 48.85, lng = 2.35, dLat = 10 / 110540d, dLng = 20 / (111320 * Math.cos(Math.toRadians(lat)));
        // The corners go round from the base point: east, then north-east, then north.
        JSONArray points = new JSONArray().put(new JSONObject().put("lat", lat).put("lng", lng))
                .put(new JSONObject().put("lat", lat).put("lng", lng + dLng))
                .put(new JSONObject().put("lat", lat + dLat).put("lng", lng + dLng))
                .put(new JSONObject().put("lat", lat + dLat).put("lng", lng));
        // One plan, named Ground, at altitude 0, its image sent as a base64 PNG data URL.
        return new JSONObject().put("id", "Bât. A").put("points", points)
                .put("plans", new JSONArray().put(new JSONObject().put("name", "Ground").put("altitude", 0)
                        .put("image", "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()))))
                .toString();
    }

    @Test
    void generatesTheNetworkOfAFloorPlan() throws Exception {
        HttpResponse<String> answer = admin("POST", APP + "/indoor-pedestrian-network/generate", floorPlanRequest());
        assertEquals(200, answer.statusCode(), answer.body());
        JSONObject network = new JSONObject(answer.body());
        assertEquals(1, network.getJSONArray("levels").length());
        assertEquals("Ground", network.getJSONArray("levels").getJSONObject(0).getString("name"));
        // one corridor from the west room to the east room, through the opening of the middle wall
        JSONArray edges = network.getJSONArray("edges");
        assertEquals(1, edges.length());
        JSONObject edge = edges.getJSONObject(0);
        // Only the prefix of the edge id is fixed.
        assertTrue(edge.getString("id").startsWith("indoor_B_t_A_L0_"));
        // The corridor joins the two rooms through the opening, so it is shorter than the
        // building's 20 m width but longer than 15 m.
        assertTrue(edge.getDouble("len") > 15 && edge.getDouble("len") < 20);
        JSONArray nodes = network.getJSONArray("nodes");
        assertEquals(2, nodes.length());
        // Longitude of the middle wall, 10 m east of the west edge; one node must lie on each side
        // of it.
        double middle = 2.35 + 10 / (111320 * Math.cos(Math.toRadians(48.85)));
        assertTrue(Math.min(nodes.getJSONObject(0).getDouble("lng"), nodes.getJSONObject(1).getDouble("lng")) < middle);
        assertTrue(Math.max(nodes.getJSONObject(0).getDouble("lng"), nodes.getJSONObject(1).getDouble("lng")) > middle);
    }

    @Test
    void refusesABuildingWithoutFootprint() throws Exception {
        // An empty points array is refused with 422 and a message naming the missing footprint.
        HttpResponse<String> answer = admin("POST", APP + "/indoor-pedestrian-network/generate", "{\"points\":[]}");
        assertEquals(422, answer.statusCode());
        assertTrue(answer.body().contains("no footprint"));
    }
}
