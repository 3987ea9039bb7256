/* Stand-in for the platform's Dropwizard settings generator: a yml file in a temporary folder. */
package fr.belmerix.gind.commons.utils.yaml;

import fr.belmerix.gind.launcher.Configuration;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class YMLConfigGenerator {

    /** A simple server on the configuration's host and port, application at /, admin at /admin, logging at INFO. */
    public static URL generate(Configuration conf, String name) throws Exception {
        String yml = "server:\n"
                + "  type: simple\n"
                + "  applicationContextPath: /\n"
                + "  adminContextPath: /admin\n"
                + "  connector:\n"
                + "    type: http\n"
                + "    bindHost: " + conf.getHost() + "\n"
                + "    port: " + conf.getPort() + "\n"
                + "logging:\n"
                + "  level: INFO\n";
        File dir = Files.createTempDirectory("dw-" + name.replaceAll("[^A-Za-z0-9_-]", "_")).toFile();
        dir.deleteOnExit();
        File file = new File(dir, name.replaceAll("[^A-Za-z0-9_-]", "_") + ".yml");
        Files.writeString(file.toPath(), yml, StandardCharsets.UTF_8);
        file.deleteOnExit();
        return file.toURI().toURL();
    }
}
