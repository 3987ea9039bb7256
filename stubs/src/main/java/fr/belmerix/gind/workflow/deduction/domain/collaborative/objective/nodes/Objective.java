/* Stand-in for an objective of a use case: the problems (actualities, potentialities) it treats and the assets or roles they impact. */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Objective extends AbstractNodeModel<Objective> {

    private static final Set<String> PROBLEMS = Set.of("Actuality", "Potentiality");

    public Objective(GJaxbNode model, UsecaseModelManager usecaseModelManager) {
        super(model, usecaseModelManager);
    }

    /** Each node linked to a problem linked to the objective (other than objectives and problems), with that problem. */
    public Map<AbstractNodeModel<?>, AbstractNodeModel<?>> getAssetsOrRolesImpactedByProblem() throws Exception {
        Map<AbstractNodeModel<?>, AbstractNodeModel<?>> res = new LinkedHashMap<AbstractNodeModel<?>, AbstractNodeModel<?>>();
        for (Object[] p : usecaseModelManager.neighbours(this)) {
            AbstractNodeModel<?> problem = (AbstractNodeModel<?>) p[1];
            if (problem.getModel().getType() != null && PROBLEMS.contains(problem.getModel().getType().getLocalPart())) {
                for (Object[] a : usecaseModelManager.neighbours(problem)) {
                    AbstractNodeModel<?> asset = (AbstractNodeModel<?>) a[1];
                    String type = asset.getModel().getType() == null ? "" : asset.getModel().getType().getLocalPart();
                    if (!(asset instanceof Objective) && !PROBLEMS.contains(type)) {
                        res.putIfAbsent(asset, problem);
                    }
                }
            }
        }
        return res;
    }
}
