/* Stand-in for the platform launcher's configuration: host, port, the settings file's url and its properties. */
package fr.belmerix.gind.launcher;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class Configuration {

    private String host = "localhost";

    private int port;

    private URL url;

    private Map<String, Object> properties = new HashMap<String, Object>();

    private Map<String, Object> mapObjects = new HashMap<String, Object>();

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public URL getUrl() {
        return url;
    }

    public void setUrl(URL url) {
        this.url = url;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    /** The settings' `version` entry. */
    public String getVersion() {
        return (String) properties.get("version");
    }

    public Map<String, Object> getMapObjects() {
        return mapObjects;
    }
}
