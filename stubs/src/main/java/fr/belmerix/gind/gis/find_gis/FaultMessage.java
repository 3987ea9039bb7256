/* Stand-in for the GIS search callback's fault. */
package fr.belmerix.gind.gis.find_gis;

public class FaultMessage extends Exception {
}
