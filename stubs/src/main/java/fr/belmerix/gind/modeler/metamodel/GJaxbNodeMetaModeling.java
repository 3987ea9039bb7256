/* Stand-in for how a concept is drawn. */
package fr.belmerix.gind.modeler.metamodel;

public class GJaxbNodeMetaModeling {

    protected GJaxbModelingViewDefinition modelingViewDefinition;

    public GJaxbModelingViewDefinition getModelingViewDefinition() {
        return modelingViewDefinition;
    }

    public void setModelingViewDefinition(GJaxbModelingViewDefinition modelingViewDefinition) {
        this.modelingViewDefinition = modelingViewDefinition;
    }

    public boolean isSetModelingViewDefinition() {
        return modelingViewDefinition != null;
    }
}
