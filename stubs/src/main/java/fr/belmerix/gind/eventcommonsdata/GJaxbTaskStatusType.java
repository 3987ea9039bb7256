/* Stand-in for the statuses of a task of a process instance. */
package fr.belmerix.gind.eventcommonsdata;

public enum GJaxbTaskStatusType {
    TODO, RUNNING, DONE;
}
