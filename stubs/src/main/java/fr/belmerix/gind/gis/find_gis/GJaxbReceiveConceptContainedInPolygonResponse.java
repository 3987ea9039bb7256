/* Stand-in for the GIS search callback's receiveConceptContainedInPolygon response: empty. */
package fr.belmerix.gind.gis.find_gis;

public class GJaxbReceiveConceptContainedInPolygonResponse {
}
