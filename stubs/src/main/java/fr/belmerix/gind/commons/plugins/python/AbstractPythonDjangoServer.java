/* Stand-in for the platform's embedded Python web server plug-in: starts its processes into the caller's list. */
package fr.belmerix.gind.commons.plugins.python;

import java.util.List;

public abstract class AbstractPythonDjangoServer extends AbstractPythonModule {

    public abstract void start(List<Process> processes) throws Exception;
}
