/*
 * A GindWebApplicationException fixed at status 500, with no origin or method.
 */
package fr.belmerix.gind.generic.application;

import jakarta.ws.rs.core.Response;

/**
 * A 500 error answered with the cause's message.
 */
public class RestWebApplicationException extends GindWebApplicationException {

    private static final long serialVersionUID = 1L;

    public RestWebApplicationException(Exception e) {
        // The cast selects the String constructor, since a bare null would match both it and the
        // Method one.
        super(e, Response.Status.INTERNAL_SERVER_ERROR, (String) null);
    }
}
