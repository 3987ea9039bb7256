/* Stand-in for the deduction engine's wait-until tasks: the hook that forecasts their conditions. */
package fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

import java.time.LocalDateTime;
import java.util.List;

public final class WaitTasks {

    // The value of a condition at each date of a projected chronicle, known up to the horizon.
    public record ConditionForecast(List<LocalDateTime> dates, List<Boolean> values, LocalDateTime horizon) {
    }

    // Forecasts a wait condition between its source and target; null when nothing is forecast.
    @FunctionalInterface
    public interface ConditionForecaster {
        ConditionForecast forecast(String collaborationName, String knowledgeSpaceName, String condition, GJaxbNode source, GJaxbNode target)
                throws Exception;
    }

    private static volatile ConditionForecaster conditionForecaster = null;

    private WaitTasks() {
    }

    public static void setConditionForecaster(ConditionForecaster forecaster) {
        conditionForecaster = forecaster;
    }
}
