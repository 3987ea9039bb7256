/* Stand-in for the platform's topic definitions: the websocket topics the project publishes on. */
package fr.belmerix.gind.eventtype;

public enum GJaxbTopicDefinition {
    CAMPAIGN, CHAT, LLM_REASONNING, MONITORING, PROCESS, SENSORS, SOLUTION;

    public String value() {
        return name();
    }

    public static GJaxbTopicDefinition fromValue(String v) {
        return valueOf(v);
    }
}
