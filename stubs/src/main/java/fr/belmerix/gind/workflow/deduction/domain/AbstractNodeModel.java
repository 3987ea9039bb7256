/* Stand-in for the platform's domain object of a use case node: the generic node it wraps, in its use case. */
package fr.belmerix.gind.workflow.deduction.domain;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

public abstract class AbstractNodeModel<T extends AbstractNodeModel<T>> {

    protected final GJaxbNode model;

    protected final UsecaseModelManager usecaseModelManager;

    protected AbstractNodeModel(GJaxbNode model, UsecaseModelManager usecaseModelManager) {
        this.model = model;
        this.usecaseModelManager = usecaseModelManager;
    }

    public GJaxbNode getModel() {
        return model;
    }

    public String getId() {
        return model.getId();
    }

    public String getName() {
        return GenericModelHelper.getName(model);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + getId() + "]";
    }

    /** Any other node of the use case. */
    public static class Other extends AbstractNodeModel<Other> {
        public Other(GJaxbNode model, UsecaseModelManager usecaseModelManager) {
            super(model, usecaseModelManager);
        }
    }
}
