package fr.belmerix.gind.rio.dw.resources.gov.bo;

import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition on a node property: its name, the value, and the operator ("equals", the default, or "contains").
 */
public class FindParameters {

    private String name = null;

    private String value = null;

    /**
     * Null stands for the default operator, "equals".
     */
    private String operator = null;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    /** One "equals" condition per property, on its name and value; null gives null (no condition). */
    public static List<FindParameters> convertProperties(List<GJaxbProperty> properties) {
        if (properties == null) {
            return null;
        }
        // An empty list gives an empty list, so null and empty stay distinct.
        List<FindParameters> params = new ArrayList<>();
        for (GJaxbProperty property : properties) {
            // The operator is left null, which is the default "equals".
            FindParameters param = new FindParameters();
            param.setName(property.getName());
            param.setValue(property.getValue());
            params.add(param);
        }
        return params;
    }
}
