/* Stand-in for the generic model's relation mode. */
package fr.belmerix.gind.modeler.genericmodel;

public enum GJaxbRelationModeType {
    COMPOSITION, ASSOCIATION, AGREGATION;

    public String value() {
        return name();
    }

    public static GJaxbRelationModeType fromValue(String v) {
        return valueOf(v);
    }
}
