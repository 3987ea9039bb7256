/*
 * Checks the two websocket endpoints, publish/subscribe by topic and chat rooms, with clients
 * built by open, which other tests reuse to wait for pushes. Each client puts what it receives in
 * a queue that the test polls with a timeout, so a null poll means nothing arrived in that time.
 */
package fr.belmerix.gind.rio.dw;

import static org.junit.jupiter.api.Assertions.assertEquals;

import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WebsocketTest {

    /** A websocket client that queues the text messages it receives. */
    static WebSocket open(String path, BlockingQueue<String> received) throws Exception {
        // The address is the application's HTTP base with its scheme switched to ws; the handshake
        // must finish within ten seconds.
        return HttpClient.newHttpClient().newWebSocketBuilder()
                .buildAsync(URI.create(RunningApplication.base().replace("http:", "ws:") + path), new WebSocket.Listener() {
                    // a long message comes in parts
                    private final StringBuilder parts = new StringBuilder();

                    @Override
                    public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
                        // Fragments build up until the last one, then the whole message is queued
                        // and the buffer emptied for the next.
                        parts.append(data);
                        if (last) {
                            received.add(parts.toString());
                            parts.setLength(0);
                        }
                        // The JDK client delivers another message only after request, so without
                        // it the listener would stop after the first.
                        ws.request(1);
                        // Returning null lets the client reuse the data at once; it has already
                        // been copied into parts.
                        return null;
                    }
                }).get(10, TimeUnit.SECONDS);
    }

    @Test
    void aSubscriberReceivesWhatTheWebsocketCommandSendsToItsTopic() throws Exception {
        String topic = "topic_" + UUID.randomUUID();
        BlockingQueue<String> mine = new LinkedBlockingQueue<>();
        BlockingQueue<String> other = new LinkedBlockingQueue<>();
        WebSocket ws = open("/ws/pubsub/" + topic, mine);
        WebSocket otherWs = open("/ws/pubsub/other_" + topic, other);
        GJaxbGetResult result = new GJaxbGetResult();
        result.setWebsocketId(topic);
        result.setJsonResult("{\"value\":42}");
        // the subscription is registered when the server side connects
        String message = null;
        // getResult is retried with a 100 ms poll, at most 50 times, since the first calls may
        // come before the subscription exists.
        for (int i = 0; i < 50 && message == null; i++) {
            // The result's websocket id is the topic, and its JSON text is expected unchanged at
            // that topic's subscriber.
            RunningApplication.app().getWebsocketCommand().getResult(result);
            message = mine.poll(100, TimeUnit.MILLISECONDS);
        }
        assertEquals("{\"value\":42}", message);
        // A topic whose name merely contains the first one receives nothing.
        assertEquals(null, other.poll(200, TimeUnit.MILLISECONDS));
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        otherWs.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
    }

    @Test
    void aChatMessageReachesTheOtherClientsOfItsRoomOnly() throws Exception {
        String room = "/ws/chat/room_" + UUID.randomUUID();
        BlockingQueue<String> sender = new LinkedBlockingQueue<>();
        BlockingQueue<String> reader = new LinkedBlockingQueue<>();
        BlockingQueue<String> elsewhere = new LinkedBlockingQueue<>();
        WebSocket a = open(room, sender);
        WebSocket b = open(room, reader);
        WebSocket c = open(room + "_other", elsewhere);
        a.sendText("hello", true).join();
        assertEquals("hello", reader.poll(5, TimeUnit.SECONDS));
        // The sender gets no echo of its own message, and a client in another room gets nothing.
        assertEquals(null, sender.poll(200, TimeUnit.MILLISECONDS));
        assertEquals(null, elsewhere.poll(200, TimeUnit.MILLISECONDS));
        for (WebSocket ws : new WebSocket[] { a, b, c }) {
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        }
    }
}
