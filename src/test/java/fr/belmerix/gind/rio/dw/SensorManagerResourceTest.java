/*
 * Runs the sensor manager REST operations end to end against the running application, each test
 * with a newly registered user whose current knowledge space is unique, so the space starts with
 * no sensors. The helpers chain together: spaceUser registers and answers {login, collaboration,
 * space, id}, call sends as that login under SM, ok asserts status 200 and parses the body, and
 * create posts a node and hands back its sensorModel, whose internalUrl keys later operations. The
 * tweet test also subscribes a websocket to the space's sensors topic and reads events from a
 * queue, so it checks both the HTTP answer and pub/sub delivery. Listings are compared as node ids
 * in server order.
 */
package fr.belmerix.gind.rio.dw;

import static fr.belmerix.gind.rio.dw.RunningApplication.APP;
import static fr.belmerix.gind.rio.dw.RunningApplication.send;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.as;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.node;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.prop;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.eventtype.GJaxbTopicDefinition;
import fr.belmerix.gind.generic.application.websocket.pubsub.TopicManager;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SensorManagerResourceTest {

    /**
     * SM prefixes every sensor manager path; TOPIC_NS is a brace-wrapped QName namespace used both
     * for the Sensor node type and to predict provided topics, e.g. TOPIC_NS + "temp_x" +
     * "_events".
     */
    static final String SM = "/rio/sensorManager", TOPIC_NS = "{http://fr.belmerix.gind/sensors}";

    /** A registered user working in a knowledge space of his own, with the given extra properties: {login, collaboration, space, id}. */
    static String[] spaceUser(String... nameValues) throws Exception {
        // A unique login and space on every call keep tests apart, since sensors are listed per
        // space; calling spaceUser twice yields two independent spaces, which the continuous
        // signal test relies on.
        String login = unique("tsens"), space = unique("SensSpace_");
        JSONObject u = new JSONObject(SystemResourceTest.userJson(login, login + "@test.example", false));
        // The space is chosen at registration through this property, while the collaboration is
        // not set here and is read back from the registered user instead.
        u.getJSONArray("property").put(new JSONObject().put("name", "currentKnowledgeSpaceName").put("value", space));
        // nameValues is read as name, value pairs; an odd count makes nameValues[i + 1] throw on
        // the last name. For example ("Twitter API", keys) adds exactly one property.
        for (int i = 0; i < nameValues.length; i += 2) {
            u.getJSONArray("property").put(new JSONObject().put("name", nameValues[i]).put("value", nameValues[i + 1]));
        }
        // Registration is sent with no credentials, as both trailing arguments are null.
        HttpResponse<String> r = send("POST", APP + "/system/user/register", "application/json", u.toString(), null, null);
        assertEquals(200, r.statusCode(), r.body());
        JSONObject registered = new JSONObject(r.body());
        // Callers index this array: user[0] login, user[1] collaboration, user[2] space, user[3]
        // id.
        return new String[] { login, prop(registered, "currentCollaborationName"), space, registered.getString("id") };
    }

    /**
     * json may be any object whose toString gives the body, or null for a bodiless request such as
     * a GET.
     */
    static HttpResponse<String> call(String[] user, String method, String op, Object json) throws Exception {
        return as(user[0], method, SM + op, json == null ? null : json.toString());
    }

    static JSONObject ok(HttpResponse<String> r) {
        assertEquals(200, r.statusCode(), r.body());
        return new JSONObject(r.body());
    }

    /**
     * The node carries name, type and nature properties; the rename in the lifecycle test edits
     * property 0, so it assumes "name" stays first.
     */
    static JSONObject sensorNode(String id, String type, String nature) {
        return node(id, TOPIC_NS + "Sensor", "name", "Name " + id, "type", type, "nature", nature);
    }

    /**
     * With start true the server is asked to start the sensor at creation; the Twitter test uses
     * that so events are published right away.
     */
    static JSONObject create(String[] user, JSONObject node, boolean start) throws Exception {
        return ok(call(user, "POST", "/createSensor", new JSONObject().put("node", node).put("startSensor", start))).getJSONObject("sensorModel");
    }

    /**
     * Order is kept, so comparing against List.of also checks the server's listing order; an empty
     * sensorModel array gives an empty list.
     */
    static List<String> ids(JSONObject response) {
        List<String> ids = new ArrayList<String>();
        response.getJSONArray("sensorModel").forEach(m -> ids.add(((JSONObject) m).getJSONObject("node").getString("id")));
        return ids;
    }

    /**
     * Start, stop, delete, get and setLocked all identify the sensor by this {"url": internalUrl}
     * body.
     */
    static JSONObject url(String url) {
        return new JSONObject().put("url", url);
    }

    @Test
    void createsASensorWithItsUIConfigurationAndFindsItByUrlProtocolAndTopic() throws Exception {
        String[] user = spaceUser();
        String id = unique("temp_");
        JSONObject model = create(user, sensorNode(id, "Physical", "Temperature"), false);
        assertEquals("Name " + id, model.getString("name"));
        assertEquals("STOPPED", model.getString("status"));
        String internalUrl = model.getString("internalUrl");
        // The internal url ends with the space and then the node id, each passed through
        // toRegexFriendlyName, matching how the server derives it.
        assertTrue(internalUrl.endsWith("/" + RegExpHelper.toRegexFriendlyName(user[2]) + "/" + RegExpHelper.toRegexFriendlyName(id)), internalUrl);
        String topic = TOPIC_NS + id + "_events";
        // Exactly one topic is provided, named from the node id: TOPIC_NS + id + "_events".
        assertEquals(List.of(topic), model.getJSONArray("topicsProvided").toList());
        // the UI configuration made from the node is uploaded in the node's folder and linked from the node
        String uiUrl = prop(model.getJSONObject("node"), "ui configuration");
        // The file name joins type and nature in lower case, so Physical and Temperature give
        // physical_temperatureUIConfig.xml under the space's node/<id>/ folder.
        assertTrue(uiUrl.endsWith("/" + RegExpHelper.toRegexFriendlyName(user[2]) + "/node/" + id + "/physical_temperatureUIConfig.xml"), uiUrl);
        // The link lacks the collaboration folder the file is stored under, so it is inserted
        // after resourcesFolder/ before downloading the file.
        String onDisk = uiUrl.replace("resourcesFolder/", "resourcesFolder/" + RegExpHelper.toRegexFriendlyName(user[1]) + "/");
        String xml = as(user[0], "GET", APP + "/file/download?resourceUrl=" + URLEncoder.encode(onDisk, StandardCharsets.UTF_8), null).body();
        // The generated XML must hold the node id, its name and the nature in lower case as
        // element text.
        assertTrue(xml.contains(">" + id + "</") && xml.contains(">Name " + id + "</") && xml.contains(">temperature</"), xml);
        // a second sensor reuses that configuration by its url
        String other = unique("social_");
        JSONObject otherNode = sensorNode(other, "Social", "Other");
        // A node that already has a ui configuration property keeps that url, as the assertion
        // after creation checks, instead of getting a new file.
        otherNode.getJSONArray("property").put(p("ui configuration", uiUrl));
        JSONObject second = create(user, otherNode, false);
        assertEquals(uiUrl, prop(second.getJSONObject("node"), "ui configuration"));

        // Both sensors appear, in the order they were created.
        assertEquals(List.of(id, other), ids(ok(call(user, "GET", "/getSensors", null))));
        assertEquals(id, ok(call(user, "POST", "/getSensor", url(internalUrl))).getJSONObject("sensorModel").getJSONObject("node").getString("id"));
        // The search path ends with /collaboration/space; only spaces are escaped with %20 before
        // the path is sent.
        String space = "/" + user[1] + "/" + user[2];
        assertEquals(List.of(id), ids(ok(call(user, "GET", "/findSensorByProtocol/Physical/Temperature" + space.replace(" ", "%20"), null))));
        assertEquals(List.of(other), ids(ok(call(user, "GET", "/findSensorByProtocol/Social/Other" + space.replace(" ", "%20"), null))));
        // A random collaboration and space find nothing, showing protocol searches are scoped to
        // the given space.
        assertEquals(List.of(), ids(ok(call(user, "GET", "/findSensorByProtocol/Physical/Temperature/" + unique("c") + "/" + unique("k"), null))));
        // Searching by the predicted topic finds only the first sensor, since the second provides
        // its own topic.
        assertEquals(List.of(id), ids(ok(call(user, "POST", "/findSensorByTopic", new JSONObject().put("topic", topic)))));
    }

    @Test
    void startsLocksReconfiguresStopsAndDeletesASensor() throws Exception {
        String[] user = spaceUser();
        String id = unique("pres_");
        JSONObject node = sensorNode(id, "Physical", "Pressure");
        String internalUrl = create(user, node, false).getString("internalUrl");
        assertEquals("STARTED", ok(call(user, "POST", "/startSensor", url(internalUrl))).getJSONObject("sensorModel").getString("status"));
        // setLocked adds the "locked" flag next to the url in the same body.
        assertEquals(true, ok(call(user, "POST", "/setLocked", url(internalUrl).put("locked", true))).getJSONObject("sensorModel").getBoolean("locked"));
        // Renames by changing the first property of the node sent at creation, which sensorNode
        // fills with the name.
        node.getJSONArray("property").getJSONObject(0).put("value", "Renamed " + id);
        // The update locates the sensor by its node alone, without url; an unknown node gets "No
        // sensor for node" in the refusal test.
        JSONObject updated = ok(call(user, "POST", "/updateConfigOfSensor", new JSONObject().put("sensorModel", new JSONObject().put("node", node))));
        assertEquals("Renamed " + id, updated.getJSONObject("sensorModel").getString("name"));
        assertEquals("STOPPED", ok(call(user, "POST", "/stopSensor", url(internalUrl))).getJSONObject("sensorModel").getString("status"));
        JSONObject got = ok(call(user, "POST", "/getSensor", url(internalUrl))).getJSONObject("sensorModel");
        // The rename and the lock both survive stopping, and the status reads STOPPED.
        assertEquals(List.of("Renamed " + id, "STOPPED", true), List.of(got.getString("name"), got.getString("status"), got.getBoolean("locked")));
        assertEquals(id, ok(call(user, "POST", "/deleteSensor", url(internalUrl))).getJSONObject("sensorModel").getJSONObject("node").getString("id"));
        assertEquals(List.of(), ids(ok(call(user, "GET", "/getSensors", null))));
        // After deletion getSensor still answers 200, with a null sensorModel rather than an
        // error.
        assertTrue(ok(call(user, "POST", "/getSensor", url(internalUrl))).isNull("sensorModel"));
    }

    @Test
    void startsPausesAndUpdatesTheContinuousSignalsOfAJSONConnectorInTheUsersSpace() throws Exception {
        String[] user = spaceUser();
        String source = unique("src_");
        // The input names a data source and a sine signal; the output request below repeats only
        // the dataSourceId to query or pause it.
        JSONObject input = new JSONObject().put("continuousSignalInput", new JSONArray().put(new JSONObject().put("dataSourceId", source).put("signal", "sine")));
        JSONObject output = new JSONObject().put("continuousSignalOutput", new JSONArray().put(new JSONObject().put("dataSourceId", source)));
        JSONObject started = ok(call(user, "POST", "/startContinuousSignalOnJSONConnector", input)).getJSONArray("continuousSignalOutput").getJSONObject(0);
        // The server fills in the collaboration and space from the calling user, not from the
        // request.
        assertEquals(List.of(source, user[1], user[2], true), List.of(started.getString("dataSourceId"), started.getString("collaborationName"),
                started.getString("knowledgeSpaceName"), started.getBoolean("started")));
        assertEquals(true, state(user, "/continuousSignalIsStartedOnJSONConnector", output));
        // Pausing answers started false, and the update after it leaves the signal not started
        // rather than restarting it.
        assertEquals(false, state(user, "/pauseContinuousSignalOnJSONConnector", output));
        assertEquals(false, state(user, "/updateContinuousSignalOnJSONConnector", input));
        assertEquals(false, state(user, "/continuousSignalIsStartedOnJSONConnector", output));
        // another space has its own signals
        assertEquals(false, state(spaceUser(), "/continuousSignalIsStartedOnJSONConnector", output));
    }

    /**
     * Posts the request and reads the started flag of the first continuousSignalOutput entry.
     */
    static boolean state(String[] user, String op, JSONObject req) throws Exception {
        return ok(call(user, "POST", op, req)).getJSONArray("continuousSignalOutput").getJSONObject(0).getBoolean("started");
    }

    /**
     * Builds a multipart/form-data body by hand with a unique boundary: the tweet JSON, the
     * collaboration and the space as plain fields, plus a file part named fileName whose content
     * is "PNGDATA".
     */
    static HttpResponse<String> tweet(String[] user, JSONObject tweet, String fileName) throws Exception {
        String b = unique("b"), body = "";
        String[][] parts = { { "tweet", null, tweet.toString() }, { "collaborationName", null, user[1] }, { "knowledgeSpaceName", null, user[2] },
                { "file", fileName, "PNGDATA" } };
        for (String[] p : parts) {
            // Without a file name the file part is left out entirely, giving a tweet with no
            // attached picture.
            if (p[0].equals("file") && fileName == null) {
                continue;
            }
            // Only the file part gets a filename and an octet-stream Content-Type; every part ends
            // with CRLF after its content.
            body += "--" + b + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\"" + (p[1] == null ? "" : "; filename=\"" + p[1] + "\"\r\nContent-Type: application/octet-stream")
                    + "\r\n\r\n" + p[2] + "\r\n";
        }
        // The closing boundary "--b--" ends the body; the request is authenticated with the user's
        // login and the password derived from it as "pw-" + login.
        return send("POST", SM + "/sendTweetToAllSensors", "multipart/form-data; boundary=" + b, body + "--" + b + "--\r\n", user[0], "pw-" + user[0]);
    }

    @Test
    void aTweetSentToTheTwitterSensorsGoesToTheSensorsTopicOfTheSpaceWhileTheSensorIsStarted() throws Exception {
        // The "Twitter API" property holds a JSON array with one inner array of four name/value
        // pairs: consumer key, consumer secret, token and token secret.
        String keys = new JSONArray().put(new JSONArray().put(p("consumer key", "k")).put(p("consumer secret", "s")).put(p("token", "t")).put(p("token secret", "ts"))).toString();
        String[] user = spaceUser("Twitter API", keys);
        String id = unique("tw_");
        // the Twitter sensor is created started: its events are subscribed to
        String internalUrl = create(user, sensorNode(id, "Social", "Twitter"), true).getString("internalUrl");
        // A Physical sensor with nature Twitter is created too; the event assertions show only the
        // Social/Twitter sensor emits the tweet.
        create(user, sensorNode(unique("phys_"), "Physical", "Twitter"), false);
        // The sensors topic of this user's collaboration and space, where the websocket listens
        // for sensor events.
        String topic = TopicManager.getTopic(GJaxbTopicDefinition.SENSORS, user[1], user[2]);
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        WebSocket ws = WebsocketTest.open("/ws/pubsub/" + topic, received);
        // Waits up to 50 × 100 ms = 5 s until the subscription has registered the topic, otherwise
        // the first event could be published before anyone listens.
        for (int i = 0; i < 50 && TopicManager.getInstance().findTopic(topic) == null; i++) {
            Thread.sleep(100);
        }
        String picture = unique("pic_") + ".png";
        // The coordinates are sent as strings "48.5" and "2.25"; the media url names the picture
        // by its file name under "local/".
        JSONObject tweet = new JSONObject().put("text", "flood at the bridge").put("user", new JSONObject().put("idStr", "u42").put("name", "Ann"))
                .put("coordinates", new JSONObject().put("coordinates", new JSONArray().put("48.5").put("2.25")))
                .put("extendedEntities", new JSONObject().put("media", new JSONArray().put(new JSONObject().put("mediaUrl", "local/" + picture))));
        // eventCount counts the tweets recorded so far: 1 here, then 2 and 3 below, including the
        // one sent while the sensor is stopped.
        assertEquals(1, ok(tweet(user, tweet, picture)).getInt("eventCount"));
        JSONObject event = new JSONObject(received.poll(5, TimeUnit.SECONDS)).getJSONObject("event").getJSONObject("sensorEvent");
        assertEquals(List.of(id, "SOCIAL", "TWITTER"), List.of(event.getString("sensorId"), event.getString("sensorType"), event.getJSONObject("sensorNature").getString("socialNature")));
        // The first coordinate becomes the latitude and the second the longitude, checked to
        // within 1e-6.
        assertEquals(48.5, event.getJSONObject("position").getJSONObject("point").getDouble("latitude"), 1e-6);
        assertEquals(2.25, event.getJSONObject("position").getJSONObject("point").getDouble("longitude"), 1e-6);
        JSONObject sent = event.getJSONObject("data").getJSONObject("social").getJSONObject("value").getJSONObject("tweet");
        // The server replaces the tweet's idStr with "tweet_" followed by the event id.
        assertEquals(List.of("flood at the bridge", "tweet_" + event.getString("eventId")), List.of(sent.getString("text"), sent.getString("idStr")));
        // the picture is stored with the tweet's author and the tweet points to it
        String media = sent.getJSONObject("extendedEntities").getJSONArray("media").getJSONObject(0).getString("mediaUrl");
        String folder = "/" + RegExpHelper.toRegexFriendlyName(user[1]) + "/" + RegExpHelper.toRegexFriendlyName(user[2]) + "/person/u42/" + picture;
        assertTrue(media.startsWith(RunningApplication.base() + "/") && media.endsWith(folder), media);
        assertEquals("PNGDATA", as(user[0], "GET", APP + "/file/download?resourceUrl=" + URLEncoder.encode(media, StandardCharsets.UTF_8), null).body());
        // Strips the base to fetch the same link with no credentials; a 200 with the content shows
        // the media link is readable without logging in.
        HttpResponse<String> link = send("GET", media.substring(RunningApplication.base().length()), null, null, null, null);
        assertEquals(List.of(200, "PNGDATA"), List.of(link.statusCode(), link.body()));

        // stopped, the sensor still records the tweets but nobody is notified of them any more
        ok(call(user, "POST", "/stopSensor", url(internalUrl)));
        // Clearing the media and sending no file still records the tweet, raising eventCount to 2
        // though the sensor is stopped.
        assertEquals(2, ok(tweet(user, tweet.put("extendedEntities", new JSONObject().put("media", new JSONArray())), null)).getInt("eventCount"));
        // No event may arrive within 300 ms while the only Twitter sensor is stopped.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        // started again, it is subscribed to again
        ok(call(user, "POST", "/startSensor", url(internalUrl)));
        assertEquals(3, ok(tweet(user, tweet, null)).getInt("eventCount"));
        assertEquals(id, new JSONObject(received.poll(5, TimeUnit.SECONDS)).getJSONObject("event").getJSONObject("sensorEvent").getString("sensorId"));
        // with a second Twitter sensor started, stopping the first one silences that one alone
        String other = unique("tw_");
        // A second Twitter sensor is created already started, so the next tweet has one live
        // subscriber.
        create(user, sensorNode(other, "Social", "Twitter"), true);
        ok(call(user, "POST", "/stopSensor", url(internalUrl)));
        ok(tweet(user, tweet, null));
        assertEquals(other, new JSONObject(received.poll(5, TimeUnit.SECONDS)).getJSONObject("event").getJSONObject("sensorEvent").getString("sensorId"));
        // Exactly one event arrives, from the still-started sensor; the stopped first sensor
        // publishes none.
        assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }

    static JSONObject p(String name, String value) {
        return new JSONObject().put("name", name).put("value", value);
    }

    /**
     * Refusals come back as status 500 with the error message somewhere in the body.
     */
    static void fails(HttpResponse<String> r, String message) {
        assertEquals(500, r.statusCode(), r.body());
        assertTrue(r.body().contains(message), r.body());
    }

    @Test
    void refusesUnknownSensorsMissingNodesUnreadableConfigurationsAndTwitterSensorsWithoutKeys() throws Exception {
        // An empty "Twitter API" array leaves Twitter sensors without keys, which the last
        // creation below is refused for.
        String[] user = spaceUser("Twitter API", "[]");
        // A url that was never created in any space.
        String unknown = "http://localhost:8080/SensorManager/" + unique("none");
        for (String op : new String[] { "/startSensor", "/stopSensor", "/deleteSensor" }) {
            fails(call(user, "POST", op, url(unknown)), "No sensor at url: " + unknown);
        }
        // For setLocked only the 500 status is checked, not its message.
        assertEquals(500, call(user, "POST", "/setLocked", url(unknown).put("locked", true)).statusCode());
        assertTrue(ok(call(user, "POST", "/getSensor", url(unknown))).isNull("sensorModel"));
        JSONObject node = sensorNode(unique("n_"), "Physical", "Light");
        fails(call(user, "POST", "/updateConfigOfSensor", new JSONObject().put("sensorModel", new JSONObject().put("node", node))), "No sensor for node: " + node.getString("id"));
        // A createSensor request with no node is refused.
        assertEquals(500, call(user, "POST", "/createSensor", new JSONObject().put("startSensor", true)).statusCode());
        // A ui configuration pointing to a file that does not exist makes creation fail when it
        // cannot be opened.
        String missing = "/rio/webjars/resourcesFolder/" + unique("nowhere") + ".xml";
        node.getJSONArray("property").put(p("ui configuration", missing));
        fails(call(user, "POST", "/createSensor", new JSONObject().put("node", node)), "Cannot Open URL PATH");
        fails(call(user, "POST", "/createSensor", new JSONObject().put("node", sensorNode(unique("t_"), "Social", "twitter"))), "twitterKey cannot be null");
        // None of the refused creations left a sensor behind in the space.
        assertEquals(List.of(), ids(ok(call(user, "GET", "/getSensors", null))));
    }
}
