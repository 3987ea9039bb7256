/*
 * Jetty WebSocket servlet for chat: its constructor calls the EndpointHandler builder, then
 * configure registers the chat package's Endpoint class as the socket for each upgraded
 * connection.
 */
package fr.belmerix.gind.generic.application.websocket.chat;

import org.eclipse.jetty.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.websocket.server.JettyWebSocketServletFactory;

public class ChatServerServlet extends JettyWebSocketServlet {

    private static final long serialVersionUID = 1L;

    public ChatServerServlet() {
        EndpointHandler.EndpointHandlerBuilder.buildEndpointHandler();
    }

    @Override
    public void configure(JettyWebSocketServletFactory factory) {
        factory.register(Endpoint.class);
    }
}
