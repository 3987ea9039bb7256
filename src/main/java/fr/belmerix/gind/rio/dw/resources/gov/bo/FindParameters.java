package fr.belmerix.gind.rio.dw.resources.gov.bo;

/**
 * A condition on a node property: its name, the value, and the operator ("equals", the default, or "contains").
 */
public class FindParameters {

    private String name = null;

    private String value = null;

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
}
