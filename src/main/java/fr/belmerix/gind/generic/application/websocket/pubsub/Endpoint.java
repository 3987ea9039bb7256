/*
 * Jetty websocket endpoint for pubsub subscribers. On connect it joins both the EndpointHandler
 * set and TopicManager. On close or error, close() removes it from both.
 */
package fr.belmerix.gind.generic.application.websocket.pubsub;

import fr.belmerix.gind.generic.application.websocket.chat.EndpointHandler;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

/**
 * A subscriber on /ws/pubsub/&lt;topic&gt;: it receives what TopicManager broadcasts on its topic.
 */
@WebSocket
public class Endpoint {

    private Session session;

    public Session getSession() {
        return session;
    }

    @OnWebSocketConnect
    public void onConnect(Session session) {
        // The session is stored before either registration, so the endpoint is never registered
        // without one.
        this.session = session;
        EndpointHandler.getInstance().add(this);
        TopicManager.getInstance().addTopic(this);
    }

    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
        close();
    }

    @OnWebSocketError
    public void onError(Throwable t) {
        close();
    }

    private void close() {
        TopicManager.getInstance().removeEndpoint(this);
        EndpointHandler.getInstance().removeByInstance(this);
    }
}
