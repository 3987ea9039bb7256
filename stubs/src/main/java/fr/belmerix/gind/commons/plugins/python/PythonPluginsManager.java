/* Stand-in for the platform's Python plug-in registry: the web server plug-ins by name (none are shipped). */
package fr.belmerix.gind.commons.plugins.python;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PythonPluginsManager {

    private static final PythonPluginsManager INSTANCE = new PythonPluginsManager();

    private final Map<String, AbstractPythonDjangoServer> djangoServers = new ConcurrentHashMap<String, AbstractPythonDjangoServer>();

    public static PythonPluginsManager getInstance() {
        return INSTANCE;
    }

    public Map<String, AbstractPythonDjangoServer> getDjangoServers() {
        return djangoServers;
    }
}
