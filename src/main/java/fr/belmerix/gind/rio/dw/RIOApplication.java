package fr.belmerix.gind.rio.dw;

import fr.belmerix.gind.generic.application.DWApplicationService;
import fr.belmerix.gind.generic.application.resources.DefaultResource;
import fr.belmerix.gind.generic.application.utils.RestResourceManager;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.rio.dw.resources.IndoorPedestrianNetworkResource;

import io.dropwizard.core.setup.Environment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * The start of the gateway: reads the settings file (rio.properties on the classpath, or the file
 * given as first argument), boots the application and runs Dropwizard's server on the yml that the
 * boot generated.
 */
public class RIOApplication extends DWApplicationService {

    public RIOApplication() throws Exception {
        super();
    }

    public static Configuration loadConfiguration(URL settings) throws Exception {
        Properties props = new Properties();
        try (InputStream in = settings.openStream()) {
            props.load(in);
        }
        Configuration conf = new Configuration();
        conf.setUrl(settings);
        props.stringPropertyNames().forEach(k -> conf.getProperties().put(k, props.getProperty(k)));
        conf.setHost(props.getProperty("host"));
        conf.setPort(Integer.parseInt(props.getProperty("port")));
        return conf;
    }

    public static RIOApplication start(Configuration conf) throws Exception {
        RIOApplication app = new RIOApplication();
        app.boot(conf);
        app.run("server", new File(app.getYmlConfig().toURI()).getPath());
        return app;
    }

    @Override
    public void doRun(io.dropwizard.core.Configuration configuration, Environment env, RestResourceManager resourcesManager) throws Exception {
        activatePubSubServerServlet(env);
        resourcesManager.addResource(new DefaultResource());
        resourcesManager.addResource(new IndoorPedestrianNetworkResource());
    }

    public static void main(String[] args) throws Exception {
        URL settings = args.length > 0 ? new File(args[0]).toURI().toURL() : RIOApplication.class.getResource("/rio.properties");
        start(loadConfiguration(settings));
    }
}
