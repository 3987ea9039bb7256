/*
 * Process-wide registry of websocket endpoint objects: a lazily created singleton around a
 * concurrent set that endpoints join on connect and leave on close or error.
 */
package fr.belmerix.gind.generic.application.websocket.chat;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps every websocket endpoint that is open on the chat, pubsub and sockjs servlets.
 */
public class EndpointHandler {

    private static EndpointHandler INSTANCE;

    /**
     * The concurrent set lets websocket threads add, remove and iterate at the same time without
     * ConcurrentModificationException. getEndpoints returns this live set.
     */
    private final Set<Object> endpoints = ConcurrentHashMap.newKeySet();

    private EndpointHandler() {
    }

    public static synchronized EndpointHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new EndpointHandler();
        }
        return INSTANCE;
    }

    public void add(Object endpoint) {
        endpoints.add(endpoint);
    }

    public Set<Object> getEndpoints() {
        return endpoints;
    }

    public void removeByInstance(Object endpoint) {
        endpoints.remove(endpoint);
    }

    public static class EndpointHandlerBuilder {

        public static EndpointHandler buildEndpointHandler() {
            return getInstance();
        }
    }
}
