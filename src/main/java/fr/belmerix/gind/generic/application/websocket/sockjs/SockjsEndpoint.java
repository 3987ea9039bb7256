/*
 * Jetty WebSocket endpoint: Jetty finds its connect, message, close and error callbacks through
 * the annotations and calls them for one connection's events.
 */
package fr.belmerix.gind.generic.application.websocket.sockjs;

import java.io.IOException;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

/**
 * The annotation alone lets Jetty detect the callbacks below, so no base class or listener
 * interface is needed.
 */
@WebSocket
public class SockjsEndpoint {

    private Session session_;

    public SockjsEndpoint() {
    }

    /**
     * Returns the session_ field as is, without null checks.
     */
    public Session getSession(){
        return session_;
    }

    @OnWebSocketConnect
    public void onConnect(final Session session) {
    }

    /**
     * The String parameter makes Jetty route text frames here.
     */
    @OnWebSocketMessage
    public void onMessage(Session session, String message) throws IOException {
    }

    /**
     * Jetty passes the WebSocket close status code and reason text.
     */
    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
    }

    @OnWebSocketError
    public void onError(Throwable t) {
    }
}
