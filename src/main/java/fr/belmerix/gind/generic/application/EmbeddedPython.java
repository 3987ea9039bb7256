/*
 * Runs Python as an external interpreter and starts Django servers on it. When the
 * "python-embedded" property is "true", init kills running processes that match "python", checks
 * the interpreter with --version, then upgrades setuptools and wheel through pip. It then starts
 * each Django server registered with the plugin manager, in the mode worked out at construction.
 * Each server receives the shared processToKill list, which stop later destroys and clears.
 */
package fr.belmerix.gind.generic.application;

import fr.belmerix.gind.commons.plugins.python.AbstractPythonDjangoServer;
import fr.belmerix.gind.commons.plugins.python.AbstractPythonModule;
import fr.belmerix.gind.commons.plugins.python.PythonPluginsManager;
import fr.belmerix.gind.commons.utils.process.ProcessHelper;
import fr.belmerix.gind.launcher.Configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmbeddedPython {
    private static Logger LOG = LoggerFactory.getLogger(EmbeddedPython.class.getName());

    /**
     * Bare command name, found on the PATH; every command this class launches starts with it.
     */
    private String pythonExec = "python";

    /**
     * Synchronized list handed to each server's start; stop acts only on what it holds at that
     * moment.
     */
    private List<Process> processToKill = Collections.synchronizedList(new ArrayList<>());
    private static EmbeddedPython INSTANCE = null;
    /**
     * Stays DEV unless the constructor finds "/bin/" in the working directory path.
     */
    private AbstractPythonModule.ModeType mode = AbstractPythonModule.ModeType.DEV;

    private EmbeddedPython() throws Exception {
        // The canonical path has no trailing slash, so /opt/app/bin/run gives PROD while
        // /opt/app/bin stays DEV.
        if (new File(".").getCanonicalPath().contains("/bin/")) {
            this.mode = AbstractPythonModule.ModeType.PROD;
        }
    }

    public static EmbeddedPython getInstance() throws Exception {
        // Created on first call only, so later calls reuse the same instance and the mode computed
        // once.
        if (INSTANCE == null) {
            INSTANCE = new EmbeddedPython();
        }
        return INSTANCE;
    }


    public void init(Configuration conf) throws Exception {
        // Boolean.valueOf is true only for "true" in any case; a missing property (null) gives
        // false and init does nothing.
        boolean pythonEmbedded = Boolean.valueOf((String) conf.getProperties().get("python-embedded"));
        if (pythonEmbedded) {
            deleteOldPythonIfExist();
            String version = getPythonVersion();
            if (version != null) {
                // Runs only when assertions are enabled; the check is a substring test on the full
                // output, such as "Python 3.8.5\n".
                assert (version.contains("3.8.5")) : "No valid python version (3.8.5 is required)";
                installDefaultLibrairies();
                // Iterates over a copy of the registered servers.
                List<AbstractPythonDjangoServer> pythonDjangoServers = new ArrayList<>(PythonPluginsManager.getInstance().getDjangoServers().values());
                for (AbstractPythonDjangoServer server : pythonDjangoServers) {
                    // The mode is set before start so each server starts with it.
                    server.setMode(this.mode);
                    server.start(processToKill);
                }
            } else {
                LOG.warn("Python interpreter is not installed. All python application will be not loaded !!!");
            }
        }
    }


    public void stop() throws Exception {
        // destroy only requests termination; clearing the list makes a second stop a no-op.
        this.processToKill.forEach((p) -> p.destroy());
        this.processToKill.clear();
    }


    public String getPythonVersion() {
        // Stays null if the process cannot start or exits non-zero, because the exception is
        // caught below.
        String version = null;

        try {
            ProcessBuilder processBuilder = new ProcessBuilder();
            processBuilder.command(this.pythonExec, "--version");

            System.out.println("\tpython> " + processBuilder.command());

            Process process = processBuilder.start();

            StringBuilder output = new StringBuilder();

            BufferedReader reader =
                    new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line + "\n");
                System.out.println("\tpython> " + line);
            }

            // Standard output is drained before waiting, so the child cannot stall on a full pipe.
            int exitVal = process.waitFor();
            reader.close();

            if (exitVal == 0) {
                System.out.println("\tpython> Success!");
            } else {
                // Standard error is read only after a non-zero exit, just to echo it.
                BufferedReader errorReader =
                        new BufferedReader(new InputStreamReader(process.getErrorStream()));
                while ((line = errorReader.readLine()) != null) {
                    System.out.println("\tpython_err> " + line);
                }
                // Caught by the handler below, so the method returns null.
                throw new Exception("Impossible to get python version !!!");
            }

            version = output.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * A non-zero exit throws out of init before any Django server starts.
     */
    public void installDefaultLibrairies() throws Exception {
        ProcessBuilder processBuilder = new ProcessBuilder();
        // Pins setuptools to 49.6.0 and upgrades wheel to its latest release.
        processBuilder.command(this.pythonExec, "-m", "pip", "install", "--upgrade", "setuptools==49.6.0", "wheel");

        System.out.println("\tpython> " + processBuilder.command());

        Process process = processBuilder.start();

        BufferedReader reader =
                new BufferedReader(new InputStreamReader(process.getInputStream()));

        String line;
        while ((line = reader.readLine()) != null) {
            System.out.println("\tpython> " + line);
        }

        int exitVal = process.waitFor();
        reader.close();

        if (exitVal == 0) {
            System.out.println("Success!");
        } else {
            BufferedReader errorReader =
                    new BufferedReader(new InputStreamReader(process.getErrorStream()));
            while ((line = errorReader.readLine()) != null) {
                System.out.println("\tpython_err> " + line);
            }
            throw new Exception("Impossible to upgrade python !!!");
        }

    }

    // Kills every running process whose command matches "python" and waits briefly for each to exit.
    private void deleteOldPythonIfExist() throws IOException {
        List<ProcessHandle> phs = ProcessHelper.findProcesses(".*python.*");
        for (ProcessHandle ph : phs) {
            Runtime rt = Runtime.getRuntime();
            Process p = null;
            // Windows is detected by "windows" in os.name; every other system gets kill -9.
            if (System.getProperty("os.name").toLowerCase().indexOf("windows") > -1) {
                p = rt.exec("taskkill /F /PID " + ph.pid());
            } else {
                p = rt.exec("kill -9 " + ph.pid());
            }
            CompletableFuture<ProcessHandle> onExit = ph.onExit();
            try {
                // Waits up to 3000 ms per process; a timeout is printed and the loop moves on to
                // the next process.
                onExit.get(3000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                e.printStackTrace();
            }
            // Prints once the process has exited; if it already has, this runs at once on this
            // thread.
            onExit.thenAccept(exitedHandle -> {
                System.out.printf("PID %d terminated%n", exitedHandle.pid());
            });
        }
    }

}
