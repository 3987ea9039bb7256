/* Stand-in for the JSON connector's sensor types. */
package fr.belmerix.gind.json_connector;

public enum GJaxbSensorType {
    SOCIAL
}
