/*
 * Jetty websocket endpoint for chat rooms, where the room is the path of the socket's upgrade
 * request, so every socket opened on /ws/chat/team shares one room. Endpoints join the shared
 * EndpointHandler set on connect and leave it on close or error; onMessage scans that set to relay
 * messages.
 */
package fr.belmerix.gind.generic.application.websocket.chat;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WriteCallback;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;

/**
 * A chat socket: each text message is relayed to the other sockets open on the same path.
 */
@WebSocket
public class Endpoint {

    private Session session;

    public Session getSession() {
        return session;
    }

    private String room() {
        return session.getUpgradeRequest().getRequestURI().getPath();
    }

    @OnWebSocketConnect
    public void onConnect(Session session) {
        // The session is stored before the endpoint joins the set, so any Endpoint that another
        // socket finds there already has one.
        this.session = session;
        EndpointHandler.getInstance().add(this);
    }

    @OnWebSocketMessage
    public void onMessage(Session session, String message) {
        for (Object o : EndpointHandler.getInstance().getEndpoints()) {
            // The set also holds other endpoint classes, hence the instanceof test; the sender and
            // closed sessions are skipped. Sends are asynchronous with a no-op callback, so a
            // failed delivery is not reported.
            if (o != this && o instanceof Endpoint && ((Endpoint) o).getSession().isOpen() && ((Endpoint) o).room().equals(room())) {
                ((Endpoint) o).getSession().getRemote().sendString(message, WriteCallback.NOOP);
            }
        }
    }

    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
        EndpointHandler.getInstance().removeByInstance(this);
    }

    @OnWebSocketError
    public void onError(Throwable t) {
        EndpointHandler.getInstance().removeByInstance(this);
    }
}
