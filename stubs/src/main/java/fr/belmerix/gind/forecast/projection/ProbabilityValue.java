/* Stand-in for the reader of a node's probability: a number, a percentage or a JSON metric. */
package fr.belmerix.gind.forecast.projection;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProbabilityValue {

    private ProbabilityValue() {
    }

    // The probability written, null when none can be read: "0.3", "30%", {"precise":0.3} or
    // {"ranges":[{"min":0.2,"max":0.4}]} (its middle).
    public static Double parse(String text) {
        if (text == null || text.isBlank()) {
            return null;
        }
        String t = text.trim();
        try {
            if (t.startsWith("{")) {
                JSONObject metric = new JSONObject(t);
                if (metric.has("precise") && !metric.isNull("precise")) {
                    return metric.getDouble("precise");
                }
                JSONArray ranges = metric.optJSONArray("ranges");
                if (ranges != null && !ranges.isEmpty()) {
                    JSONObject r = ranges.getJSONObject(0);
                    return (r.getDouble("min") + r.getDouble("max")) / 2;
                }
                return metric.has("value") ? metric.getDouble("value") : null;
            }
            if (t.endsWith("%")) {
                return Double.parseDouble(t.substring(0, t.length() - 1).trim()) / 100;
            }
            return Double.parseDouble(t);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
