/* Stand-in for the form type of a meta-property. */
package fr.belmerix.gind.modeler.metamodel;

public enum GJaxbFormtypeType {
    METRIC;

    public String value() {
        return name();
    }

    public static GJaxbFormtypeType fromValue(String v) {
        return valueOf(v);
    }
}
