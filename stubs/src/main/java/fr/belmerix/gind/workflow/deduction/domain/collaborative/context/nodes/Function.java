/* Stand-in for a function of a use case: the actors linked to it are those able to perform it, with the expertise of the link. */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Expertise;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Function extends AbstractNodeModel<Function> {

    public Function(GJaxbNode model, UsecaseModelManager usecaseModelManager) {
        super(model, usecaseModelManager);
    }

    /**
     * The actors linked to the function, by level of expertise: the "expertise" property of the link, else of the actor (0 when
     * neither has one). The objective is the one the function must resolve.
     */
    public Map<Expertise, List<Actor<?>>> findPossibleActorsToResolveObjective(Objective objective) throws Exception {
        Map<Expertise, List<Actor<?>>> res = new LinkedHashMap<Expertise, List<Actor<?>>>();
        for (Object[] n : usecaseModelManager.neighbours(this)) {
            if (n[1] instanceof Actor<?> actor) {
                Float level = number(GenericModelHelper.findProperty("expertise", ((GJaxbEdge) n[0]).getProperty()));
                if (level == null) {
                    level = number(GenericModelHelper.findProperty("expertise", actor.getModel().getProperty()));
                }
                res.computeIfAbsent(new Expertise(level == null ? 0f : level), k -> new ArrayList<Actor<?>>()).add(actor);
            }
        }
        return res;
    }

    private static Float number(GJaxbProperty p) {
        try {
            return p == null || p.getValue() == null || p.getValue().isBlank() ? null : Float.valueOf(p.getValue().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
