/*
 * Tests the trajectory extrapolation service end to end: a tweet with coordinates, sent through
 * the sensor manager, moves the person who carries the sensor, and the service pushes that
 * person's speed, heading and approaches to danger zones on a websocket topic of the collaboration
 * and knowledge space. carriedSensor builds that graph and opens the subscription, so each test
 * calls it first and the after-each step closes the socket it opened. next reads the pushed
 * events, while state and post read and drive the service's REST switch. Fixes are spaced by more
 * than a second because speed comes from the dates of successive positions.
 */
package fr.belmerix.gind.rio.dw;

import static fr.belmerix.gind.rio.dw.ChatResourceTest.COLLAB;
import static fr.belmerix.gind.rio.dw.ChatResourceTest.core;
import static fr.belmerix.gind.rio.dw.RunningApplication.APP;
import static fr.belmerix.gind.rio.dw.SensorManagerResourceTest.create;
import static fr.belmerix.gind.rio.dw.SensorManagerResourceTest.p;
import static fr.belmerix.gind.rio.dw.SensorManagerResourceTest.sensorNode;
import static fr.belmerix.gind.rio.dw.SensorManagerResourceTest.spaceUser;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.as;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.node;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.generic.application.websocket.pubsub.TopicManager;
import fr.belmerix.gind.rio.dw.resources.extrapolation.TrajectoryExtrapolationService;

