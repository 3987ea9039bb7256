/* Stand-in for a link from a function to an objective proposed by a consolidation mechanism, with its effects and reasons. */
package fr.belmerix.gind.governance.consolidation;

import java.util.List;
import java.util.Set;

public record ProposedLink(String functionId, String functionName, String objectiveId, String objectiveName, String mechanismId, Set<Effect> effects, List<String> reasons) {

    /** What the link would bring to the knowledge space. */
    public enum Effect {
        PREVENTION, TREATMENT, LINKS_ISOLATED_FUNCTION, LINKS_ISOLATED_OBJECTIVE
    }
}
