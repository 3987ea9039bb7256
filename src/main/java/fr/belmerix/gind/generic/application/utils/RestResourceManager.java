package fr.belmerix.gind.generic.application.utils;

import io.dropwizard.core.setup.Environment;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the REST resources of the application and registers them all in Jersey at once.
 */
public class RestResourceManager {

    private final Environment env;

    private final List<Object> resources = new ArrayList<Object>();

    public RestResourceManager(Environment env) {
        this.env = env;
    }

    /**
     * Nothing reaches Jersey until registerAllResources. A resource added after that call is never
     * registered.
     */
    public void addResource(Object resource) {
        resources.add(resource);
    }

    public void registerAllResources() {
        // Resources are registered in the order they were added.
        resources.forEach(r -> env.jersey().register(r));
    }
}
