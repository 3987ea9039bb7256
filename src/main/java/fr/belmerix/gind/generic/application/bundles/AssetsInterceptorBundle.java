/*
 * Adds one servlet per bundle to answer GET requests under uriPath. The answer is a
 * resources-folder file when ExternalModifierResource resolves the path, otherwise the classpath
 * resource under resourcePath, else a 404. Text-like answers are decoded as UTF-8 and passed
 * through ApplicationNameModifierResource before being written.
 */
package fr.belmerix.gind.generic.application.bundles;

import fr.belmerix.gind.generic.application.bundles.modifier.ApplicationNameModifierResource;
import fr.belmerix.gind.generic.application.bundles.modifier.ExternalModifierResource;
import fr.belmerix.gind.generic.application.configuration.GenericConfiguration;

import io.dropwizard.core.ConfiguredBundle;
import io.dropwizard.core.setup.Environment;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Serves the web assets: the classpath folder resourcePath at uriPath, and the resources folder
 * at uriPath/resourcesFolder/. Text assets get the application's name put in.
 */
public class AssetsInterceptorBundle implements ConfiguredBundle<GenericConfiguration> {

    private final String resourcePath;

    private final String uriPath;

    private final ExternalModifierResource externalModifier;

    private final ApplicationNameModifierResource nameModifier;

    public AssetsInterceptorBundle(String resourcePath, String uriPath, ExternalModifierResource externalModifier, ApplicationNameModifierResource nameModifier) {
        this.resourcePath = resourcePath;
        this.uriPath = uriPath;
        this.externalModifier = externalModifier;
        this.nameModifier = nameModifier;
    }

    @Override
    public void run(GenericConfiguration configuration, Environment environment) {
        // The servlet name is derived from uriPath, e.g. "/webjars" gives "assets_webjars", so
        // bundles mounted on different paths register under different names.
        environment.servlets().addServlet("assets" + uriPath.replace('/', '_'), new HttpServlet() {
            private static final long serialVersionUID = 1L;

            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                // getPathInfo is what follows uriPath; a request for uriPath itself has none and
                // is treated as "/".
                String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
                byte[] content = null;
                // The resources folder is checked first, so a file there wins over a classpath
                // asset of the same path. find returns null for any path not under
                // /resourcesFolder/.
                File external = externalModifier.find(path);
                if (external != null) {
                    content = Files.readAllBytes(external.toPath());
                } else if (!path.contains("..")) {
                    try (InputStream in = AssetsInterceptorBundle.class.getResourceAsStream(resourcePath + path)) {
                        content = in == null ? null : in.readAllBytes();
                    }
                }
                if (content == null) {
                    resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                    return;
                }
                // The type is guessed from the file name alone. Text, JavaScript, JSON and XML
                // types get the name substitution. Every other type is written byte for byte, and
                // an unknown type is sent as application/octet-stream.
                String type = URLConnection.guessContentTypeFromName(path);
                if (type != null && (type.startsWith("text/") || type.endsWith("javascript") || type.endsWith("json") || type.endsWith("xml"))) {
                    content = nameModifier.modify(new String(content, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                }
                resp.setContentType(type == null ? "application/octet-stream" : type);
                resp.getOutputStream().write(content);
            }
        }).addMapping(uriPath + "/*");
    }
}
