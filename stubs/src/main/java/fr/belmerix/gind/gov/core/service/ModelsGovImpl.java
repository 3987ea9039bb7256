/* Stand-in for the models governance service: publishes, unpublishes, extracts, freezes and clones models of a space of the shared graph. */
package fr.belmerix.gind.gov.core.service;

import fr.belmerix.gind.commons.utils.ws.LocalRegistry;
import fr.belmerix.gind.gov.core.util.query.QueryStructure;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneSyncModelFromStatus;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneSyncModelFromStatusResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractASyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractASyncModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractSyncModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeSyncModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishASyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishASyncModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishOptions;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishUnpublishResultType;
import fr.belmerix.gind.gov.models_gov.GJaxbUnpublishSyncModel;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.gov.models_gov.ModelsGovCallBack;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveDomain;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectivePackage;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;
import fr.belmerix.gind.sharedOptions.GJaxbSpaceRequest;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.namespace.QName;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.Transaction;

public class ModelsGovImpl implements ModelsGov {

    private static final ModelsGovImpl INSTANCE = new ModelsGovImpl();

    public static ModelsGovImpl getInstance() {
        return INSTANCE;
    }

    private static List<String> labels(GJaxbPublishOptions options) {
        return options == null ? new ArrayList<String>() : options.getLabel();
    }

    private static GJaxbPublishUnpublishResultType result() {
        GJaxbPublishUnpublishResultType result = new GJaxbPublishUnpublishResultType();
        result.setNodesId(new GJaxbPublishUnpublishResultType.NodesId());
        result.setEdgesId(new GJaxbPublishUnpublishResultType.EdgesId());
        return result;
    }

    // the nodes of the space (friendly names, null means any)
    private static List<Node> space(Transaction tx, GJaxbSpaceRequest request) {
        return Graph.column(tx, "MATCH (n) WHERE ($c IS NULL OR $c IN labels(n)) AND ($k IS NULL OR $k IN labels(n)) RETURN n",
                "c", Graph.friendly(CoreGovImpl.c(request)), "k", Graph.friendly(CoreGovImpl.k(request)));
    }

    private static boolean hasAll(Node n, Iterable<String> labels) {
        for (String label : labels) {
            if (!n.hasLabel(Label.label(label))) {
                return false;
            }
        }
        return true;
    }

    private static Node end(Map<String, Node> found, String id, String c, String k) {
        Node n = found.containsKey(Graph.fullId(id, c, k)) ? found.get(Graph.fullId(id, c, k)) : found.get(id);
        if (n == null) {
            throw new IllegalArgumentException("No node '" + id + "' for an end of an edge");
        }
        return n;
    }

    @Override
    public GJaxbPublishUnpublishResultType publishSyncModel(GJaxbPublishSyncModel parameters) {
        String c = CoreGovImpl.c(parameters);
        String k = CoreGovImpl.k(parameters);
        List<String> labels = labels(parameters.getPublishOptions()).isEmpty() ? List.of(CoreGovImpl.DEFAULT_INSTANCE_NODE_LABEL) : labels(parameters.getPublishOptions());
        GJaxbGenericModel model = parameters.getGenericModel() == null ? new GJaxbGenericModel() : parameters.getGenericModel();
        GJaxbPublishUnpublishResultType result = result();
        Graph.tx(tx -> {
            Map<String, GJaxbNode> nodes = new LinkedHashMap<String, GJaxbNode>();
            for (GJaxbNode node : model.getNode()) {
                if (node.getId() == null || node.getId().isBlank()) {
                    node.setId(Graph.newId("node_"));
                }
                nodes.put(Graph.fullId(node.getId(), c, k), node);
            }
            Map<String, GJaxbEdge> edges = new LinkedHashMap<String, GJaxbEdge>();
            Set<String> ends = new LinkedHashSet<String>();
            for (GJaxbEdge edge : model.getEdge()) {
                if (edge.getId() == null || edge.getId().isBlank()) {
                    edge.setId(Graph.newId("edge_"));
                }
                if (edge.getSource() == null || edge.getTarget() == null) {
                    throw new IllegalArgumentException("The edge '" + edge.getId() + "' lacks an end");
                }
                edges.put(Graph.fullId(edge.getId(), c, k), edge);
                for (GJaxbNode end : List.of(edge.getSource(), edge.getTarget())) {
                    ends.add(Graph.fullId(end.getId(), c, k));
                    ends.add(end.getId());
                }
            }
            ends.addAll(nodes.keySet());
            Map<String, Node> found = Graph.findAll(tx, ends);
            for (Map.Entry<String, GJaxbNode> node : nodes.entrySet()) {
                found.put(node.getKey(), Graph.writeNode(tx, node.getValue(), node.getKey(), found.get(node.getKey()), c, k, labels));
                result.getNodesId().getId().add(node.getKey());
            }
            Map<String, Relationship> existing = Graph.findEdges(tx, edges.keySet());
            for (Map.Entry<String, GJaxbEdge> edge : edges.entrySet()) {
                Graph.writeEdge(edge.getValue(), edge.getKey(), existing.get(edge.getKey()),
                        end(found, edge.getValue().getSource().getId(), c, k), end(found, edge.getValue().getTarget().getId(), c, k));
                result.getEdgesId().getId().add(edge.getKey());
            }
            return result;
        });
        return result;
    }

