/* Stand-in for the platform's process helper: the running processes whose command line matches a pattern. */
package fr.belmerix.gind.commons.utils.process;

import java.util.List;
import java.util.stream.Collectors;

public class ProcessHelper {

    public static List<ProcessHandle> findProcesses(String regex) {
        return ProcessHandle.allProcesses()
                .filter(p -> p.pid() != ProcessHandle.current().pid())
                .filter(p -> p.info().commandLine().or(() -> p.info().command()).map(c -> c.matches(regex)).orElse(false))
                .collect(Collectors.toList());
    }
}
