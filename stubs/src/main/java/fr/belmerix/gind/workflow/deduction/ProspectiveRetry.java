/* Stand-in for the deduction engine's prospective retry hook: how a prospective deduction gets its objectives manager again. */
package fr.belmerix.gind.workflow.deduction;

import java.util.List;

public final class ProspectiveRetry {

    // The objectives manager model (JSON) of a projection space, without the excluded objectives.
    @FunctionalInterface
    public interface ObjectivesManager {
        String model(String collaborationName, String projectionName, List<String> excluded) throws Exception;
    }

    private static volatile ObjectivesManager objectivesManager = null;

    private ProspectiveRetry() {
    }

    public static void set(ObjectivesManager manager) {
        objectivesManager = manager;
    }
}
