/* Stand-in for the governance services' storage: one embedded Neo4j graph per JVM, shared by all of them. */
package fr.belmerix.gind.gov.core.service;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;
import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.configuration.connectors.BoltConnector;
import org.neo4j.configuration.connectors.HttpConnector;
import org.neo4j.configuration.connectors.HttpsConnector;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.Entity;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.RelationshipType;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;

public final class Graph {

    static final String NODE_ID = "modelNodeId";

    static final String EDGE_ID = "modelEdgeId";

    private static final String PROPERTY = "property_";

    private static final String ORDER = "propertyOrder";

    private static final String EXTRA = "extra";

    private static final ObjectMapper JSON = JsonMapper.builder()
            .visibility(PropertyAccessor.ALL, Visibility.NONE)
            .visibility(PropertyAccessor.FIELD, Visibility.ANY)
            .serializationInclusion(JsonInclude.Include.NON_EMPTY)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .build();

    private static GraphDatabaseService db;

    private Graph() {
    }

    private static synchronized GraphDatabaseService db() {
        if (db == null) {
            try {
                java.nio.file.Path dir = Files.createTempDirectory("governance-graph");
                DatabaseManagementService dbms = new DatabaseManagementServiceBuilder(dir)
                        .setConfig(BoltConnector.enabled, false)
                        .setConfig(HttpConnector.enabled, false)
                        .setConfig(HttpsConnector.enabled, false)
                        .setConfig(GraphDatabaseSettings.pagecache_memory, 32L << 20)
                        .build();
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    dbms.shutdown();
                    FileUtils.deleteQuietly(dir.toFile());
                }));
                db = dbms.database(GraphDatabaseSettings.DEFAULT_DATABASE_NAME);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return db;
    }

    // runs the work in one transaction; transactions run one at a time.
    static synchronized <T> T tx(Function<Transaction, T> work) {
        try (Transaction tx = db().beginTx()) {
            T result = work.apply(tx);
            tx.commit();
            return result;
        }
    }

    static String friendly(String name) {
        return name == null || name.isBlank() ? null : RegExpHelper.toRegexFriendlyName(name);
    }

    // the id of a node or edge in the space, or the id itself when no space is given (global ones).
    static String fullId(String id, String c, String k) {
        return friendly(c) == null && friendly(k) == null ? id : Neo4JId.createIdUsingCollaboration(id, friendly(c), friendly(k));
    }

    static String newId(String prefix) {
        return prefix + UUID.randomUUID();
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> column(Transaction tx, String cypher, Object... keyValues) {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        List<T> values = new ArrayList<T>();
        Result result = tx.execute(cypher, params);
        String first = result.columns().get(0);
        while (result.hasNext()) {
            values.add((T) result.next().get(first));
        }
        return values;
    }

    static Node find(Transaction tx, String id) {
        return id == null ? null : findAll(tx, List.of(id)).get(id);
    }

    // the nodes stored under the ids, found in one pass
    static Map<String, Node> findAll(Transaction tx, Collection<String> ids) {
        Map<String, Node> found = new LinkedHashMap<String, Node>();
        for (Node n : Graph.<Node>column(tx, "MATCH (n) WHERE n.modelNodeId IN $ids RETURN n", "ids", new ArrayList<String>(ids))) {
            found.putIfAbsent((String) n.getProperty(NODE_ID), n);
        }
        return found;
    }

    // a node from a clean, suffixed or global id: first its form in the space, then the id as given.
    static Node resolve(Transaction tx, String id, String c, String k) {
        Node n = id == null ? null : find(tx, fullId(id, c, k));
        return n != null ? n : find(tx, id);
    }

    static Relationship findEdge(Transaction tx, String id) {
        return id == null ? null : findEdges(tx, List.of(id)).get(id);
    }

    static Map<String, Relationship> findEdges(Transaction tx, Collection<String> ids) {
        Map<String, Relationship> found = new LinkedHashMap<String, Relationship>();
        for (Relationship r : Graph.<Relationship>column(tx, "MATCH ()-[r]->() WHERE r.modelEdgeId IN $ids RETURN r", "ids", new ArrayList<String>(ids))) {
            found.putIfAbsent((String) r.getProperty(EDGE_ID), r);
        }
        return found;
    }

    static Relationship resolveEdge(Transaction tx, String id, String c, String k) {
        Relationship r = id == null ? null : findEdge(tx, fullId(id, c, k));
        return r != null ? r : findEdge(tx, id);
    }

    // creates (in the space, with the labels) or updates the node stored under the id.
    static Node writeNode(Transaction tx, GJaxbNode g, String id, Node existing, String c, String k, Collection<String> labels) {
        Node n = existing;
        if (n == null) {
            n = tx.createNode();
            n.setProperty(NODE_ID, id);
            for (String space : Arrays.asList(friendly(c), friendly(k))) {
                if (space != null) {
                    n.addLabel(Label.label(space));
                }
            }
            for (String label : labels) {
                n.addLabel(Label.label(label));
            }
            if (g.getStatus().isEmpty()) {
                n.addLabel(Label.label(GJaxbStatusType.ACTIVE.name()));
            }
        }
        Object oldType = n.getProperty("type", null);
        if (oldType != null) {
            n.removeLabel(Label.label(oldType.toString()));
            n.removeProperty("type");
        }
        if (g.getType() != null) {
            n.setProperty("type", g.getType().toString());
            n.addLabel(Label.label(g.getType().toString()));
        }
        // the node's roles are labels too (user, collaboration, knowledge_space), as the older API's Cypher matches them
        for (String role : g.getRole()) {
            n.addLabel(Label.label(role));
        }
        if (!g.getStatus().isEmpty()) {
            for (GJaxbStatusType s : GJaxbStatusType.values()) {
                n.removeLabel(Label.label(s.name()));
            }
            for (GJaxbStatusType s : g.getStatus()) {
                n.addLabel(Label.label(s.name()));
            }
        }
        n.setProperty("status", status(n).toString());
        setContent(n, g.getProperty(), g, Set.of("id", "type", "status", "property"));
        return n;
    }

    // creates or updates the edge stored under the id; a change of type or ends makes a new relationship.
    static Relationship writeEdge(GJaxbEdge e, String id, Relationship existing, Node source, Node target) {
        if (e.getType() == null) {
            throw new IllegalArgumentException("The edge '" + id + "' has no type");
        }
        RelationshipType type = RelationshipType.withName(e.getType().toString());
        Relationship r = existing;
        if (r != null && (!r.isType(type) || !r.getStartNode().equals(source) || !r.getEndNode().equals(target))) {
            r.delete();
            r = null;
        }
        if (r == null) {
            r = source.createRelationshipTo(target, type);
            r.setProperty(EDGE_ID, id);
        }
        setContent(r, e.getProperty(), e, Set.of("id", "type", "source", "target", "property"));
        return r;
    }

    private static void setContent(Entity entity, List<GJaxbProperty> properties, Object bean, Set<String> known) {
        for (String key : new ArrayList<String>(entity.getAllProperties().keySet())) {
            if (key.startsWith(PROPERTY)) {
                entity.removeProperty(key);
            }
        }
        Set<String> order = new LinkedHashSet<String>();
        for (GJaxbProperty p : properties) {
            if (p.getName() != null) {
                order.add(p.getName());
                if (p.getValue() != null) {
                    entity.setProperty(PROPERTY + p.getName(), p.getValue());
                }
            }
        }
        entity.setProperty(ORDER, order.toArray(new String[0]));
        String extra = null;
        try {
            ObjectNode tree = JSON.valueToTree(bean);
            tree.remove(known);
            extra = tree.isEmpty() ? null : tree.toString();
        } catch (RuntimeException e) {
            // the parts that cannot be written as JSON are not kept
        }
        if (extra == null) {
            entity.removeProperty(EXTRA);
        } else {
            entity.setProperty(EXTRA, extra);
        }
    }

    static List<GJaxbStatusType> status(Node n) {
        List<GJaxbStatusType> status = new ArrayList<GJaxbStatusType>();
        for (GJaxbStatusType s : GJaxbStatusType.values()) {
            if (n.hasLabel(Label.label(s.name()))) {
                status.add(s);
            }
        }
        return status;
    }

    private static <T> T extra(Entity entity, Class<T> type) {
        Object json = entity.getProperty(EXTRA, null);
        try {
            if (json != null) {
                return JSON.readValue(json.toString(), type);
            }
        } catch (IOException | RuntimeException e) {
            // an unreadable extra part is left out
        }
        try {
            return type.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void readProperties(Entity entity, List<GJaxbProperty> into) {
        Map<String, Object> all = entity.getAllProperties();
        Set<String> names = new LinkedHashSet<String>();
        if (all.get(ORDER) instanceof String[]) {
            names.addAll(Arrays.asList((String[]) all.get(ORDER)));
        }
        for (String key : all.keySet()) {
            if (key.startsWith(PROPERTY)) {
                names.add(key.substring(PROPERTY.length()));
            }
        }
        for (String name : names) {
            Object v = all.get(PROPERTY + name);
            GJaxbProperty p = new GJaxbProperty();
            p.setName(name);
            try {
                p.setValue(v == null || v instanceof String ? (String) v : JSON.writeValueAsString(v));
            } catch (IOException e) {
                p.setValue(String.valueOf(v));
            }
            into.add(p);
        }
    }

    static GJaxbNode toNode(Node n) {
        GJaxbNode g = extra(n, GJaxbNode.class);
        g.setId((String) n.getProperty(NODE_ID, null));
        Object type = n.getProperty("type", null);
        g.setType(type == null ? null : QName.valueOf(type.toString()));
        g.getStatus().clear();
        g.getStatus().addAll(status(n));
        g.getProperty().clear();
        readProperties(n, g.getProperty());
        return g;
    }

    static GJaxbEdge toEdge(Relationship r) {
        GJaxbEdge e = extra(r, GJaxbEdge.class);
        e.setId((String) r.getProperty(EDGE_ID, null));
        e.setType(QName.valueOf(r.getType().name()));
        e.getProperty().clear();
        readProperties(r, e.getProperty());
        e.setSource(toNode(r.getStartNode()));
        e.setTarget(toNode(r.getEndNode()));
        return e;
    }

    // whether an id belongs to the space (friendly names; null means any); global ids belong to every space. The space is read from
    // the id's suffix "_c__<collaboration>_k__<space>" (an empty space part means none): a twin's id ("expected_freeze##<label>##<full id>") ends with its original's.
    static boolean inSpace(String id, String fc, String fk) {
        String suffix = id == null || !id.contains("_c__") ? null : id.substring(id.lastIndexOf("_c__"));
        String c = Neo4JId.getCollaborationInId(suffix);
        String k = Neo4JId.getKnowledgeSpaceInId(suffix);
        return c == null || (fc == null || fc.equals(c)) && (fk == null || k == null || k.isEmpty() || fk.equals(k));
    }

    // runs a Cypher query as written; each row becomes a model of its nodes and edges that belong to the space.
    static List<GJaxbGenericModel> query(String cypher, String c, String k) {
        String fc = friendly(c);
        String fk = friendly(k);
        return tx(tx -> {
            List<GJaxbGenericModel> models = new ArrayList<GJaxbGenericModel>();
            Result result = tx.execute(cypher);
            List<String> columns = result.columns();
            while (result.hasNext()) {
                Map<String, Object> row = result.next();
                GJaxbGenericModel model = new GJaxbGenericModel();
                for (String column : columns) {
                    collect(row.get(column), model, fc, fk);
                }
                models.add(model);
            }
            return models;
        });
    }

    private static void collect(Object value, GJaxbGenericModel model, String fc, String fk) {
        if (value instanceof Node) {
            Node n = (Node) value;
            // a knowledge space (a project) belongs to its collaboration, whatever space is selected
            if (inSpace((String) n.getProperty(NODE_ID, null), fc, n.hasLabel(Label.label("knowledge_space")) ? null : fk)) {
                model.getNode().add(toNode(n));
            }
        } else if (value instanceof Relationship) {
            Relationship r = (Relationship) value;
            if (inSpace((String) r.getProperty(EDGE_ID, null), fc, fk)) {
                model.getEdge().add(toEdge(r));
            }
        } else if (value instanceof Path) {
            ((Path) value).nodes().forEach(n -> collect(n, model, fc, fk));
            ((Path) value).relationships().forEach(r -> collect(r, model, fc, fk));
        } else if (value instanceof Iterable) {
            ((Iterable<?>) value).forEach(v -> collect(v, model, fc, fk));
        } else if (value instanceof Map) {
            ((Map<?, ?>) value).values().forEach(v -> collect(v, model, fc, fk));
        }
    }

    // the rows of a query in one model, each node and edge once.
    static GJaxbGenericModel merge(List<GJaxbGenericModel> models) {
        Map<Object, GJaxbNode> nodes = new LinkedHashMap<Object, GJaxbNode>();
        Map<Object, GJaxbEdge> edges = new LinkedHashMap<Object, GJaxbEdge>();
        for (GJaxbGenericModel m : models) {
            m.getNode().forEach(n -> nodes.putIfAbsent(n.getId() == null ? n : n.getId(), n));
            m.getEdge().forEach(e -> edges.putIfAbsent(e.getId() == null ? e : e.getId(), e));
        }
        // an edge's ends are the model's own nodes, as they are when a model is read back
        edges.values().forEach(e -> {
            e.setSource(e.getSource() == null ? null : nodes.getOrDefault(e.getSource().getId(), e.getSource()));
            e.setTarget(e.getTarget() == null ? null : nodes.getOrDefault(e.getTarget().getId(), e.getTarget()));
        });
        GJaxbGenericModel model = new GJaxbGenericModel();
        model.getNode().addAll(nodes.values());
        model.getEdge().addAll(edges.values());
        return model;
    }
}
