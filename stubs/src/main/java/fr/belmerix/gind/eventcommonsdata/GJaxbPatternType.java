/* Stand-in for the message exchange patterns of a process exchange. */
package fr.belmerix.gind.eventcommonsdata;

public enum GJaxbPatternType {
    IN_ONLY, IN_OUT;
}
