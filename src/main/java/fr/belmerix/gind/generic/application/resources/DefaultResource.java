package fr.belmerix.gind.generic.application.resources;

import io.swagger.annotations.Api;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("/{app}/generic-application/default")
@Api(value = "/default")
@Produces({ MediaType.APPLICATION_JSON })
public class DefaultResource {

	@GET
	@Path("/ping")
	public String ping() throws Exception {
		// Fixed JSON body, usable as a liveness check.
		return "{\"message\": \"pong\"}";
	}
}
