/* Stand-in for the interpretation engine's rule (read from and written to XML); elements it does not name are kept in `any`. */
package fr.belmerix.gind.model.interpretation.config;

import java.util.ArrayList;
import java.util.List;

public class GJaxbInterpretationConfig {

    protected String id;

    protected String name;

    protected GJaxbContext context;

    protected GJaxbRuleContent cepRule;

    protected GJaxbRuleContent mlConfig;

    protected GJaxbCepRuleDefinitionType cepRuleDefinition;

    protected List<GJaxbEventAction> eventAction;

    protected List<Object> any;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public GJaxbContext getContext() {
        return context;
    }

    public void setContext(GJaxbContext context) {
        this.context = context;
    }

    public GJaxbRuleContent getCepRule() {
        return cepRule;
    }

    public void setCepRule(GJaxbRuleContent cepRule) {
        this.cepRule = cepRule;
    }

    public GJaxbCepRuleDefinitionType getCepRuleDefinition() {
        return cepRuleDefinition;
    }

    public void setCepRuleDefinition(GJaxbCepRuleDefinitionType cepRuleDefinition) {
        this.cepRuleDefinition = cepRuleDefinition;
    }

    public GJaxbRuleContent getMlConfig() {
        return mlConfig;
    }

    public void setMlConfig(GJaxbRuleContent mlConfig) {
        this.mlConfig = mlConfig;
    }

    public List<GJaxbEventAction> getEventAction() {
        if (eventAction == null) {
            eventAction = new ArrayList<GJaxbEventAction>();
        }
        return eventAction;
    }

    public boolean isSetContext() {
        return context != null;
    }

    public boolean isSetCepRule() {
        return cepRule != null;
    }

    public boolean isSetMlConfig() {
        return mlConfig != null;
    }
}