    // the result also goes, in the background, to the callback published in this process under the address
    private static void callBack(String address, Consumer<ModelsGovCallBack> call) {
        Object callBack = LocalRegistry.getInstance().findNotifierByAddress(address);
        if (callBack instanceof ModelsGovCallBack) {
            CompletableFuture.runAsync(() -> call.accept((ModelsGovCallBack) callBack));
        }
    }

    @Override
    public GJaxbPublishASyncModelResponse publishASyncModel(GJaxbPublishASyncModel parameters) {
        GJaxbPublishASyncModelResponse response = new GJaxbPublishASyncModelResponse();
        response.setRequestTopicId(parameters.getRequestTopicId());
        response.setResult(publishSyncModel(parameters.getPublishSyncModel()));
        callBack(parameters.getCallbackAddress(), cb -> cb.publishASyncModelCallBack(response));
        return response;
    }

    @Override
    public GJaxbPublishUnpublishResultType unpublishSyncModel(GJaxbUnpublishSyncModel parameters) {
        String c = CoreGovImpl.c(parameters);
        String k = CoreGovImpl.k(parameters);
        List<String> labels = labels(parameters.getPublishOptions());
        GJaxbGenericModel model = parameters.getGenericModel() == null ? new GJaxbGenericModel() : parameters.getGenericModel();
        GJaxbPublishUnpublishResultType result = result();
        Graph.tx(tx -> {
            List<String> edgeIds = new ArrayList<String>();
            model.getEdge().forEach(e -> edgeIds.add(Graph.fullId(e.getId(), c, k)));
            for (Relationship r : Graph.findEdges(tx, edgeIds).values()) {
                result.getEdgesId().getId().add((String) r.getProperty(Graph.EDGE_ID));
                r.delete();
            }
            List<String> nodeIds = new ArrayList<String>();
            model.getNode().forEach(n -> nodeIds.add(Graph.fullId(n.getId(), c, k)));
            for (Node n : Graph.findAll(tx, nodeIds).values()) {
                if (hasAll(n, labels)) {
                    result.getNodesId().getId().add((String) n.getProperty(Graph.NODE_ID));
                    n.getRelationships().forEach(Relationship::delete);
                    n.delete();
                }
            }
            return result;
        });
        return result;
    }

    @Override
    public GJaxbExtractSyncModelResponse extractSyncModel(GJaxbExtractSyncModel parameters) {
        GJaxbExtractSyncModel.ExtractionQuery q = parameters.getExtractionQuery();
        String query = q == null ? null : q.getQuery();
        Set<String> types = QueryStructure.read(query, QueryStructure.TYPES);
        Set<String> relations = QueryStructure.read(query, QueryStructure.RELATIONS);
        Set<String> status = QueryStructure.read(query, QueryStructure.STATUS);
        Set<String> excluded = QueryStructure.read(query, QueryStructure.EXCLUSION_STATUS);
        Set<String> labels = QueryStructure.read(query, QueryStructure.LABELS);
        parameters.getStatus().forEach(s -> status.add(s.name()));
        parameters.getExclusionStatus().forEach(s -> excluded.add(s.name()));
        labels.addAll(parameters.getLabel());
        if (labels.isEmpty()) {
            labels.add(CoreGovImpl.DEFAULT_INSTANCE_NODE_LABEL);
        }
        if (q != null && q.getPackage() != null) {
            packageTypes(parameters, q.getPackage(), types, relations);
        }
        GJaxbExtractSyncModelResponse response = new GJaxbExtractSyncModelResponse();
        response.setGenericModel(Graph.tx(tx -> {
            Map<Node, GJaxbNode> kept = new LinkedHashMap<Node, GJaxbNode>();
            for (Node n : space(tx, parameters)) {
                List<GJaxbStatusType> own = Graph.status(n);
                if ((types.isEmpty() || types.contains(n.getProperty("type", null))) && hasAll(n, labels)
                        && (status.isEmpty() || own.stream().anyMatch(s -> status.contains(s.name())))
                        && own.stream().noneMatch(s -> excluded.contains(s.name()))) {
                    kept.put(n, Graph.toNode(n));
                }
            }
            GJaxbGenericModel model = new GJaxbGenericModel();
            model.getNode().addAll(kept.values());
            for (Node n : kept.keySet()) {
                for (Relationship r : n.getRelationships(Direction.OUTGOING)) {
                    if (kept.containsKey(r.getEndNode()) && (relations.isEmpty() || relations.contains(r.getType().name()))) {
                        model.getEdge().add(Graph.toEdge(r));
                    }
                }
            }
            return model;
        }));
        return response;
    }

