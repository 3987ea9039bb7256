/* Stand-in for the core governance service: nodes, edges and Cypher queries on the shared graph. */
package fr.belmerix.gind.gov.core.service;

import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.FaultMessage;
import fr.belmerix.gind.gov.core_gov.GJaxbAddEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbAddEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNode;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNode;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNodeResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.sharedOptions.GJaxbSpaceRequest;

import java.util.List;
import java.util.concurrent.Callable;

import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.Transaction;

public class CoreGovImpl implements CoreGov {

    public static final String DEFAULT_CONCEPT_NODE_LABEL = "concept";

    public static final String DEFAULT_INSTANCE_NODE_LABEL = "instance";

    private static final CoreGovImpl INSTANCE = new CoreGovImpl();

    public static CoreGovImpl getInstance() {
        return INSTANCE;
    }

    static String c(GJaxbSpaceRequest request) {
        GJaxbSelectedKnowledgeSpace s = request.getSelectedKnowledgeSpace();
        return s == null ? null : s.getCollaborationName();
    }

    static String k(GJaxbSpaceRequest request) {
        GJaxbSelectedKnowledgeSpace s = request.getSelectedKnowledgeSpace();
        return s == null ? null : s.getKnowledgeName();
    }

    private static <T> T call(Callable<T> work) throws FaultMessage {
        try {
            return work.call();
        } catch (Exception e) {
            throw new FaultMessage(e.getMessage(), e);
        }
    }

    private static String putNode(GJaxbNode node, String c, String k, GJaxbStatusType status, boolean add, boolean create) {
        if (node.getId() == null || node.getId().isBlank()) {
            node.setId(Graph.newId("node_"));
        }
        if (node.getStatus().isEmpty() && status != null) {
            node.getStatus().add(status);
        }
        return Graph.tx(tx -> {
            Node n = add ? Graph.find(tx, Graph.fullId(node.getId(), c, k)) : Graph.resolve(tx, node.getId(), c, k);
            if (n == null && !create) {
                throw new IllegalArgumentException("No node '" + node.getId() + "'");
            }
            String id = n != null ? (String) n.getProperty(Graph.NODE_ID) : Graph.fullId(node.getId(), c, k);
            List<String> labels = Graph.friendly(c) == null && Graph.friendly(k) == null ? List.of() : List.of(DEFAULT_INSTANCE_NODE_LABEL);
            Graph.writeNode(tx, node, id, n, c, k, labels);
            return id;
        });
    }

    private static String putEdge(GJaxbEdge edge, String sourceId, String targetId, String c, String k, boolean add, boolean create) {
        if (edge.getId() == null || edge.getId().isBlank()) {
            edge.setId(Graph.newId("edge_"));
        }
        String from = sourceId != null ? sourceId : edge.getSource() == null ? null : edge.getSource().getId();
        String to = targetId != null ? targetId : edge.getTarget() == null ? null : edge.getTarget().getId();
        return Graph.tx(tx -> {
            Relationship r = add ? Graph.findEdge(tx, Graph.fullId(edge.getId(), c, k)) : Graph.resolveEdge(tx, edge.getId(), c, k);
            if (r == null && !create) {
                throw new IllegalArgumentException("No edge '" + edge.getId() + "'");
            }
            String id = r != null ? (String) r.getProperty(Graph.EDGE_ID) : Graph.fullId(edge.getId(), c, k);
            Graph.writeEdge(edge, id, r, end(tx, from, c, k), end(tx, to, c, k));
            return id;
        });
    }

    static Node end(Transaction tx, String id, String c, String k) {
        Node n = Graph.resolve(tx, id, c, k);
        if (n == null) {
            throw new IllegalArgumentException("No node '" + id + "' for an end of an edge");
        }
        return n;
    }

    @Override
    public GJaxbAddNodeResponse addNode(GJaxbAddNode parameters) throws FaultMessage {
        GJaxbAddNodeResponse response = new GJaxbAddNodeResponse();
        response.setId(call(() -> putNode(parameters.getNode(), c(parameters), k(parameters), parameters.getStatus(), true, true)));
        return response;
    }

