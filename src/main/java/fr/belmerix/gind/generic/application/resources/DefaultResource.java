/*
 * Answers GET /{app}/generic-application/default/ping with a fixed JSON body whose message is
 * "pong", which gives a liveness check that needs no other state.
 */
package fr.belmerix.gind.generic.application.resources;

import io.swagger.annotations.Api;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

@Path("/{app}/generic-application/default")
@Api(value = "/default")
@Produces({ MediaType.APPLICATION_JSON })
public class DefaultResource {

	@GET
	@Path("/ping")
	public String ping() throws Exception {
		return "{\"message\": \"pong\"}";
	}
}
