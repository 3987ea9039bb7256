/* Stand-in for the models governance service's connexion mode (synchronous or not). */
package fr.belmerix.gind.gov.models_gov;

public enum GJaxbConnexionModeType {
    SYNC, ASYNC;

    public String value() {
        return name();
    }

    public static GJaxbConnexionModeType fromValue(String v) {
        return valueOf(v);
    }
}
