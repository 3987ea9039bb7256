package fr.belmerix.gind.rio.dw;

import fr.belmerix.gind.launcher.Configuration;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * The real program, started once per test run on a free localhost port and shared by the test
 * classes, with a small HTTP client to call it.
 */
public final class RunningApplication {

    public static final String APP = "/rio/generic-application";

    private static String base;

    private static RIOApplication app;

    /** The OpenStreetMap elements given to the Overpass stand-in ({"elements": [...]}). */
    static Path OVERPASS_DATA;

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    private RunningApplication() {
    }

    /**
     * The application starts lazily and only once per run; synchronized makes concurrent first
     * calls start it a single time.
     */
    public static synchronized String base() throws Exception {
        if (base == null) {
            Configuration conf = RIOApplication.loadConfiguration(RIOApplication.class.getResource("/rio.properties"));
            // The main port and the web port are both taken from ports the system reported free.
            int port = freePort(), webPort = freePort();
            conf.setPort(port);
            OVERPASS_DATA = Files.createTempFile("overpass", ".json");
            Map<String, String> settings = new HashMap<>(Map.of("port", String.valueOf(port), "proxy-port", String.valueOf(port),
                    "web-stand-ins-port", String.valueOf(webPort), "overpass-data", OVERPASS_DATA.toString()));
            // the web stand-ins on their free port
            for (String key : new String[] { "orthophoto-tiles", "overpass", "tools_r-iopiot" }) {
                // These configured URLs must exist and contain ":8092/", which is replaced by the
                // free web port; a missing key throws on the null.
                settings.put(key, ((String) conf.getProperties().get(key)).replace(":8092/", ":" + webPort + "/"));
            }
            // The settings go into both the properties and the map objects, so either kind of
            // lookup sees the chosen ports.
            conf.getProperties().putAll(settings);
            conf.getMapObjects().putAll(settings);
            app = RIOApplication.start(conf);
            // base is set only after start succeeds, so a failed start is retried by the next
            // call.
            base = "http://localhost:" + port;
        }
        return base;
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    public static RIOApplication app() throws Exception {
        // Calling base() first ensures app has been started before it is returned.
        base();
        return app;
    }

    /** Sends a request as the given user (no Authorization header when login is null). */
    public static HttpResponse<String> send(String method, String path, String contentType, String body, String login, String password) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            b.header("Content-Type", contentType);
        }
        if (login != null) {
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8)));
        }
        return CLIENT.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Sends JSON as the default administrator. */
    public static HttpResponse<String> admin(String method, String path, String json) throws Exception {
        // JSON bodies are sent with the content type; a null json sends neither body nor content
        // type.
        return send(method, path, json == null ? null : "application/json", json, "admin", "admin");
    }
}
