/* Stand-in for the model-side definition of a CEP rule: the model action the rule performs when it fires. */
package fr.belmerix.gind.model.interpretation.config;

public class GJaxbCepRuleDefinitionType {

    protected GJaxbCepModelActionType modelAction;

    public GJaxbCepModelActionType getModelAction() {
        return modelAction;
    }

    public void setModelAction(GJaxbCepModelActionType modelAction) {
        this.modelAction = modelAction;
    }
}
