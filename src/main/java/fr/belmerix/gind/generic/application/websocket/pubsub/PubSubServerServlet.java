/*
 * Jetty WebSocket servlet for publish/subscribe. Like the chat servlet, it calls the
 * EndpointHandler builder when constructed, but it registers this package's Endpoint class
 * instead.
 */
package fr.belmerix.gind.generic.application.websocket.pubsub;

import fr.belmerix.gind.generic.application.websocket.chat.EndpointHandler;

import java.time.Duration;

import org.eclipse.jetty.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.websocket.server.JettyWebSocketServletFactory;

public class PubSubServerServlet extends JettyWebSocketServlet {

    private static final long serialVersionUID = 1L;

    public PubSubServerServlet() {
        EndpointHandler.EndpointHandlerBuilder.buildEndpointHandler();
    }

    @Override
    public void configure(JettyWebSocketServletFactory factory) {
        factory.register(Endpoint.class);
        // A zero idle timeout, so Jetty does not close quiet subscriber connections for
        // inactivity.
        factory.setIdleTimeout(Duration.ZERO);
    }
}
