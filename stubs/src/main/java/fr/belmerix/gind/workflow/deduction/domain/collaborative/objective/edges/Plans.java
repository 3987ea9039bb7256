/* Stand-in for the plans relation between an objective and a task of its process. */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges;

import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;

public class Plans {

    private final String name;

    private final Task task;

    private final Objective objective;

    public Plans(String name, UsecaseModelManager usecaseModelManager, Task task, Objective objective) {
        this.name = name;
        this.task = task;
        this.objective = objective;
    }

    public String getName() {
        return name;
    }

    public Task getTask() {
        return task;
    }

    public Objective getObjective() {
        return objective;
    }
}
