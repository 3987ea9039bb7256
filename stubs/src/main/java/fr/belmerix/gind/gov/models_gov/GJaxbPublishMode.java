/* Stand-in for the models governance service's publish mode. */
package fr.belmerix.gind.gov.models_gov;

public enum GJaxbPublishMode {
    COMPLETE_TRANSACTION, BASH_TRANSACTION;

    public String value() {
        return name();
    }

    public static GJaxbPublishMode fromValue(String v) {
        return valueOf(v);
    }
}
