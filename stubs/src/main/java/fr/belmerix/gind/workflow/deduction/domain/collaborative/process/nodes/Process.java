/* Stand-in for the platform's process domain object: the process generic model it was built from. */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

public class Process {

    private final GJaxbGenericModel genericModel;

    private Process(GJaxbGenericModel genericModel) {
        this.genericModel = genericModel;
    }

    public static Process buildFromGenericModel(GJaxbGenericModel model, UsecaseModelManager usecaseModelManager) {
        return new Process(model);
    }

    public GJaxbGenericModel getGenericModel() {
        return genericModel;
    }
}
