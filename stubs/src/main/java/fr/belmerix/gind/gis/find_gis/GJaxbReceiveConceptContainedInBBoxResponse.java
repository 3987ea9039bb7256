/* Stand-in for the GIS search callback's receiveConceptContainedInBBox response: empty. */
package fr.belmerix.gind.gis.find_gis;

public class GJaxbReceiveConceptContainedInBBoxResponse {
}