    @Override
    public GJaxbUpdateNodeResponse updateNode(GJaxbUpdateNode parameters) throws FaultMessage {
        GJaxbUpdateNodeResponse response = new GJaxbUpdateNodeResponse();
        response.setId(call(() -> putNode(parameters.getNode(), c(parameters), k(parameters), parameters.getStatus(), false, parameters.isCreateIfNotExist())));
        return response;
    }

    @Override
    public GJaxbGetNodeResponse getNode(GJaxbGetNode parameters) throws FaultMessage {
        GJaxbGetNodeResponse response = new GJaxbGetNodeResponse();
        response.setNode(call(() -> Graph.tx(tx -> {
            Node n = Graph.resolve(tx, parameters.getId(), c(parameters), k(parameters));
            return n == null ? null : Graph.toNode(n);
        })));
        return response;
    }

    @Override
    public GJaxbRemoveNodeResponse removeNode(GJaxbRemoveNode parameters) throws FaultMessage {
        GJaxbRemoveNodeResponse response = new GJaxbRemoveNodeResponse();
        response.setId(call(() -> Graph.tx(tx -> {
            Node n = Graph.resolve(tx, parameters.getId(), c(parameters), k(parameters));
            if (n == null) {
                return null;
            }
            String id = (String) n.getProperty(Graph.NODE_ID);
            n.getRelationships().forEach(Relationship::delete);
            n.delete();
            return id;
        })));
        return response;
    }

    @Override
    public GJaxbAddEdgeResponse addEdge(GJaxbAddEdge parameters) throws FaultMessage {
        GJaxbAddEdgeResponse response = new GJaxbAddEdgeResponse();
        response.setId(call(() -> putEdge(parameters.getEdge(), parameters.getSourceNodeId(), parameters.getTargetNodeId(), c(parameters), k(parameters), true, true)));
        return response;
    }

    @Override
    public GJaxbUpdateEdgeResponse updateEdge(GJaxbUpdateEdge parameters) throws FaultMessage {
        GJaxbUpdateEdgeResponse response = new GJaxbUpdateEdgeResponse();
        response.setId(call(() -> putEdge(parameters.getEdge(), parameters.getSourceNodeId(), parameters.getTargetNodeId(), c(parameters), k(parameters), false, parameters.isCreateIfNotExist())));
        return response;
    }

    @Override
    public GJaxbGetEdgeResponse getEdge(GJaxbGetEdge parameters) throws FaultMessage {
        return call(() -> Graph.tx(tx -> {
            GJaxbGetEdgeResponse response = new GJaxbGetEdgeResponse();
            Relationship r = Graph.resolveEdge(tx, parameters.getId(), c(parameters), k(parameters));
            if (r != null) {
                response.setEdge(Graph.toEdge(r));
                response.setSourceNode(new GJaxbGetEdgeResponse.SourceNode());
                response.getSourceNode().setNode(response.getEdge().getSource());
                response.setTargetNode(new GJaxbGetEdgeResponse.TargetNode());
                response.getTargetNode().setNode(response.getEdge().getTarget());
            }
            return response;
        }));
    }

    @Override
    public GJaxbRemoveEdgeResponse removeEdge(GJaxbRemoveEdge parameters) throws FaultMessage {
        GJaxbRemoveEdgeResponse response = new GJaxbRemoveEdgeResponse();
        response.setId(call(() -> Graph.tx(tx -> {
            Relationship r = Graph.resolveEdge(tx, parameters.getId(), c(parameters), k(parameters));
            if (r == null) {
                return null;
            }
            String id = (String) r.getProperty(Graph.EDGE_ID, null);
            r.delete();
            return id;
        })));
        return response;
    }

    @Override
    public GJaxbQueryResponse query(GJaxbQuery parameters) throws FaultMessage {
        List<GJaxbGenericModel> rows = call(() -> Graph.query(parameters.getQuery(), c(parameters), k(parameters)));
        GJaxbQueryResponse response = new GJaxbQueryResponse();
        response.setSingle(new GJaxbQueryResponse.Single());
        response.getSingle().setGenericModel(Graph.merge(rows));
        response.setMultiple(new GJaxbQueryResponse.Multiple());
        response.getMultiple().getGenericModel().addAll(rows);
        return response;
    }
}
