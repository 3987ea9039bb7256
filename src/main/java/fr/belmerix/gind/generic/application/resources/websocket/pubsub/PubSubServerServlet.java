package fr.belmerix.gind.generic.application.resources.websocket.pubsub;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class PubSubServerServlet extends WebSocketServlet {

    private static final long serialVersionUID = 1L;

    public PubSubServerServlet() {
        EndpointHandler.EndpointHandlerBuilder.buildEndpointHandler();
    }

    @Override
    public void configure(WebSocketServletFactory factory) {
        factory.register(Endpoint.class);
        factory.getPolicy().setAsyncWriteTimeout(0);
        factory.getPolicy().setIdleTimeout(0);
    }
}
