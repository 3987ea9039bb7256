/* Stand-in for a forecast snapshot: the curves (quantile trajectories) a forecast issued for its sensor, read from and written to JSON. */
package fr.belmerix.gind.event.interpretation.forecast;

import fr.belmerix.gind.commons.utils.date.LocalDateTimeHelper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ForecastSnapshot {

    // A value of a curve at a date.
    public record Point(LocalDateTime date, double value) {
    }

    private final String forecastId;
    private final String sensorId;
    private final LocalDateTime issuedAt;
    private final String unit;
    private final Map<String, List<Point>> curves;

    // The points of each curve are sorted by date; without an issue date, the snapshot is issued at its first point.
    public ForecastSnapshot(String forecastId, String sensorId, LocalDateTime issuedAt, String unit, Map<String, List<Point>> curves) {
        if (forecastId == null || forecastId.isBlank()) {
            throw new IllegalArgumentException("A snapshot names its forecast (forecastId)");
        }
        this.forecastId = forecastId;
        this.sensorId = sensorId == null || sensorId.isBlank() ? null : sensorId;
        this.unit = unit;
        this.curves = new LinkedHashMap<>();
        LocalDateTime first = null;
        for (Map.Entry<String, List<Point>> curve : curves.entrySet()) {
            List<Point> points = new ArrayList<>(curve.getValue());
            points.sort(Comparator.comparing(Point::date));
            this.curves.put(curve.getKey(), points);
            if (!points.isEmpty() && (first == null || points.get(0).date().isBefore(first))) {
                first = points.get(0).date();
            }
        }
        if (issuedAt == null && first == null) {
            throw new IllegalArgumentException("A snapshot has an issue date (issuedAt) or points");
        }
        this.issuedAt = issuedAt != null ? issuedAt : first;
    }

    public static ForecastSnapshot fromJson(String json) {
        JSONObject o = new JSONObject(json);
        Map<String, List<Point>> curves = new LinkedHashMap<>();
        JSONObject c = o.optJSONObject("curves");
        for (String id : c == null ? List.<String>of() : c.keySet()) {
            List<Point> points = new ArrayList<>();
            JSONArray a = c.getJSONArray(id);
            for (int i = 0; i < a.length(); i++) {
                JSONObject p = a.getJSONObject(i);
                points.add(new Point(LocalDateTimeHelper.parse(p.getString("date")), p.getDouble("value")));
            }
            curves.put(id, points);
        }
        String issuedAt = o.optString("issuedAt", null);
        return new ForecastSnapshot(o.optString("forecastId", null), o.optString("sensorId", null),
                issuedAt == null || issuedAt.isBlank() ? null : LocalDateTimeHelper.parse(issuedAt), o.optString("unit", null), curves);
    }

    public String toJson() {
        JSONObject c = new JSONObject();
        curves.forEach((id, points) -> {
            JSONArray a = new JSONArray();
            points.forEach(p -> a.put(new JSONObject().put("date", LocalDateTimeHelper.isoString(p.date())).put("value", p.value())));
            c.put(id, a);
        });
        JSONObject o = new JSONObject().put("forecastId", forecastId).put("issuedAt", LocalDateTimeHelper.isoString(issuedAt)).put("curves", c);
        if (sensorId != null) {
            o.put("sensorId", sensorId);
        }
        if (unit != null) {
            o.put("unit", unit);
        }
        return o.toString();
    }

    // Every declared curve must be given with at least one point.
    public void validate(List<String> curveIds) {
        List<String> missing = new ArrayList<>();
        for (String id : curveIds) {
            if (curves.get(id) == null || curves.get(id).isEmpty()) {
                missing.add(id);
            }
        }
        if (!missing.isEmpty()) {
            throw new IllegalArgumentException("The snapshot of " + forecastId + " lacks the curve(s) " + missing + " of " + curveIds);
        }
    }

    public String getForecastId() {
        return forecastId;
    }

    public String getSensorId() {
        return sensorId;
    }

    public LocalDateTime getIssuedAt() {
        return issuedAt;
    }

    public String getUnit() {
        return unit;
    }

    public Map<String, List<Point>> getCurves() {
        return curves;
    }
}
