/* Stand-in for the result of a forecast projection: the trajectory of the model under each curve, and its JSON. */
package fr.belmerix.gind.forecast.projection;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ForecastProjection {

    private final JSONObject json;
    private final Map<String, List<JSONObject>> trajectories;

    public ForecastProjection(JSONObject json, Map<String, List<JSONObject>> trajectories) {
        this.json = json;
        this.trajectories = trajectories;
    }

    // The changes of the model along each curve, by curve id.
    public Map<String, List<JSONObject>> getTrajectories() {
        return trajectories;
    }

    // A copy of the projection: forecast, sensor, dates, central curve, curves of changes, distributions and snapshot.
    public JSONObject toJson() {
        return new JSONObject(json.toString());
    }
}
