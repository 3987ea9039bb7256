/* Stand-in for the JSON connector's social sensor natures. */
package fr.belmerix.gind.json_connector;

public enum GJaxbSensorNatureSocialType {
    TWITTER
}
