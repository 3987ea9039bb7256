/* Stand-in for the use case catalogue's locations of a use case. */
package fr.belmerix.gind.usecase;

public enum GJaxbLocationType {
    EMBEDDED, DOWNLOADED;
}
