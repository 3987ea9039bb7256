/*
 * A Jetty WebSocket servlet: each new instance first calls the endpoint handler builder, and
 * configure then registers SockjsEndpoint as the endpoint class with the factory that Jetty passes
 * in.
 */
package fr.belmerix.gind.generic.application.websocket.sockjs;

import org.eclipse.jetty.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.websocket.server.JettyWebSocketServletFactory;

import fr.belmerix.gind.generic.application.websocket.chat.EndpointHandler.EndpointHandlerBuilder;

public class SockJSServerServlet extends JettyWebSocketServlet {

	private static final long serialVersionUID = 1L;

	public SockJSServerServlet() {
		EndpointHandlerBuilder.buildEndpointHandler();
	}

	@Override
	public void configure(JettyWebSocketServletFactory factory) {
		factory.register(SockjsEndpoint.class);
	}

}
