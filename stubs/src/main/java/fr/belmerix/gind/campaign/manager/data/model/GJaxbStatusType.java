/* Stand-in for the campaign manager's campaign status. */
package fr.belmerix.gind.campaign.manager.data.model;

public enum GJaxbStatusType {
    RUNNING;

    public String value() {
        return name();
    }

    public static GJaxbStatusType fromValue(String v) {
        return valueOf(v);
    }
}
