/* Stand-in for how a relation is drawn. */
package fr.belmerix.gind.modeler.metamodel;

public class GJaxbEdgeMetaModeling {

    protected GJaxbModelingEdgeViewDefinition modelingEdgeViewDefinition;

    public GJaxbModelingEdgeViewDefinition getModelingEdgeViewDefinition() {
        return modelingEdgeViewDefinition;
    }

    public void setModelingEdgeViewDefinition(GJaxbModelingEdgeViewDefinition modelingEdgeViewDefinition) {
        this.modelingEdgeViewDefinition = modelingEdgeViewDefinition;
    }

    public boolean isSetModelingEdgeViewDefinition() {
        return modelingEdgeViewDefinition != null;
    }
}
