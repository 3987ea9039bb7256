/* Stand-in for the consolidation engine's view of a knowledge space: its active nodes and the edges between them. */
package fr.belmerix.gind.governance.consolidation;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public final class KnowledgeGraph {

    // the active instances of the space selected by the request, with the edges between them
    private static final String ACTIVE_INSTANCES = "MATCH (n:instance:ACTIVE) OPTIONAL MATCH (n)-[r]->(m:instance:ACTIVE) RETURN n, r, m";

    /** A node by its id without space suffix, with its name, type and properties. */
    public record Node(String id, String name, QName type, Map<String, String> properties) {

        public String property(String name) {
            return properties.get(name);
        }

        static Node of(GJaxbNode node) {
            Map<String, String> properties = new LinkedHashMap<>();
            for (GJaxbProperty p : node.getProperty()) {
                properties.putIfAbsent(p.getName(), p.getValue());
            }
            return new Node(Neo4JId.cleanId(node.getId()), GenericModelHelper.getName(node), node.getType(), properties);
        }
    }

    record Edge(String id, QName type, String source, String target, Map<String, String> properties) {
    }

    private final Map<String, Node> nodes = new LinkedHashMap<>();

    private final List<Edge> edges = new ArrayList<>();

    private KnowledgeGraph(GJaxbGenericModel model) {
        model.getNode().forEach(n -> nodes.put(Neo4JId.cleanId(n.getId()), Node.of(n)));
        for (GJaxbEdge e : model.getEdge()) {
            if (e.getSource() != null && e.getTarget() != null) {
                Map<String, String> properties = new LinkedHashMap<>();
                e.getProperty().forEach(p -> properties.putIfAbsent(p.getName(), p.getValue()));
                edges.add(new Edge(Neo4JId.cleanId(e.getId()), e.getType(), Neo4JId.cleanId(e.getSource().getId()), Neo4JId.cleanId(e.getTarget().getId()), properties));
            }
        }
    }

    static GJaxbSelectedKnowledgeSpace space(String collaborationName, String knowledgeSpaceName) {
        if (collaborationName == null || collaborationName.isBlank() || knowledgeSpaceName == null || knowledgeSpaceName.isBlank()) {
            throw new IllegalArgumentException("A collaboration and a knowledge space must be selected");
        }
        GJaxbSelectedKnowledgeSpace space = new GJaxbSelectedKnowledgeSpace();
        space.setCollaborationName(collaborationName);
        space.setKnowledgeName(knowledgeSpaceName);
        return space;
    }

    static KnowledgeGraph load(CoreGov core, String collaborationName, String knowledgeSpaceName) throws Exception {
        GJaxbQuery query = new GJaxbQuery();
        query.setQuery(ACTIVE_INSTANCES);
        query.setSelectedKnowledgeSpace(space(collaborationName, knowledgeSpaceName));
        GJaxbGenericModel model = core.query(query).getSingle().getGenericModel();
        return new KnowledgeGraph(model == null ? new GJaxbGenericModel() : model);
    }

    Node node(String id) {
        return id == null ? null : nodes.get(Neo4JId.cleanId(id));
    }

    List<Node> nodes(QName type) {
        return nodes.values().stream().filter(n -> type.equals(n.type())).toList();
    }

    /** The edges of this type from the source to the target. */
    List<Edge> edges(Node source, Node target, QName type) {
        return edges.stream().filter(e -> type.equals(e.type()) && e.source().equals(source.id()) && e.target().equals(target.id())).toList();
    }

    /** The nodes reached from the node by an edge of this type (any type when null), in the given direction or both. */
    Set<Node> neighbours(Node node, QName type, Boolean outgoing) {
        Set<Node> res = new LinkedHashSet<>();
        for (Edge e : edges) {
            if (type == null || type.equals(e.type())) {
                if (!Boolean.FALSE.equals(outgoing) && e.source().equals(node.id()) && nodes.containsKey(e.target())) {
                    res.add(nodes.get(e.target()));
                }
                if (!Boolean.TRUE.equals(outgoing) && e.target().equals(node.id()) && nodes.containsKey(e.source())) {
                    res.add(nodes.get(e.source()));
                }
            }
        }
        return res;
    }
}
