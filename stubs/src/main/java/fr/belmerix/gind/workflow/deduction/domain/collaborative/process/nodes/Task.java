/* Stand-in for a task of a process: its node, the objective plan it belongs to and its duration (the "duration" property, in seconds). */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;

public class Task extends AbstractNodeModel<Task> {

    private final Process process;

    private Plans objectivePlans;

    public Task(GJaxbNode model, Process process, UsecaseModelManager usecaseModelManager) {
        super(model, usecaseModelManager);
        this.process = process;
    }

    public Process getProcess() {
        return process;
    }

    public Plans getObjectivePlans() {
        return objectivePlans;
    }

    public void setObjectivePlans(Plans objectivePlans) {
        this.objectivePlans = objectivePlans;
    }

    /** The duration, or null when the task has no numeric "duration" property. */
    public Duration getDuration() {
        GJaxbProperty p = GenericModelHelper.findProperty("duration", model.getProperty());
        try {
            return p == null || p.getValue() == null || p.getValue().isBlank() ? null : new Duration(Double.valueOf(p.getValue().trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static class Duration {

        private final Double precise;

        public Duration(Double precise) {
            this.precise = precise;
        }

        /** In seconds. */
        public Double getPrecise() {
            return precise;
        }
    }
}
