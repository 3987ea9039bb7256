/* Stand-in for the platform's generic-model status type. */
package fr.belmerix.gind.modeler.genericmodel;

public enum GJaxbStatusType {
    ACTIVE, FREEZE, SHARE, REFERENCE, PROJECTED_ACTIVE, EXPECTED_FREEZE, NOT_VALIDATED;

    public String value() {
        return name();
    }

    public static GJaxbStatusType fromValue(String v) {
        return valueOf(v);
    }
}
