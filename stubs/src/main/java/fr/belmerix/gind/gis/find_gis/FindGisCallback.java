/* Stand-in for the GIS search callback port: receives, one by one, the concepts found in a polygon or a bounding box. */
package fr.belmerix.gind.gis.find_gis;

public interface FindGisCallback {

    GJaxbReceiveConceptContainedInPolygonResponse receiveConceptContainedInPolygon(GJaxbReceiveConceptContainedInPolygon parameters) throws FaultMessage;

    GJaxbReceiveConceptContainedInBBoxResponse receiveConceptContainedInBBox(GJaxbReceiveConceptContainedInBBox parameters) throws FaultMessage;
}
