package fr.belmerix.gind.generic.application.auth;

import java.security.Principal;

/**
 * The Basic authentication filter of the application: Dropwizard's own.
 */
public class BasicCredentialAuthFilter<P extends Principal> {

    /**
     * Adds nothing to Dropwizard's builder. It only lets callers name it from this package.
     */
    public static class Builder<P extends Principal> extends io.dropwizard.auth.basic.BasicCredentialAuthFilter.Builder<P> {
    }
}
