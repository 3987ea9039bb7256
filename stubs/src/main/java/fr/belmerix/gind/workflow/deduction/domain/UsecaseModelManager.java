/* Stand-in for the platform's use case model manager; the in-memory process objects need nothing of the services it is given. */
package fr.belmerix.gind.workflow.deduction.domain;

import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

public class UsecaseModelManager {

    public UsecaseModelManager(CoreGov core, ModelsGov models, Humantask humanTask, String collaborationName, String knowledgeSpaceName, GJaxbNode project) {
    }
}
