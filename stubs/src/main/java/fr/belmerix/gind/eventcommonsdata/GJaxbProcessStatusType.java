/* Stand-in for the statuses of a process instance. */
package fr.belmerix.gind.eventcommonsdata;

public enum GJaxbProcessStatusType {
    RUNNING, PAUSED, CANCELLED, ENDED, CRASHED;
}
