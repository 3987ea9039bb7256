/* Stand-in for the core governance service interface: nodes, edges and Cypher queries on the shared graph. */
package fr.belmerix.gind.gov.core_gov;

public interface CoreGov {

    GJaxbAddNodeResponse addNode(GJaxbAddNode parameters) throws FaultMessage;

    GJaxbUpdateNodeResponse updateNode(GJaxbUpdateNode parameters) throws FaultMessage;

    GJaxbGetNodeResponse getNode(GJaxbGetNode parameters) throws FaultMessage;

    GJaxbRemoveNodeResponse removeNode(GJaxbRemoveNode parameters) throws FaultMessage;

    GJaxbAddEdgeResponse addEdge(GJaxbAddEdge parameters) throws FaultMessage;

    GJaxbUpdateEdgeResponse updateEdge(GJaxbUpdateEdge parameters) throws FaultMessage;

    GJaxbGetEdgeResponse getEdge(GJaxbGetEdge parameters) throws FaultMessage;

    GJaxbRemoveEdgeResponse removeEdge(GJaxbRemoveEdge parameters) throws FaultMessage;

    GJaxbQueryResponse query(GJaxbQuery parameters) throws FaultMessage;
}
