/* Stand-in for the consolidation mechanisms registry: shared risk, shared partner and shared vocabulary. */
package fr.belmerix.gind.governance.consolidation;

import fr.belmerix.gind.governance.consolidation.KnowledgeGraph.Node;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.namespace.QName;

public class ConsolidationManager {

    static final QName PREVENTS = GenericModelHelper.collab("Prevents");

    static final QName TREATS = GenericModelHelper.collab("Treats");

    private static final Set<QName> NOT_PARTNERS = Set.of(KnowledgeConsolidationService.FUNCTION, KnowledgeConsolidationService.OBJECTIVE);

    // shorter words (articles, prepositions) say nothing about what a node means
    private static final int MIN_WORD_LENGTH = 4;

    private final List<ConsolidationMechanism> mechanisms = List.of(
            new ConsolidationMechanism("shared-risk", "Shared risk",
                    "Proposes a function for an objective when the function is linked to a potentiality or an actuality that the objective prevents or treats.") {
                @Override
                List<String> reasons(KnowledgeGraph graph, Node function, Node objective) {
                    List<String> reasons = new ArrayList<>();
                    Set<Node> around = graph.neighbours(function, null, null);
                    for (QName relation : List.of(PREVENTS, TREATS)) {
                        for (Node risk : graph.neighbours(objective, relation, true)) {
                            if (around.contains(risk)) {
                                reasons.add("'" + label(function) + "' is linked to '" + label(risk) + "', which '" + label(objective) + "' "
                                        + (relation.equals(PREVENTS) ? "prevents" : "treats"));
                            }
                        }
                    }
                    return reasons;
                }
            },
            new ConsolidationMechanism("shared-partner", "Shared partner",
                    "Proposes a function for an objective when both are linked to the same partner, role or resource.") {
                @Override
                List<String> reasons(KnowledgeGraph graph, Node function, Node objective) {
                    Set<Node> common = graph.neighbours(function, null, null);
                    common.retainAll(graph.neighbours(objective, null, null));
                    common.removeAll(graph.neighbours(objective, PREVENTS, true));
                    common.removeAll(graph.neighbours(objective, TREATS, true));
                    return common.stream().filter(p -> !NOT_PARTNERS.contains(p.type()))
                            .map(p -> "'" + label(function) + "' and '" + label(objective) + "' are both linked to '" + label(p) + "'").toList();
                }
            },
            new ConsolidationMechanism("shared-words", "Shared vocabulary",
                    "Proposes a function for an objective when their names or descriptions share meaningful words.") {
                @Override
                List<String> reasons(KnowledgeGraph graph, Node function, Node objective) {
                    Set<String> shared = words(function);
                    shared.retainAll(words(objective));
                    return shared.isEmpty() ? List.of()
                            : List.of("'" + label(function) + "' and '" + label(objective) + "' share the words: " + String.join(", ", shared));
                }
            });

    static String label(Node node) {
        return node.name() != null ? node.name() : node.id();
    }

    private static Set<String> words(Node node) {
        Set<String> words = new LinkedHashSet<>();
        for (String text : new String[]{node.name(), node.property("description")}) {
            for (String w : text == null ? new String[0] : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (w.length() >= MIN_WORD_LENGTH) {
                    words.add(w);
                }
            }
        }
        return words;
    }

    public List<ConsolidationMechanism> getMechanisms() {
        return mechanisms;
    }

    ConsolidationMechanism getMechanism(String id) {
        return mechanisms.stream().filter(m -> m.getId().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown consolidation mechanism '" + id + "'"));
    }
}