    // the concept and relation types of a package of the space's published domain (all types when unknown)
    private static void packageTypes(GJaxbSpaceRequest request, QName name, Set<String> types, Set<String> relations) {
        GJaxbEffectiveDomain domain = MetaModelsGovImpl.getInstance().domain(CoreGovImpl.c(request), CoreGovImpl.k(request));
        for (GJaxbEffectivePackage p : domain == null ? List.<GJaxbEffectivePackage>of() : domain.getEffectivePackage()) {
            GJaxbEffectiveMetaModel mm = p.getEffectiveMetaModelOfPackage() == null ? null : p.getEffectiveMetaModelOfPackage().getEffectiveMetaModel();
            if (mm != null && name.getLocalPart().equals(p.getName())) {
                for (GJaxbEffectiveConceptType concept : mm.getEffectiveConcept()) {
                    types.add(String.valueOf(concept.getType()));
                }
                for (GJaxbRelation relation : mm.getRelation()) {
                    relations.add(String.valueOf(relation.getType()));
                }
            }
        }
    }

    @Override
    public GJaxbExtractASyncModelResponse extractASyncModel(GJaxbExtractASyncModel parameters) {
        GJaxbExtractASyncModelResponse response = new GJaxbExtractASyncModelResponse();
        response.setRequestTopicId(parameters.getRequestTopicId());
        response.setGenericModel(extractSyncModel(parameters.getExtractSyncModel()).getGenericModel());
        callBack(parameters.getCallbackAddress(), cb -> cb.extractASyncModelCallBack(response));
        return response;
    }

    @Override
    public GJaxbFreezeSyncModelResponse freezeSyncModel(GJaxbFreezeSyncModel parameters) {
        GJaxbFreezeSyncModelResponse response = new GJaxbFreezeSyncModelResponse();
        response.setGenericModel(Graph.tx(tx -> {
            GJaxbGenericModel model = new GJaxbGenericModel();
            for (Node n : space(tx, parameters)) {
                if (n.hasLabel(Label.label(GJaxbStatusType.ACTIVE.name())) && n.hasLabel(Label.label(CoreGovImpl.DEFAULT_INSTANCE_NODE_LABEL))) {
                    n.addLabel(Label.label(GJaxbStatusType.FREEZE.name()));
                    n.setProperty("status", Graph.status(n).toString());
                    model.getNode().add(Graph.toNode(n));
                }
            }
            return model;
        }));
        return response;
    }

    @Override
    public GJaxbCloneSyncModelFromStatusResponse cloneSyncModelFromStatus(GJaxbCloneSyncModelFromStatus parameters) {
        GJaxbStatusType in = parameters.getStatusIn() == null ? GJaxbStatusType.ACTIVE : parameters.getStatusIn();
        GJaxbStatusType out = parameters.getStatusOut() == null ? GJaxbStatusType.EXPECTED_FREEZE : parameters.getStatusOut();
        List<String> outLabels = parameters.getAdditionalOutLabel().isEmpty() ? List.of("") : parameters.getAdditionalOutLabel();
        Graph.tx(tx -> {
            Set<Node> sources = new LinkedHashSet<Node>();
            for (Node n : space(tx, parameters)) {
                if (n.hasLabel(Label.label(in.name())) && hasAll(n, parameters.getAdditionalInLabel())) {
                    sources.add(n);
                }
            }
            for (String outLabel : outLabels) {
                String prefix = out.name().toLowerCase() + "##" + outLabel + "##";
                Map<Node, Node> twins = new LinkedHashMap<Node, Node>();
                List<String> ids = new ArrayList<String>();
                sources.forEach(source -> ids.add(prefix + source.getProperty(Graph.NODE_ID)));
                for (Node old : Graph.findAll(tx, ids).values()) {
                    old.getRelationships().forEach(Relationship::delete);
                    old.delete();
                }
                for (Node source : sources) {
                    String id = prefix + source.getProperty(Graph.NODE_ID);
                    Node twin = tx.createNode();
                    source.getAllProperties().forEach(twin::setProperty);
                    twin.setProperty(Graph.NODE_ID, id);
                    for (Label label : source.getLabels()) {
                        if (!label.name().equals(in.name())) {
                            twin.addLabel(label);
                        }
                    }
                    for (GJaxbStatusType s : GJaxbStatusType.values()) {
                        twin.removeLabel(Label.label(s.name()));
                    }
                    twin.addLabel(Label.label(out.name()));
                    if (!outLabel.isEmpty()) {
                        twin.addLabel(Label.label(outLabel));
                    }
                    twin.setProperty("status", Graph.status(twin).toString());
                    twins.put(source, twin);
                }
                for (Node source : sources) {
                    for (Relationship r : source.getRelationships(Direction.OUTGOING)) {
                        if (twins.containsKey(r.getEndNode())) {
                            Relationship copy = twins.get(source).createRelationshipTo(twins.get(r.getEndNode()), r.getType());
                            r.getAllProperties().forEach(copy::setProperty);
                            copy.setProperty(Graph.EDGE_ID, prefix + r.getProperty(Graph.EDGE_ID, ""));
                        }
                    }
                }
            }
            return null;
        });
        GJaxbCloneSyncModelFromStatusResponse response = new GJaxbCloneSyncModelFromStatusResponse();
        try {
            response.setClonedAt(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
        } catch (DatatypeConfigurationException e) {
            throw new IllegalStateException(e);
        }
        return response;
    }
}
