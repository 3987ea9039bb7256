/*
 * Builds WebApplicationExceptions whose response carries the given status and a JSON body with
 * message, origin and method. manageError turns any exception into such an answer and passes
 * JAX-RS exceptions through unchanged.
 */
package fr.belmerix.gind.generic.application;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An error answered to the REST client as JSON: the message, the failing class and method.
 */
public class GindWebApplicationException extends WebApplicationException {

    private static final long serialVersionUID = 1L;

    private static Logger LOG = LoggerFactory.getLogger(GindWebApplicationException.class.getName());

    /**
     * origin is the declaring class name and method is the method name. A null method leaves both
     * keys out of the body, since org.json removes a key put with null.
     */
    public GindWebApplicationException(Exception e, Response.Status status, Method method) {
        super(e, Response.status(status).type(MediaType.APPLICATION_JSON)
                .entity(body(e, method == null ? null : method.getDeclaringClass().getName(), method == null ? null : method.getName()).toString()).build());
    }

    public GindWebApplicationException(Exception e, Response.Status status, String origin) {
        super(e, Response.status(status).type(MediaType.APPLICATION_JSON).entity(body(e, origin, null).toString()).build());
    }

    private static JSONObject body(Exception e, String origin, String method) {
        JSONObject json = new JSONObject();
        // Falls back to the class name when there is no message, e.g. a bare NullPointerException
        // gives "java.lang.NullPointerException".
        json.put("message", e.getMessage() == null ? e.getClass().getName() : e.getMessage());
        json.put("origin", origin);
        json.put("method", method);
        return json;
    }

    /**
     * Always throws: a WebApplicationException as it is, any other exception as a 500 naming the resource.
     */
    public static void manageError(Exception e, Object resource) {
        // A WebApplicationException already carries its response, so it is rethrown without
        // logging or rewrapping. Other exceptions are logged and become a 500 whose origin is the
        // resource's class name and which has no method key.
        if (e instanceof WebApplicationException) {
            throw (WebApplicationException) e;
        }
        LOG.error(e.getMessage(), e);
        throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, resource == null ? null : resource.getClass().getName());
    }
}
