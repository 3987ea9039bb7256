/* Stand-in for a consolidation report: proposed links and the functions and objectives that no link joins. */
package fr.belmerix.gind.governance.consolidation;

import java.util.List;

public record ConsolidationReport(List<ProposedLink> links, List<KnowledgeGraph.Node> isolatedFunctions, List<KnowledgeGraph.Node> isolatedObjectives) {
}
