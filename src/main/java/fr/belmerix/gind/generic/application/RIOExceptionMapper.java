package fr.belmerix.gind.generic.application;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers every exception of a resource as JSON: a WebApplicationException keeps its own answer,
 * any other one becomes a 500 with its message.
 */
public class RIOExceptionMapper implements ExceptionMapper<Exception> {

    private static Logger LOG = LoggerFactory.getLogger(RIOExceptionMapper.class.getName());

    @Override
    public Response toResponse(Exception e) {
        // Returned as built, so the JSON body of GindWebApplicationException is kept. Such
        // exceptions are not logged here.
        if (e instanceof WebApplicationException) {
            return ((WebApplicationException) e).getResponse();
        }
        LOG.error(e.getMessage(), e);
        JSONObject json = new JSONObject();
        // The body holds only message, with no origin or method, unlike
        // GindWebApplicationException.
        json.put("message", e.getMessage() == null ? e.getClass().getName() : e.getMessage());
        return Response.status(Response.Status.INTERNAL_SERVER_ERROR).type(MediaType.APPLICATION_JSON).entity(json.toString()).build();
    }
}
