/* Stand-in for the knowledge consolidation engine: finds, proposes and creates the links from functions to the objectives they satisfy. */
package fr.belmerix.gind.governance.consolidation;

import fr.belmerix.gind.governance.consolidation.KnowledgeGraph.Node;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbAddEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdge;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.namespace.QName;

public class KnowledgeConsolidationService {

    static final QName FUNCTION = GenericModelHelper.collab("Function");

    static final QName OBJECTIVE = GenericModelHelper.collab("Objective");

    /** The link from a function to an objective it satisfies; its "pertinence" property says how much (0 to 1). */
    static final QName SATISFIES = GenericModelHelper.collab("Satisfies");

    /** A link to create, from a function to an objective, with its pertinence. */
    public record Link(String functionId, String objectiveId, double pertinence) {
    }

    private final CoreGov core;

    private final ModelsGov models;

    private final ConsolidationManager manager = new ConsolidationManager();

    public KnowledgeConsolidationService(CoreGov core, ModelsGov models) {
        this.core = core;
        this.models = models;
    }

    public ConsolidationManager getManager() {
        return manager;
    }

    public ConsolidationReport isolated(String collaborationName, String knowledgeSpaceName) throws Exception {
        return report(KnowledgeGraph.load(core, collaborationName, knowledgeSpaceName), List.of());
    }

    public ConsolidationReport propose(String collaborationName, String knowledgeSpaceName, List<String> mechanismIds) throws Exception {
        List<ConsolidationMechanism> mechanisms = new ArrayList<>();
        for (String id : new LinkedHashSet<>(mechanismIds)) {
            mechanisms.add(manager.getMechanism(id));
        }
        return report(KnowledgeGraph.load(core, collaborationName, knowledgeSpaceName), mechanisms);
    }

    // the isolated functions and objectives, and the links the mechanisms propose between those not linked yet
    private static ConsolidationReport report(KnowledgeGraph graph, List<ConsolidationMechanism> mechanisms) {
        List<Node> functions = graph.nodes(FUNCTION);
        List<Node> objectives = graph.nodes(OBJECTIVE);
        List<Node> isolatedFunctions = functions.stream().filter(f -> graph.neighbours(f, SATISFIES, true).stream().noneMatch(objectives::contains)).toList();
        List<Node> isolatedObjectives = objectives.stream().filter(o -> graph.neighbours(o, SATISFIES, false).stream().noneMatch(functions::contains)).toList();
        List<ProposedLink> links = new ArrayList<>();
        for (Node f : functions) {
            for (Node o : objectives) {
                if (!graph.edges(f, o, SATISFIES).isEmpty()) {
                    continue;
                }
                String mechanismId = null;
                List<String> reasons = new ArrayList<>();
                for (ConsolidationMechanism m : mechanisms) {
                    List<String> found = m.reasons(graph, f, o);
                    if (!found.isEmpty() && mechanismId == null) {
                        mechanismId = m.getId();
                    }
                    reasons.addAll(found);
                }
                if (mechanismId != null) {
                    Set<ProposedLink.Effect> effects = new LinkedHashSet<>();
                    if (!graph.neighbours(o, ConsolidationManager.PREVENTS, true).isEmpty()) {
                        effects.add(ProposedLink.Effect.PREVENTION);
                    }
                    if (!graph.neighbours(o, ConsolidationManager.TREATS, true).isEmpty()) {
                        effects.add(ProposedLink.Effect.TREATMENT);
                    }
                    if (isolatedFunctions.contains(f)) {
                        effects.add(ProposedLink.Effect.LINKS_ISOLATED_FUNCTION);
                    }
                    if (isolatedObjectives.contains(o)) {
                        effects.add(ProposedLink.Effect.LINKS_ISOLATED_OBJECTIVE);
                    }
                    links.add(new ProposedLink(f.id(), ConsolidationManager.label(f), o.id(), ConsolidationManager.label(o), mechanismId, effects, reasons));
                }
            }
        }
        return new ConsolidationReport(links, isolatedFunctions, isolatedObjectives);
    }

    /** Creates the links that do not exist yet and sets the pertinence of those that do; returns the number created. */
    public int apply(String collaborationName, String knowledgeSpaceName, List<Link> links) throws Exception {
        KnowledgeGraph graph = KnowledgeGraph.load(core, collaborationName, knowledgeSpaceName);
        // every end is checked before anything is written; a pair given twice keeps its last pertinence
        Map<List<Node>, Double> pairs = new LinkedHashMap<>();
        for (Link link : links) {
            pairs.put(List.of(typed(graph, link.functionId(), FUNCTION), typed(graph, link.objectiveId(), OBJECTIVE)), link.pertinence());
        }
        int created = 0;
        for (Map.Entry<List<Node>, Double> entry : pairs.entrySet()) {
            Node f = entry.getKey().get(0);
            Node o = entry.getKey().get(1);
            List<KnowledgeGraph.Edge> existing = graph.edges(f, o, SATISFIES);
            GJaxbEdge edge = new GJaxbEdge();
            edge.setId(existing.isEmpty() ? "edge_" + UUID.randomUUID() : existing.get(0).id());
            edge.setType(SATISFIES);
            edge.getProperty().add(GenericModelHelper.createProperty("pertinence", String.valueOf(entry.getValue())));
            if (existing.isEmpty()) {
                GJaxbAddEdge request = new GJaxbAddEdge();
                request.setEdge(edge);
                request.setSourceNodeId(f.id());
                request.setTargetNodeId(o.id());
                request.setSelectedKnowledgeSpace(KnowledgeGraph.space(collaborationName, knowledgeSpaceName));
                core.addEdge(request);
                created++;
            } else {
                GJaxbUpdateEdge request = new GJaxbUpdateEdge();
                request.setEdge(edge);
                request.setSourceNodeId(f.id());
                request.setTargetNodeId(o.id());
                request.setSelectedKnowledgeSpace(KnowledgeGraph.space(collaborationName, knowledgeSpaceName));
                core.updateEdge(request);
            }
        }
        return created;
    }

    private static Node typed(KnowledgeGraph graph, String id, QName type) {
        Node node = graph.node(id);
        if (node == null || !type.equals(node.type())) {
            throw new IllegalArgumentException("No " + type.getLocalPart().toLowerCase() + " '" + id + "' in the knowledge space");
        }
        return node;
    }

    public Node node(String collaborationName, String knowledgeSpaceName, String nodeId) throws Exception {
        Node node = KnowledgeGraph.load(core, collaborationName, knowledgeSpaceName).node(nodeId);
        if (node == null) {
            throw new IllegalArgumentException("No node '" + nodeId + "' in the knowledge space");
        }
        return node;
    }
}
