/* Stand-in for the platform's topic definitions: the websocket topics the project publishes on. The
   monitoring topic holds the optional per-instance part "${processInstanceId}?" that its users fill or drop. */
package fr.belmerix.gind.eventtype;

public enum GJaxbTopicDefinition {
    CAMPAIGN("CAMPAIGN"), CHAT("CHAT"), LLM_REASONNING("LLM_REASONNING"), MONITORING("MONITORING_${processInstanceId}?"), PROCESS("PROCESS"), SENSORS("SENSORS"), SOLUTION("SOLUTION");

    private final String value;

    GJaxbTopicDefinition(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }
}
