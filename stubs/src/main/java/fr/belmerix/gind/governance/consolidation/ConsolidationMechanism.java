/* Stand-in for a consolidation mechanism: one way of finding the objectives a function may satisfy. */
package fr.belmerix.gind.governance.consolidation;

import java.util.List;

public abstract class ConsolidationMechanism {

    private final String id;

    private final String name;

    private final String description;

    protected ConsolidationMechanism(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** Why the function may satisfy the objective; empty when this mechanism sees no reason. */
    abstract List<String> reasons(KnowledgeGraph graph, KnowledgeGraph.Node function, KnowledgeGraph.Node objective);
}