import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TrajectoryExtrapolationResourceTest {

    static final String EXTRAPOLATION = APP + "/extrapolation";

    /** {login, collaboration, space, userId, person, danger zone}: a person carries a spatial Twitter sensor and is susceptible to a 100 m circle at 48.52, 2.25. */
    String[] user;

    /**
     * Filled by the websocket listener with one whole text message per element.
     */
    final BlockingQueue<String> pushed = new LinkedBlockingQueue<String>();

    WebSocket ws;

    void carriedSensor() throws Exception {
        // The sensor's four keys, as a list holding one list of name/value pairs.
        String keys = new JSONArray().put(new JSONArray().put(p("consumer key", "k")).put(p("consumer secret", "s")).put(p("token", "t")).put(p("token secret", "ts"))).toString();
        String[] u = spaceUser("Twitter API", keys);
        String sensor = unique("gps_"), person = unique("carl_"), zone = unique("flood_");
        // The sensor is first registered with the sensor manager, then written as a SPATIAL sensor
        // node of the space.
        create(u, sensorNode(sensor, "Social", "Twitter"), false);
        core(u, "/nodes", node(sensor, "{http://fr.belmerix.gind/sensors}Sensor", "type", "SPATIAL"));
        core(u, "/nodes", node(person, COLLAB + "Person", "name", "Carl"));
        // The zone is a circle of radius 100, metres as the distance check below shows, around
        // 48.52, 2.25, set as the geolocation of an Actuality node.
        JSONObject circle = new JSONObject().put("center", new JSONObject().put("latitude", 48.52).put("longitude", 2.25))
                .put("circleDefinition", new JSONObject().put("radius", 100));
        core(u, "/nodes", node(zone, COLLAB + "Actuality", "name", "Flood").put("geolocation", new JSONObject().put("itemView", new JSONArray().put(new JSONObject().put("circle", circle)))));
        // Sensor fixed onto the person, person susceptible to the zone: the path from a sensor
        // event to the resource and zones that the extrapolation reports.
        core(u, "/edges", link(COLLAB + "Fixed_Onto", sensor, person));
        core(u, "/edges", link(COLLAB + "Is_Susceptible_To", person, zone));
        user = new String[] { u[0], u[1], u[2], u[3], person, zone };
        // Subscribes to the topic the service publishes on for this collaboration and space.
        String topic = TrajectoryExtrapolationService.topic(u[1], u[2]);
        ws = WebsocketTest.open("/ws/pubsub/" + topic, pushed);
        // Waits up to 50 tries of 100 ms, five seconds in all, for the server to register the
        // subscription, so the first extrapolation is not published before anyone listens.
        for (int i = 0; i < 50 && TopicManager.getInstance().findTopic(topic) == null; i++) {
            Thread.sleep(100);
        }
    }

    @AfterEach
    void close() {
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }

    static JSONObject link(String type, String source, String target) {
        // An edge is a node with a unique id and no properties, plus source and target objects
        // that hold only ids.
        return node(unique("e_"), type).put("source", new JSONObject().put("id", source)).put("target", new JSONObject().put("id", target));
    }

    /** Sends a tweet located at the position through the program's sensor manager: the sensor event reaches the CEP observers. */
    void fix(double latitude, double longitude) throws Exception {
        // The coordinates are strings, latitude first, under coordinates.coordinates; the tweet's
        // user is named Carl like the person.
        JSONObject tweet = new JSONObject().put("text", "here").put("user", new JSONObject().put("idStr", "u1").put("name", "Carl"))
                .put("coordinates", new JSONObject().put("coordinates", new JSONArray().put(String.valueOf(latitude)).put(String.valueOf(longitude))));
        HttpResponse<String> r = SensorManagerResourceTest.tweet(user, tweet, null);
        assertEquals(200, r.statusCode(), r.body());
    }

    JSONObject next() throws Exception {
        // Waits up to five seconds; the service's event sits under "event" and then under the key
        // TrajectoryExtrapolationService.EVENT.
        String message = pushed.poll(5, TimeUnit.SECONDS);
        assertTrue(message != null, "no extrapolation pushed");
        return new JSONObject(message).getJSONObject("event").getJSONObject(TrajectoryExtrapolationService.EVENT);
    }

    JSONObject state() throws Exception {
        HttpResponse<String> r = as(user[0], "GET", EXTRAPOLATION, null);
        assertEquals(200, r.statusCode(), r.body());
        return new JSONObject(r.body());
    }

    HttpResponse<String> post(String path, String body) throws Exception {
        return as(user[0], "POST", EXTRAPOLATION + path, body);
    }

    @Test
    void extrapolatesTheCarrierOfASensorTowardsTheZonesItIsSusceptibleToAndPushesIt() throws Exception {
        carriedSensor();
        JSONObject state = state();
        // Before any fix the state has this space's topic, a horizon of 600, the switch on and no
        // extrapolation.
        assertEquals(List.of(TrajectoryExtrapolationService.topic(user[1], user[2]), 600.0, true, 0), List.of(state.getString("topic"), state.getDouble("horizon"),
                state.getBoolean("enabled"), state.getJSONArray("extrapolations").length()));
        fix(48.5, 2.25);
        JSONObject first = next();
        // A single fix gives no speed: not moving, the one zone known, none out of perimeter and
        // no approach.
        assertEquals(List.of(user[4], "Carl", 0.0, false, 1, 0, 0), List.of(first.getString("resourceId"), first.getString("resourceName"), first.getDouble("speed"),
                first.getBoolean("moving"), first.getInt("zones"), first.getInt("outOfPerimeter"), first.getJSONArray("approaches").length()));
        assertEquals(48.5, first.getDouble("latitude"), 1e-5);
        // a second later, 111 m further north: heading to the zone
        Thread.sleep(1100);
        fix(48.501, 2.25);
        JSONObject second = next();
        // Elapsed time is taken from the two event dates in whole seconds, so the 1.1 s sleep
        // gives at least 1; over 1 s, 0.001° of latitude, about 111.2 m, gives a speed near 111.2.
        double seconds = java.time.Duration.between(java.time.LocalDateTime.parse(first.getString("date")), java.time.LocalDateTime.parse(second.getString("date"))).getSeconds();
        assertEquals(111.2 / seconds, second.getDouble("speed"), 0.5);
        // Heading 0 is north; taking the minimum with 360 minus the heading also accepts values
        // just below 360.
        assertEquals(0.0, Math.min(second.getDouble("heading"), 360 - second.getDouble("heading")), 0.5);
        assertTrue(second.getBoolean("moving"));
        JSONObject approach = second.getJSONArray("approaches").getJSONObject(0);
        assertEquals(List.of(user[5], "Flood", false), List.of(approach.getString("zoneId"), approach.getString("zoneName"), approach.getBoolean("inside")));
        // Distance to the circle's edge: 48.52 − 48.501 = 0.019°, times 111195 m per degree is
        // about 2112.7 m, less the 100 m radius gives about 2012.7 m.
        assertEquals(0.019 * 111195 - 100, approach.getDouble("distance"), 3);
        // Time to arrival is distance over speed, about 2012.7 / 111.2 ≈ 18.1 s when one second
        // elapsed.
        assertEquals(approach.getDouble("distance") / second.getDouble("speed"), approach.getDouble("secondsToArrival"), 1);
        // the latest extrapolation of each carrier is kept
        assertEquals(second.toString(), state().getJSONArray("extrapolations").getJSONObject(0).toString());
    }

    @Test
    void switchedOffItComputesNothingAndAResetForgetsTheTrajectories() throws Exception {
        carriedSensor();
        fix(48.5, 2.25);
        next();
        // Switching off answers the new switch and empties the kept extrapolations.
        assertEquals("{\"enabled\":false}", post("/enabled", "{\"enabled\":false}").body());
        JSONObject state = state();
        assertEquals(List.of(false, 0), List.of(state.getBoolean("enabled"), state.getJSONArray("extrapolations").length()));
        fix(48.501, 2.25);
        // A fix made while the switch is off pushes nothing within half a second.
        assertNull(pushed.poll(500, TimeUnit.MILLISECONDS));
        // a body without the switch turns it on
        assertEquals("{\"enabled\":true}", post("/enabled", "{}").body());
        assertTrue(state().getBoolean("enabled"));
        // Reset answers {"reset":true} and empties the kept extrapolations.
        assertEquals("{\"reset\":true}", post("/reset", "{}").body());
        assertEquals(0, state().getJSONArray("extrapolations").length());
        // without history, the next fix is a still one
        Thread.sleep(1100);
        fix(48.502, 2.25);
        JSONObject after = next();
        assertEquals(List.of(0.0, false), List.of(after.getDouble("speed"), after.getBoolean("moving")));
        // A body that is not JSON makes the switch request fail with 500.
        assertEquals(500, post("/enabled", "not json").statusCode());
    }
}
