package fr.belmerix.gind.generic.application.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.jaxrs2.Reader;
import io.swagger.v3.oas.integration.SwaggerConfiguration;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.info.Info;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Programmatic OpenAPI generation (swagger-core v3 + JAX-RS reader). For
 * each registered application, the registry stores a lazy closure that
 * produces the OpenAPI JSON on demand. The result is cached by {@code app}.
 */
public final class OpenApiRegistry {

    /**
     * NON_NULL leaves out the many unset fields of the swagger model, so the JSON has no null
     * entries.
     */
    private static final ObjectMapper OPENAPI_MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /**
     * Cached JSON per app; an entry exists only after a first getJson() since the last
     * registration.
     */
    private static final ConcurrentHashMap<String, String> JSON_BY_APP = new ConcurrentHashMap<>();
    /** Lazy closure: invoked only on first JSON request for a given app. */
    private static final ConcurrentHashMap<String, Supplier<String>> BUILDER_BY_APP = new ConcurrentHashMap<>();

    private OpenApiRegistry() {}

    /**
     * Upsert: one new call with fresh values (title/version/resources)
     * overwrites the builder. The cache is reset so the next {@link #getJson(String)}
     * rebuilds with the new parameters.
     */
    public static void registerOrUpdate(String app, String title, String version, Set<Class<?>> resourceClasses) {
        // Copying protects the closure from later changes to the caller's set and rejects null
        // elements.
        Set<Class<?>> classes = Set.copyOf(resourceClasses);
        BUILDER_BY_APP.put(app, () -> build(app, title, version, classes));
        // The builder is replaced before the cache is removed, so a rebuild after this line uses
        // the new parameters.
        JSON_BY_APP.remove(app);  // invalidate: next getJson() rebuilds
    }

    private static String build(String app, String title, String version, Set<Class<?>> resourceClasses) {
        try {
            OpenAPI base = new OpenAPI()
                    .info(new Info().title(title).version(version));

            // Config id is made from the app; each build reads with a fresh reader, so no swagger
            // context is shared or reused between builds.
            SwaggerConfiguration cfg = new SwaggerConfiguration()
                    .openAPI(base)
                    .prettyPrint(true)
                    .id("openapi-" + app)
                    // the reader gets the exact list of resource classes
                    .resourceClasses(resourceClasses.stream().map(Class::getName).collect(Collectors.toSet()));

            // The reader scans exactly the listed classes with the current configuration.
            OpenAPI raw = new Reader(cfg).read(resourceClasses);

            return OPENAPI_MAPPER.writeValueAsString(raw);
        } catch (Exception e) {
            // Every failure becomes unchecked so the method can run inside the Supplier; it
            // surfaces at getJson().
            throw new RuntimeException("Failed to build OpenAPI for app=" + app, e);
        }
    }

    /** Returns the generated JSON, lazily rebuilt after an update. */
    public static String getJson(String app) {
        // Unknown app gives null instead of an exception; callers must handle that case.
        Supplier<String> builder = BUILDER_BY_APP.get(app);
        if (builder == null) return null;
        // computeIfAbsent builds at most once per app until the next registration; if the build
        // fails nothing is cached and the next call tries again.
        return JSON_BY_APP.computeIfAbsent(app, a -> builder.get());
    }

    /**
     * Live key view of the registry, not a copy; it reflects later registrations.
     */
    public static Set<String> apps() {
        return BUILDER_BY_APP.keySet();
    }
}
