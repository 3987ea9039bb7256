/* Stand-in for an actor of a use case (a person, a community or a good): the node it wraps. */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

public class Actor<T extends Actor<T>> extends AbstractNodeModel<T> {

    public Actor(GJaxbNode model, UsecaseModelManager usecaseModelManager) {
        super(model, usecaseModelManager);
    }
}
