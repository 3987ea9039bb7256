/* Stand-in for the platform's process mining improvers: only the "move nodes improver" is installed; selecting improvers applies none
   to a whole process (it is used task by task). */
package fr.belmerix.gind.gov.process.mining.improver;

import fr.belmerix.gind.dsl.kpil.IndicatorManager;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.gov.process.mining.improver.gallery.MoveNodeProcessImprover;
import fr.belmerix.gind.models.generic.modeler.effective_meta_model.EffectiveMetaModelManager;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;

import java.util.List;
import java.util.Map;

public class ProcessImproversManager {

    private final Map<String, Object> improvers = Map.of(MoveNodeProcessImprover.NAME, new MoveNodeProcessImprover());

    public ProcessImproversManager(Map<String, Object> context, CoreGov core, ModelsGov models, EffectiveMetaModelManager effectiveMetaModels) {
    }

    public Map<String, Object> getImprovers() {
        return improvers;
    }

    /** True when the project declares the indicator ("Concept:indicator", or the indicator name alone). */
    public static boolean isIndicatorDeclared(GJaxbNode project, String indicator) {
        if (project == null || indicator == null) {
            return false;
        }
        Map<String, ?> declared = new IndicatorManager(project).getIndicators();
        return declared.containsKey(indicator) || declared.containsKey(indicator.substring(indicator.indexOf(':') + 1));
    }

    public Process improveOnlyWithSelectImprovers(Process process, List<String> selectedImprovers, GJaxbNode project, String collaborationName,
            String knowledgeSpaceName, UsecaseModelManager usecaseModelManager) throws Exception {
        if (selectedImprovers != null) {
            for (String selected : selectedImprovers) {
                if (!improvers.containsKey(selected)) {
                    throw new Exception("Unknown process improver: " + selected + " (installed: " + improvers.keySet() + ")");
                }
            }
        }
        return process;
    }
}
