/* Stand-in for the engine's preventive takeover boundary: a branch head is the copy of a running task that a new branch waits for. */
package fr.belmerix.gind.workflow.engine.prio.boundary;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

public final class PreventiveTakeover {

    private PreventiveTakeover() {
    }

    /** True for a task marked "branch head" = "true". */
    public static boolean isBranchHead(GJaxbNode node) {
        GJaxbProperty head = node == null ? null : GenericModelHelper.findProperty("branch head", node.getProperty());
        return head != null && "true".equalsIgnoreCase(head.getValue() == null ? null : head.getValue().trim());
    }
}
