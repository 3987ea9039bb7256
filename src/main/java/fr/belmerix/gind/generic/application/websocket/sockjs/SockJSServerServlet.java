package fr.belmerix.gind.generic.application.websocket.sockjs;

import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

import fr.belmerix.gind.generic.application.websocket.chat.EndpointHandler.EndpointHandlerBuilder;

public class SockJSServerServlet extends WebSocketServlet {

	private static final long serialVersionUID = 1L;

	public SockJSServerServlet() {
		EndpointHandlerBuilder.buildEndpointHandler();
	}

	@Override
	public void configure(WebSocketServletFactory factory) {
		factory.register(Endpoint.class);
	}

}
