/* Stand-in for the platform's process mining improvers: this build has no improver, so a process is only improved by an empty selection. */
package fr.belmerix.gind.gov.process.mining.improver;

import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.models.generic.modeler.effective_meta_model.EffectiveMetaModelManager;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process;

import java.util.List;
import java.util.Map;

public class ProcessImproversManager {

    public ProcessImproversManager(Map<String, Object> context, CoreGov core, ModelsGov models, EffectiveMetaModelManager effectiveMetaModels) {
    }

    public Process improveOnlyWithSelectImprovers(Process process, List<String> selectedImprovers, GJaxbNode project, String collaborationName,
            String knowledgeSpaceName, UsecaseModelManager usecaseModelManager) throws Exception {
        if (selectedImprovers != null && !selectedImprovers.isEmpty()) {
            throw new Exception("Unknown process improvers: " + selectedImprovers + " (none is installed)");
        }
        return process;
    }
}
