/*
 * Drives the campaign endpoints of a running application over HTTP and checks both their answers
 * and the events they push on publish/subscribe topics. Small helpers build the requests: call
 * sends a body as a given user, and publish either uploads a JSON document as a multipart file or
 * first builds a RUNNING campaign whose solutions carry a cost indicator. The listening helpers
 * open a websocket on a topic and wait until the topic is registered, then next takes the
 * following event from its queue. Each test starts from a fresh user given by spaceUser and unique
 * names, and tests that listen close every websocket they opened at their end.
 */
package fr.belmerix.gind.rio.dw;

import static fr.belmerix.gind.rio.dw.RunningApplication.admin;
import static fr.belmerix.gind.rio.dw.RunningApplication.send;
import static fr.belmerix.gind.rio.dw.SensorManagerResourceTest.ok;
import static fr.belmerix.gind.rio.dw.SensorManagerResourceTest.spaceUser;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.as;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.eventtype.GJaxbTopicDefinition;
import fr.belmerix.gind.generic.application.websocket.pubsub.TopicManager;

import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class CampaignResourceTest {

    /**
     * Base path of the campaign resource; every helper appends an operation to it.
     */
    static final String CAMPAIGN = "/rio/r-iosepe/campaign";

    /**
     * Sends body as the login in user[0]. The other entries are used elsewhere: user[1] and
     * user[2] name the collaboration and knowledge space of the topics, and user[3] is the owner
     * put in published campaigns.
     */
    static HttpResponse<String> call(String[] user, String method, String op, String body) throws Exception {
        return as(user[0], method, CAMPAIGN + op, body);
    }

    static HttpResponse<String> publish(String[] user, String json) throws Exception {
        // A unique boundary keeps the separator from occurring inside the JSON part.
        String b = unique("b");
        // One form part named file, called campaign.json, holds the JSON, and the body ends with
        // the boundary followed by two dashes, as multipart requires.
        String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"campaign.json\"\r\nContent-Type: application/json\r\n\r\n" + json + "\r\n--" + b
                + "--\r\n";
        // Sent with the user's login and the password the test users follow, pw- then the login.
        return send("POST", CAMPAIGN + "/publishCampaign", "multipart/form-data; boundary=" + b, body, user[0], "pw-" + user[0]);
    }

    /** Publishes a RUNNING campaign with solutions of the given successes, each with a "cost" indicator of the given value; returns it. */
    static JSONObject publish(String[] user, String name, boolean[] success, double[] cost) throws Exception {
        JSONArray solutions = new JSONArray();
        for (int i = 0; i < success.length; i++) {
            // Solution i gets label s plus i, success[i] and one indicator named cost whose
            // simulated precise value is cost[i]; cost needs at least as many entries as success,
            // or this line throws.
            JSONObject value = new JSONObject().put("simulatedValue", new JSONObject().put("precise", cost[i]));
            solutions.put(new JSONObject().put("success", success[i]).put("label", "s" + i)
                    .put("indicator", new JSONArray().put(new JSONObject().put("name", "cost").put("indicatorValue", value))));
        }
        // campaignId holds a placeholder that the server replaces, as the first test checks.
        JSONObject campaign = new JSONObject().put("campaignId", "given").put("campaignName", name).put("status", "RUNNING").put("userId", user[3]);
        // The published campaign is taken from getCampaignResponse.campaign of the answer.
        return ok(publish(user, new JSONObject().put("campaign", campaign).put("campaignSolution", solutions).toString())).getJSONObject("getCampaignResponse")
                .getJSONObject("campaign");
    }

    /**
     * Collects every text message of the topic into the returned queue and records the socket in
     * opened so the test can close it.
     */
    static BlockingQueue<String> listen(String topic, List<WebSocket> opened) throws Exception {
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        opened.add(WebsocketTest.open("/ws/pubsub/" + topic, received));
        // Polls at most 50 times every 100 ms, about five seconds, until TopicManager knows the
        // topic, so events raised right after are not published before the subscription exists; on
        // timeout it returns anyway and a later next fails.
        for (int i = 0; i < 50 && TopicManager.getInstance().findTopic(topic) == null; i++) {
            Thread.sleep(100);
        }
        return received;
    }

    /** The next event of the queue: {kind: event}. */
    static JSONObject next(BlockingQueue<String> received) throws Exception {
        // Waits at most five seconds, so a missing event fails the test with the message no event
        // instead of hanging.
        String message = received.poll(5, TimeUnit.SECONDS);
        assertTrue(message != null, "no event");
        return new JSONObject(message).getJSONObject("event");
    }

    static List<String> labels(String jsonArray) {
        List<String> labels = new ArrayList<String>();
        // Keeps the order of the array, which tests compare with List.of.
        new JSONArray(jsonArray).forEach(s -> labels.add(((JSONObject) s).getString("label")));
        return labels;
    }

    @Test
    void publishesACampaignWithItsSolutionsAndReadsThemBackWhileTheSpaceTopicIsNotified() throws Exception {
        String[] user = spaceUser();
        List<WebSocket> opened = new ArrayList<WebSocket>();
        // Subscribes to the campaign topic of the user's collaboration and space before
        // publishing, so the creation event is caught.
        BlockingQueue<String> events = listen(TopicManager.getTopic(GJaxbTopicDefinition.CAMPAIGN, user[1], user[2]), opened);
        String name = unique("Published_");
        // Three solutions with only s0 successful, and costs 1, 2 and 3.
        JSONObject campaign = publish(user, name, new boolean[] { true, false, false }, new double[] { 1, 2, 3 });
        String id = campaign.getString("campaignId");
        // The placeholder id sent in the document is not kept.
        assertNotEquals("given", id);
        // numberOfSolutionAchieved counts all three solutions and numberOfFailureSolution the two
        // with success false.
        assertEquals(List.of(name, 3, 2), List.of(campaign.getString("campaignName"), campaign.getInt("numberOfSolutionAchieved"), campaign.getInt("numberOfFailureSolution")));

        // The creation event comes first, then one addCampaignSolutionEvent per solution in label
        // order s0, s1, s2.
        JSONObject created = next(events).getJSONObject("createCampaignEvent");
        assertEquals(List.of(user[1], user[2], id), List.of(created.getString("collaborationName"), created.getString("knowledgeSpaceName"),
                created.getJSONObject("campaign").getString("campaignId")));
        for (int i = 0; i < 3; i++) {
            JSONObject added = next(events).getJSONObject("addCampaignSolutionEvent");
            assertEquals(List.of(id, "s" + i), List.of(added.getJSONObject("campaign").getString("campaignId"), added.getJSONObject("campaignSolution").getString("label")));
        }

        assertEquals(name, new JSONObject(call(user, "GET", "/campaigns/" + id, null).body()).getString("campaignName"));
        String solutions = call(user, "GET", "/campaignSolutionsFromCampaign/" + id, null).body();
        assertEquals(List.of("s0", "s1", "s2"), labels(solutions));
        // getFailureSolutions takes the bare id as body and answers s1 and s2, the solutions with
        // success false.
        assertEquals(List.of("s1", "s2"), labels(call(user, "POST", "/getFailureSolutions", id).body()));
        // Index 1 of the list is s1, so the single solution read back must be unsuccessful.
        String solutionId = new JSONArray(solutions).getJSONObject(1).getString("campaignSolutionId");
        JSONObject solution = new JSONObject(call(user, "GET", "/campaigns/" + id + "/" + solutionId, null).body());
        assertEquals(List.of("s1", false, id), List.of(solution.getString("label"), solution.getBoolean("success"), solution.getString("campaignId")));
        // join waits until each close has been sent before the test ends.
        opened.forEach(ws -> ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join());
    }

    @Test
    void findsTheSolutionsWhoseIndicatorsMeetTheMetrics() throws Exception {
        String[] user = spaceUser();
        // Costs 5, 12 and 20, all successful.
        String id = publish(user, unique("Metrics_"), new boolean[] { true, true, true }, new double[] { 5, 12, 20 }).getString("campaignId");
        // With min 6 and max 20, cost 5 falls below, and cost 20 equals max yet is still expected
        // among the results, so max is inclusive.
        JSONObject metric = new JSONObject().put("name", "cost").put("min", 6).put("max", 20);
        String found = ok(call(user, "POST", "/findSolutionsByMetrics", new JSONObject().put("campaignId", id).put("metric", new JSONArray().put(metric)).toString()))
                .getJSONArray("campaignSolution").toString();
        assertEquals(List.of("s1", "s2"), labels(found));
    }

    @Test
    void createsUpdatesAndDeletesACampaignNotifyingTheSpaceAndCampaignTopics() throws Exception {
        String[] user = spaceUser();
        String spaceTopic = TopicManager.getTopic(GJaxbTopicDefinition.CAMPAIGN, user[1], user[2]);
        List<WebSocket> opened = new ArrayList<WebSocket>();
        BlockingQueue<String> events = listen(spaceTopic, opened);
        String name = unique("Created_");
        // The body is the campaign name alone, not JSON.
        String id = ok(call(user, "POST", "/createCampaign", name)).getJSONObject("createCampaignResponse").getString("campaignId");
        // a campaign of that name already exists in the space: it is answered again
        assertEquals(id, ok(call(user, "POST", "/createCampaign", name)).getJSONObject("createCampaignResponse").getString("campaignId"));
        JSONObject created = next(events).getJSONObject("createCampaignEvent").getJSONObject("campaign");
        assertEquals(List.of(id, name, "RUNNING"), List.of(created.getString("campaignId"), created.getString("campaignName"), created.getString("status")));
        // Only one creation event arrives: the repeated createCampaign raised none within 200 ms.
        assertNull(events.poll(200, TimeUnit.MILLISECONDS));

        // The topic of a single campaign is the space topic followed by the campaign id.
        BlockingQueue<String> ofCampaign = listen(spaceTopic + id, opened);
        JSONObject update = new JSONObject().put("campaignId", id).put("campaignName", "Renamed " + name).put("status", "RUNNING");
        assertTrue(ok(call(user, "POST", "/updateCampaign", update.toString())).getJSONObject("updateCampaignResponse").getBoolean("success"));
        // The update is pushed on both topics, each carrying the collaboration name and the new
        // campaign name.
        for (BlockingQueue<String> queue : List.of(events, ofCampaign)) {
            JSONObject updated = next(queue).getJSONObject("updateCampaignEvent");
            assertEquals(List.of(user[1], "Renamed " + name), List.of(updated.getString("collaborationName"), updated.getJSONObject("campaign").getString("campaignName")));
        }
        assertEquals("Renamed " + name, new JSONObject(call(user, "GET", "/campaigns/" + id, null).body()).getString("campaignName"));

        assertTrue(ok(call(user, "POST", "/deleteCampaign", id)).getJSONObject("deleteCampaignResponse").getBoolean("success"));
        // Once deleted, the campaign reads back as an empty body, as an unknown id does.
        assertEquals("", call(user, "GET", "/campaigns/" + id, null).body());
        opened.forEach(ws -> ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join());
    }

    /**
     * Gets the campaign ids of a listing, which comes either as a bare JSON array or wrapped in
     * getAllCampaignsWithoutResourcesResponse.campaign; a status other than 200 fails with the
     * body as message.
     */
    static List<String> ids(HttpResponse<String> r) {
        assertEquals(200, r.statusCode(), r.body());
        JSONArray campaigns = r.body().startsWith("[") ? new JSONArray(r.body()) : new JSONObject(r.body()).getJSONObject("getAllCampaignsWithoutResourcesResponse").getJSONArray("campaign");
        List<String> ids = new ArrayList<String>();
        campaigns.forEach(c -> ids.add(((JSONObject) c).getString("campaignId")));
        return ids;
    }

    @Test
    void listsTheCampaignsOfTheUserAndAllOfThemToAnAdministrator() throws Exception {
        String[] user = spaceUser(), other = spaceUser();
        // Campaigns with empty arrays, so they carry no solutions.
        String id = publish(user, unique("Mine_"), new boolean[0], new double[0]).getString("campaignId");
        String otherId = publish(other, unique("Other_"), new boolean[0], new double[0]).getString("campaignId");
        // A plain user sees exactly its own campaign.
        assertEquals(List.of(id), ids(call(user, "GET", "/getCampaignsByUser", null)));
        // The same operation as administrator lists the other user's campaign too; containsAll
        // tolerates campaigns left by other tests.
        assertTrue(ids(admin("GET", CAMPAIGN + "/getCampaignsByUser", null)).containsAll(List.of(id, otherId)));
        // getAllCampaigns, called by the plain user with no body, still lists both campaigns.
        assertTrue(ids(call(user, "POST", "/getAllCampaigns", null)).containsAll(List.of(id, otherId)));
    }

    @Test
    void answersNothingForUnknownCampaignsAndSolutionsAndRefusesAnUnreadableFile() throws Exception {
        String[] user = spaceUser();
        // An id that no campaign has.
        String unknown = "0123456789abcdef01234567";
        assertEquals("", call(user, "GET", "/campaigns/" + unknown, null).body());
        // Solutions of an unknown campaign come back as an empty array, not an empty body.
        assertEquals("[]", call(user, "GET", "/campaignSolutionsFromCampaign/" + unknown, null).body());
        String id = publish(user, unique("Known_"), new boolean[] { false }, new double[] { 1 }).getString("campaignId");
        // An unknown solution within a known campaign also reads back empty.
        assertEquals("", call(user, "GET", "/campaigns/" + id + "/" + unknown, null).body());
        JSONObject update = new JSONObject().put("campaignId", unknown).put("campaignName", "x");
        // Updating or deleting an unknown campaign answers success false.
        assertEquals(false, ok(call(user, "POST", "/updateCampaign", update.toString())).getJSONObject("updateCampaignResponse").getBoolean("success"));
        assertEquals(false, ok(call(user, "POST", "/deleteCampaign", unknown)).getJSONObject("deleteCampaignResponse").getBoolean("success"));
        // A document that isn't JSON, and one without a campaign, are both refused with status
        // 500.
        assertEquals(500, publish(user, "{not json").statusCode());
        assertEquals(500, publish(user, "{\"campaignSolution\":[]}").statusCode());
    }
}
