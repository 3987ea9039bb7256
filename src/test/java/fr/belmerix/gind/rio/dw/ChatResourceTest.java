/*
 * Tests the chat endpoints of a running application: the state of a user's groups, message posting
 * and paging, unread counts, pushes on the chat topic, refusals, attachments and recording
 * transcription. room builds the fixture most tests use. In it, a space user Ann registers Bob
 * into her space and adds model nodes for both persons, a Pilots role and a Has edge putting her
 * in that role. It returns the logins and the ids under which the chat reports them. The helpers
 * core, chat, post, upload and fails wrap requests and status checks; chat and post serialise JSON
 * bodies, while upload sends a raw body with a chosen content type.
 */
package fr.belmerix.gind.rio.dw;

import static fr.belmerix.gind.rio.dw.RunningApplication.APP;
import static fr.belmerix.gind.rio.dw.RunningApplication.send;
import static fr.belmerix.gind.rio.dw.SensorManagerResourceTest.spaceUser;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.as;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.node;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.eventtype.GJaxbTopicDefinition;
import fr.belmerix.gind.generic.application.websocket.pubsub.TopicManager;

import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ChatResourceTest {

    /**
     * COLLAB is the namespace prefix, in braces, that qualifies the node types Person, Role and
     * Has.
     */
    static final String CHAT = APP + "/chat", COLLAB = "{http://fr.belmerix.gind/collaborative-model}";

    /** A space where Ann Lee (a member of the role Pilots) and Bob Kay work: {annLogin, bobLogin, collaboration, space, annPerson, bobPerson, role}. */
    static String[] room() throws Exception {
        // Ann is a fresh space user given the first and last names Ann and Lee.
        String[] ann = spaceUser("firstName", "Ann", "lastName", "Lee");
        String bob = unique("tbob");
        // Bob's user JSON comes from SystemResourceTest.userJson and gets the names Bob and Kay as
        // properties.
        JSONObject u = new JSONObject(SystemResourceTest.userJson(bob, bob + "@test.example", false));
        u.getJSONArray("property").put(p("firstName", "Bob")).put(p("lastName", "Kay"));
        // registered by Ann, Bob works in her space
        assertEquals(200, send("POST", APP + "/system/user/register", "application/json", u.toString(), ann[0], "pw-" + ann[0]).statusCode());
        String annPerson = unique("p_"), bobPerson = unique("p_"), role = unique("r_");
        core(ann, "/nodes", node(annPerson, COLLAB + "Person", "firstName", "Ann", "lastName", "Lee"));
        // Bob's person node holds a padded lowercase first name and an uppercase last name; the
        // chat is later expected to call him bob KAY, trimmed but with case kept.
        core(ann, "/nodes", node(bobPerson, COLLAB + "Person", "firstName", " bob ", "lastName", "KAY"));
        core(ann, "/nodes", node(role, COLLAB + "Role", "name", "Pilots"));
        // This Has edge from Ann's person to the role is what makes her a member of Pilots.
        core(ann, "/edges", node(unique("e_"), COLLAB + "Has").put("source", new JSONObject().put("id", annPerson)).put("target", new JSONObject().put("id", role)));
        // The chat reports node ids followed by this suffix: the collaboration with every non-word
        // character turned into an underscore, then the space, so a collaboration a.b c gives
        // _c__a_b_c_k__ followed by the space name.
        String suffix = "_c__" + ann[1].replaceAll("\\W", "_") + "_k__" + ann[2];
        // Same order as the documented array: logins first, then collaboration, space and the
        // three qualified ids.
        return new String[] { ann[0], bob, ann[1], ann[2], annPerson + suffix, bobPerson + suffix, role + suffix };
    }

    /**
     * A user property as a name and value pair.
     */
    static JSONObject p(String name, String value) {
        return new JSONObject().put("name", name).put("value", value);
    }

    /**
     * Posts a node or edge to the core resource as the user, failing on any status other than 200
     * with the body as message.
     */
    static void core(String[] user, String path, JSONObject json) throws Exception {
        HttpResponse<String> r = as(user[0], "POST", APP + "/core" + path, json.toString());
        assertEquals(200, r.statusCode(), r.body());
    }

    static HttpResponse<String> chat(String login, String method, String path, Object json) throws Exception {
        // A null json sends no body, as for GET.
        return as(login, method, CHAT + path, json == null ? null : json.toString());
    }

    static JSONObject post(String login, String group, String text, JSONArray attachments) throws Exception {
        // putOpt leaves attachments out entirely when null, so a plain message has no attachments
        // key.
        HttpResponse<String> r = chat(login, "POST", "/messages", new JSONObject().put("group", group).put("text", text).putOpt("attachments", attachments));
        assertEquals(200, r.statusCode(), r.body());
        return new JSONObject(r.body());
    }

    static HttpResponse<String> upload(String login, String name, String mime, String body) throws Exception {
        // The file name goes in the query string, so callers pass it already URL-encoded; the
        // password follows the test pattern, pw- then the login.
        return send("POST", CHAT + "/attachments?name=" + name, mime, body, login, "pw-" + login);
    }

    /**
     * Checks the status and that the body contains message; an empty message checks the status
     * only.
     */
    static void fails(HttpResponse<String> r, int status, String message) {
        assertEquals(status, r.statusCode(), r.body());
        assertTrue(r.body().contains(message), r.body());
    }

    @Test
    void givesTheGroupsOfTheModelAndCountsTheUnreadMessagesUntilRead() throws Exception {
        String[] room = room();
        // GET on the chat root gives the caller's state in the space.
        JSONObject state = new JSONObject(chat(room[0], "GET", "", null).body());
        assertEquals(List.of(room[2], room[3]), List.of(state.getString("collaborationName"), state.getString("knowledgeSpaceName")));
        assertEquals(List.of(room[4], "Ann Lee", false), List.of(state.getJSONObject("me").getString("personId"), state.getJSONObject("me").getString("name"),
                state.getJSONObject("me").getBoolean("rio")));
        JSONArray groups = state.getJSONArray("groups");
        // Ann sees two groups: all first, then the role she belongs to.
        assertEquals(2, groups.length());
        JSONObject all = groups.getJSONObject(0), pilots = groups.getJSONObject(1);
        // The all group lists both persons, Ann then Bob.
        assertEquals(List.of("all", "All", "all", room[4], room[5]), List.of(all.getString("id"), all.getString("name"), all.getString("kind"),
                all.getJSONArray("members").getJSONObject(0).getString("personId"), all.getJSONArray("members").getJSONObject(1).getString("personId")));
        // A role group's id is role: followed by the qualified role id, and Pilots has Ann alone
        // as member.
        assertEquals(List.of("role:" + room[6], "Pilots", "role", 1), List.of(pilots.getString("id"), pilots.getString("name"), pilots.getString("kind"),
                pilots.getJSONArray("members").length()));
        // Bob is not a pilot: he sees the group of all only
        JSONObject bobs = new JSONObject(chat(room[1], "GET", "", null).body());
        // Bob's display name comes from his person node, trimmed but not recased.
        assertEquals(List.of(1, "bob KAY"), List.of(bobs.getJSONArray("groups").length(), bobs.getJSONObject("me").getString("name")));

        JSONObject first = post(room[1], "all", "first", null);
        // A short pause so the second message gets a later date than the first, which the order,
        // lastMessage and before checks rely on.
        Thread.sleep(5);
        JSONObject second = post(room[1], "all", "second", null);
        all = new JSONObject(chat(room[0], "GET", "", null).body()).getJSONArray("groups").getJSONObject(0);
        // Both of Bob's messages are unread for Ann, and lastMessage is the newer one.
        assertEquals(2, all.getInt("unread"));
        assertEquals(second.getString("id"), all.getJSONObject("lastMessage").getString("id"));
        // the author's own messages are never unread
        assertEquals(0, new JSONObject(chat(room[1], "GET", "", null).body()).getJSONArray("groups").getJSONObject(0).getInt("unread"));
        // Marking all as read answers a fixed ok body and brings Ann's count back to zero.
        assertEquals("{\"ok\":true}", chat(room[0], "POST", "/read", new JSONObject().put("group", "all")).body());
        assertEquals(0, new JSONObject(chat(room[0], "GET", "", null).body()).getJSONArray("groups").getJSONObject(0).getInt("unread"));
        // pages of messages, in date order
        JSONArray page = new JSONArray(chat(room[0], "GET", "/messages?group=all", null).body());
        assertEquals(List.of(first.getString("id"), second.getString("id")), List.of(page.getJSONObject(0).getString("id"), page.getJSONObject(1).getString("id")));
        // With limit=1 the page keeps the newest message, so a short page ends at the latest one.
        assertEquals(second.getString("id"), new JSONArray(chat(room[0], "GET", "/messages?group=all&limit=1", null).body()).getJSONObject(0).getString("id"));
        // before is exclusive: the second message's own date leaves only first.
        page = new JSONArray(chat(room[0], "GET", "/messages?group=all&before=" + second.getLong("date"), null).body());
        assertEquals(1, page.length());
        assertEquals("first", page.getJSONObject(0).getString("text"));
    }

    @Test
    void postsAMessageOnAGroupAndPushesItOnTheChatTopic() throws Exception {
        String[] room = room();
        // The chat topic of Ann's collaboration and space.
        String topic = TopicManager.getTopic(GJaxbTopicDefinition.CHAT, room[2], room[3]);
        BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        WebSocket ws = WebsocketTest.open("/ws/pubsub/" + topic, received);
        // Waits up to about five seconds for the subscription to be registered before posting.
        for (int i = 0; i < 50 && TopicManager.getInstance().findTopic(topic) == null; i++) {
            Thread.sleep(100);
        }
        // Posted to the role group with padded text.
        JSONObject message = post(room[0], "role:" + room[6], "  ready to fly  ", null);
        // The answer carries the trimmed text, the group's display name and Ann as author.
        assertEquals(List.of("role:" + room[6], "Pilots", "ready to fly", room[4], "Ann Lee", false), List.of(message.getString("group"), message.getString("groupName"),
                message.getString("text"), message.getJSONObject("author").getString("personId"), message.getJSONObject("author").getString("name"),
                message.getJSONObject("author").getBoolean("rio")));
        JSONObject pushed = new JSONObject(received.poll(5, TimeUnit.SECONDS)).getJSONObject("event").getJSONObject("chatMessage");
        // The pushed chatMessage is identical to the HTTP answer.
        assertEquals(message.toString(), pushed.toString());
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        // After the socket is closed, the message is still read back as the first of the role
        // group.
        assertEquals(message.getString("id"), new JSONArray(chat(room[0], "GET", "/messages?group=role:" + room[6], null).body()).getJSONObject(0).getString("id"));
    }

    @Test
    void refusesHiddenOrUnknownGroupsAndEmptyOrTooLongMessages() throws Exception {
        String[] room = room();
        String pilots = "role:" + room[6];
        // Bob isn't in Pilots, so posting, reading and marking read there are all refused with
        // 403.
        fails(chat(room[1], "POST", "/messages", new JSONObject().put("group", pilots).put("text", "let me in")), 403, "");
        fails(chat(room[1], "GET", "/messages?group=" + pilots, null), 403, "");
        fails(chat(room[1], "POST", "/read", new JSONObject().put("group", pilots)), 403, "");
        // A role group that doesn't exist is refused to Ann with 403 too.
        fails(chat(room[0], "POST", "/messages", new JSONObject().put("group", "role:" + unique("none")).put("text", "hi")), 403, "");
        // Blank text with no attachment is refused as empty.
        fails(chat(room[0], "POST", "/messages", new JSONObject().put("text", "   ")), 500, "Empty message");
        // 10001 characters exceed the limit of 10000 by one, and the message states both counts.
        fails(chat(room[0], "POST", "/messages", new JSONObject().put("text", "x".repeat(10001))), 500, "Message too long (10001 characters, 10000 at most)");
        // An attachment id that no upload produced is named in the refusal.
        fails(chat(room[0], "POST", "/messages", new JSONObject().put("attachments", new JSONArray().put("nothing"))), 500, "Unknown attachment: nothing");
        // None of the refused posts reached the all group.
        assertEquals("[]", chat(room[0], "GET", "/messages?group=all", null).body());
    }

    @Test
    void uploadsAttachmentsThatMessagesCarryAndServesThemInTheirSpaceOnly() throws Exception {
        String[] room = room();
        // The name is a path with encoded backslash separators. Only its last segment, notes.txt,
        // is kept, the generic type becomes text/plain, and size 10 is the length of some notes.
        HttpResponse<String> r = upload(room[0], "C:%5Cdocs%5Cnotes.txt", "application/octet-stream", "some notes");
        JSONObject notes = new JSONObject(r.body());
        assertEquals(List.of("notes.txt", "text/plain", 10), List.of(notes.getString("name"), notes.getString("mime"), notes.getInt("size")));
        // The parameter after the semicolon is dropped from the stored type.
        JSONObject picture = new JSONObject(upload(room[0], "my%20pic.png", "image/png; q=1", "PNG").body());
        assertEquals("image/png", picture.getString("mime"));
        // a message of attachments only
        JSONObject message = post(room[1], "all", "", new JSONArray().put(notes.getString("id")).put(picture.getString("id")));
        // Each attachment in the message is the same object the upload answered.
        assertEquals(notes.toString(), message.getJSONArray("attachments").getJSONObject(0).toString());
        assertEquals(2, message.getJSONArray("attachments").length());

        HttpResponse<String> got = chat(room[1], "GET", "/attachments/" + notes.getString("id"), null);
        assertEquals("some notes", got.body());
        // A text file is served as an attachment, its name in the UTF-8 filename* form.
        assertEquals("attachment; filename*=UTF-8''notes.txt", got.headers().firstValue("Content-Disposition").orElse(null));
        got = chat(room[1], "GET", "/attachments/" + picture.getString("id"), null);
        // An image is served inline with its stored type, and the space in its name stays
        // percent-encoded.
        assertEquals(List.of("PNG", "image/png", "inline; filename*=UTF-8''my%20pic.png"), List.of(got.body(), got.headers().firstValue("Content-Type").orElse(""),
                got.headers().firstValue("Content-Disposition").orElse("")));
        // elsewhere, unknown, or empty
        assertEquals(404, as(spaceUser()[0], "GET", CHAT + "/attachments/" + notes.getString("id"), null).statusCode());
        assertEquals(404, chat(room[0], "GET", "/attachments/" + unique("none"), null).statusCode());
        // An empty upload is refused.
        fails(upload(room[0], "empty.txt", "text/plain", ""), 500, "Empty attachment");
    }

    @Test
    void answersThatNoSpeechToTextEngineTranscribesAValidRecording() throws Exception {
        String[] user = spaceUser();
        // Five bytes are sent under a mixed-case audio type with a codecs parameter.
        HttpResponse<String> r = send("POST", CHAT + "/transcribe?language=fr", "Audio/OGG; codecs=opus", "abcde", user[0], "pw-" + user[0]);
        // the type is read case-insensitively; the answer carries no made-up text
        assertEquals(503, r.statusCode(), r.body());
        // An empty recording is refused with a 500 and its own message.
        fails(send("POST", CHAT + "/transcribe", "audio/webm", "", user[0], "pw-" + user[0]), 500, "Empty recording");
        // A type that isn't audio is refused, and the message names the type received.
        fails(send("POST", CHAT + "/transcribe", "text/plain", "abc", user[0], "pw-" + user[0]), 500, "Not a recording: text/plain");
    }
}
