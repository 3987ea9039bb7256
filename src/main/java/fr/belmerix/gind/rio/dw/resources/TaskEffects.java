package fr.belmerix.gind.rio.dw.resources;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.util.AffineTransformation;
import com.vividsolutions.jts.operation.distance.DistanceOp;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interprets the {@code resource.consumes} declaration as the <em>expectation</em> the task places
 * on its participating instances. Anything not understood is ignored.
 *
 * <p>The shape is {@code {"resource":[{"type":"FROM_INSTANCE","fromInstance":{"instance":{"id":"…","name":"…"}},
 * "expectedState":"…"}]}}; a {@code FROM_ROLE} resource targets the acting instance instead.
 * A resource may declare:</p>
 * <ul>
 *   <li>an expected <b>state</b> ({@code expectedState});</li>
 *   <li>an expected <b>position outside a zone</b> ({@code expectedPosition} with relation
 *       {@code OUTSIDE}), resolved geometrically by {@link #nearestOutside};</li>
 *   <li>a <b>sensor value change</b> ({@code expectedValue}).</li>
 * </ul>
 */
public final class TaskEffects {

  private TaskEffects() {
  }

  /**
   * The id and name of the instance a resource declaration targets: the actor for a role, the
   * declared instance otherwise; {@code null} when there is none.
   */
  private static String[] targetOf(JSONObject rsc, String actorId, String actorName) {
    if (rsc == null) {
      return null;
    }
    // A role resource ignores any declared instance and resolves to the actor; a blank actor id
    // yields no target rather than an empty id.
    if ("FROM_ROLE".equals(rsc.optString("type"))) {
      return actorId != null && !actorId.isBlank()
          ? new String[] { actorId, actorName != null ? actorName : "" } : null;
    }
    JSONObject inst = "FROM_INSTANCE".equals(rsc.optString("type")) && rsc.optJSONObject("fromInstance") != null
        ? rsc.getJSONObject("fromInstance").optJSONObject("instance") : null;
    // An instance without a non-blank id is dropped; a missing name becomes an empty string so
    // records never hold null names.
    return inst != null && !inst.optString("id", "").isBlank()
        ? new String[] { inst.getString("id"), inst.optString("name", "") } : null;
  }

  /** One participant and the state the task expects it to end in. */
  public record Expected(String instanceId, String instanceName, String state) {
  }

  /**
   * The state each participating instance is expected to move to, in declaration order. An instance
   * without an {@code expectedState} declares no transition and is excluded.
   */
  public static List<Expected> expected(String consumes, String actorId, String actorName) {
    List<Expected> res = new ArrayList<>();
    // Anything that is not a JSON object, including null or a plain text declaration, yields an
    // empty list instead of a parse error.
    if (consumes == null || !consumes.trim().startsWith("{")) {
      return res;
    }
    JSONArray rsc = new JSONObject(consumes).optJSONArray("resource");
    for (int i = 0; rsc != null && i < rsc.length(); i++) {
      JSONObject r = rsc.optJSONObject(i);
      String[] target = targetOf(r, actorId, actorName);
      // A null entry in the array gives a null target, so the check on r below is never reached
      // for it.
      if (target != null && !r.optString("expectedState", "").isBlank()) {
        res.add(new Expected(target[0], target[1], r.getString("expectedState")));
      }
    }
    return res;
  }

  /** The participant that must end up <b>outside</b> an ontology zone. */
  public record ExpectedOutside(String instanceId, String instanceName, String zoneConcept, String zoneId) {
  }

  /**
   * The participants whose {@code expectedPosition} relation is {@code OUTSIDE} — the task's goal
   * is a place, not a recorded state. A participant with any other relation is excluded.
   */
  public static List<ExpectedOutside> expectedOutside(String consumes, String actorId, String actorName) {
    List<ExpectedOutside> res = new ArrayList<>();
    if (consumes == null || !consumes.trim().startsWith("{")) {
      return res;
    }
    JSONArray rsc = new JSONObject(consumes).optJSONArray("resource");
    for (int i = 0; rsc != null && i < rsc.length(); i++) {
      JSONObject r = rsc.optJSONObject(i);
      String[] target = targetOf(r, actorId, actorName);
      // A null entry gives no target, but the r check is still needed because target is computed
      // independently of it.
      JSONObject pos = r != null ? r.optJSONObject("expectedPosition") : null;
      if (target != null && pos != null && "OUTSIDE".equals(pos.optString("relation"))) {
        // Missing conceptType or instanceId are kept as empty strings; the caller must treat them
        // as an unresolved zone.
        res.add(new ExpectedOutside(target[0], target[1], pos.optString("conceptType", ""),
            pos.optString("instanceId", "")));
      }
    }
    return res;
  }

  /** A participant whose sensor value the task declares it expects to evolve. */
  public record ExpectedValue(String instanceId, String instanceName, String nature, double delta) {
  }

  /**
   * The participants whose {@code expectedValue} declares a numeric change of a sensor nature.
   * A {@code DECREASE_BY} delta is negative.
   */
  public static List<ExpectedValue> expectedValues(String consumes, String actorId, String actorName) {
    List<ExpectedValue> res = new ArrayList<>();
    if (consumes == null || !consumes.trim().startsWith("{")) {
      return res;
    }
    JSONArray rsc = new JSONObject(consumes).optJSONArray("resource");
    for (int i = 0; rsc != null && i < rsc.length(); i++) {
      JSONObject r = rsc.optJSONObject(i);
      String[] target = targetOf(r, actorId, actorName);
      JSONObject value = r != null ? r.optJSONObject("expectedValue") : null;
      if (target != null && value != null && !value.optString("sensorNature").isBlank()) {
        // A missing or non-numeric value counts as 0, so the participant is still listed with a
        // zero delta.
        double amount = value.optDouble("value", 0d);
        res.add(new ExpectedValue(target[0], target[1], value.getString("sensorNature"),
            "DECREASE_BY".equals(value.optString("change")) ? -amount : amount));
      }
    }
    return res;
  }

  /**
   * A point outside a zone, in the same GPS coordinates as the input: the nearest point of the
   * zone's boundary, prolonged {@code gap} metres along the line from the given point to it. All
   * distances are taken in metres (a degree of longitude is scaled by the latitude's cosine); a
   * point lying on the boundary leaves radially from the centroid.
   *
   * @return {@code [latitude, longitude]}
   */
  public static double[] nearestOutside(Geometry zone, double latitude, double longitude,
      double gap) {
    final double mPerDegLat = 111_320d;
    // Longitude metres shrink with latitude: at 45 degrees one degree is about 111320 × 0.707 ≈
    // 78715 m. The scale is taken at the point, so it is only accurate near it.
    final double mPerDegLon = mPerDegLat * Math.cos(Math.toRadians(latitude));
    AffineTransformation toMetres = AffineTransformation.scaleInstance(mPerDegLon, mPerDegLat);
    Geometry z = toMetres.transform(zone);
    Coordinate p = new Coordinate(longitude * mPerDegLon, latitude * mPerDegLat);
    GeometryFactory gf = new GeometryFactory();
    // The direction is the straight line from the point to its nearest edge.
    Coordinate boundary = DistanceOp.nearestPoints(z.getBoundary(), gf.createPoint(p))[0];
    double dx = boundary.x - p.x;
    double dy = boundary.y - p.y;
    double norm = Math.hypot(dx, dy);
    // A point on the boundary has no direction to its nearest point; below 1 micrometre the
    // centroid is used instead.
    if (norm < 1e-6) {
      // on the boundary: leave radially from the centroid
      Coordinate centroid = z.getCentroid().getCoordinate();
      dx = p.x - centroid.x;
      dy = p.y - centroid.y;
      // The floor keeps the division finite when the point also coincides with the centroid; the
      // direction is then arbitrary.
      norm = Math.max(Math.hypot(dx, dy), 1e-6);
    }
    Coordinate out = boundary;
    // A straight line can curve back inside a concave block; double the clearance until it settles
    // (bounded).
    for (double g = gap; g < gap * 64; g *= 2) {
      out = new Coordinate(boundary.x + dx / norm * g, boundary.y + dy / norm * g);
      if (!z.contains(gf.createPoint(out))) {
        break;
      }
    }
    // Divides by the same scale used going in, so the result is back in degrees: y is latitude, x
    // is longitude.
    return new double[] { out.y / mPerDegLat, out.x / mPerDegLon };
  }

  /**
   * A spot beside the zone, {@code gap} metres from the given point: sideways along the zone's
   * nearest edge first, then straight away from it, keeping the point on the side it is on. A point
   * inside the zone, or one with no such spot, falls back to {@link #nearestOutside}.
   *
   * @return {@code [latitude, longitude]}
   */
  public static double[] besideOutside(Geometry zone, double latitude, double longitude,
      double gap) {
    final double mPerDegLat = 111_320d;
    final double mPerDegLon = mPerDegLat * Math.cos(Math.toRadians(latitude));
    Geometry z = AffineTransformation
        .scaleInstance(mPerDegLon, mPerDegLat)
        .transform(zone);
    Coordinate p = new Coordinate(longitude * mPerDegLon, latitude * mPerDegLat);
    GeometryFactory gf = new GeometryFactory();
    // Inside the zone there is no side to preserve, so only the outward search of nearestOutside
    // applies.
    if (z.contains(gf.createPoint(p))) {
      // no home side to keep: only "outside" means anything
      return nearestOutside(zone, latitude, longitude, gap);
    }
    Coordinate edge = DistanceOp.nearestPoints(z.getBoundary(), gf.createPoint(p))[0];
    // Direction points from the edge to the point, i.e. away from the zone, the reverse of
    // nearestOutside.
    double dx = p.x - edge.x;
    double dy = p.y - edge.y;
    double norm = Math.hypot(dx, dy);
    if (norm < 1e-6) {
      Coordinate centroid = z.getCentroid().getCoordinate();
      dx = p.x - centroid.x;
      dy = p.y - centroid.y;
      norm = Math.max(Math.hypot(dx, dy), 1e-6);
    }
    dx /= norm;
    dy /= norm;
    // Sideways first (either way), then away from the zone.
    for (double[] v : new double[][] { { -dy, dx }, { dy, -dx }, { dx, dy } }) {
      Coordinate q = new Coordinate(p.x + v[0] * gap, p.y + v[1] * gap);
      if (!z.contains(gf.createPoint(q))) {
        return new double[] { q.y / mPerDegLat, q.x / mPerDegLon };
      }
    }
    return nearestOutside(zone, latitude, longitude, gap);
  }

  /** The guard of the transition a consumed resource makes its holder follow. */
  public record Trigger(String nature, String sensorName, Object value) {
  }

  /**
   * The guard the consumed resource imposes: the outcome declared on the destination state itself
   * ({@code observed effect}) when present, otherwise the {@code condition} of the transition
   * from {@code from} to {@code to}.
   */
  public static Trigger trigger(String states, String transitions, String from, String to) {
    // A state's observed effect takes precedence over any transition guard, even when the
    // transition has its own condition.
    Trigger observed = observedEffect(states, to);
    return observed != null ? observed : trigger(transitions, from, to);
  }

  private static Trigger observedEffect(String states, String state) {
    if (states == null || !states.trim().startsWith("[")) {
      return null;
    }
    JSONArray rows = new JSONArray(states);
    for (int i = 0; i < rows.length(); i++) {
      JSONArray row = rows.optJSONArray(i);
      // The first row whose name matches decides; an unparsable effect returns null here and falls
      // back to the transition guard.
      if (row != null && state.equals(cell(row, "name"))) {
        return parse(cell(row, "observed effect"));
      }
    }
    return null;
  }

  public static Trigger trigger(String transitions, String from, String to) {
    if (transitions == null || !transitions.trim().startsWith("[")) {
      return null;
    }
    JSONArray rows = new JSONArray(transitions);
    for (int i = 0; i < rows.length(); i++) {
      JSONArray row = rows.optJSONArray(i);
      if (row != null && from.equals(cell(row, "from")) && to.equals(cell(row, "to"))) {
        Trigger t = parse(cell(row, "condition"));
        // An unparsable condition does not stop the search; a later row with the same from and to
        // may still supply a guard.
        if (t != null) {
          return t;
        }
      }
    }
    return null;
  }

  private static final Pattern BY_NATURE = Pattern.compile(
      "^\\$source\\s*<-\\[Fixed_Onto\\]-\\s*\\(Sensor\\s*\\{\\s*nature\\s*:\\s*\"([^\"]+)\"\\s*\\}\\)"
          + "\\.currentValue\\s*(<=|>=|==|<|>)\\s*(-?[0-9]+(?:\\.[0-9]+)?|true|false)\\s*;?\\s*$");

  private static final Pattern BY_NAME = Pattern.compile(
      "^\\$source\\s*<-\\[Fixed_Onto\\]-\\s*\\(\"((?:[^\"\\\\]|\\\\.)*)\"\\)\\.currentValue"
          + "\\s*(<=|>=|==|<|>)\\s*(-?[0-9]+(?:\\.[0-9]+)?|true|false)\\s*;?\\s*$");

  /**
   * Turns a guard such as {@code $source <-[Fixed_Onto]- (Sensor {nature:"astronauts"}).currentValue >= 1}
   * into the value to inject. Only a guard made of a sensor, an operator and a number or boolean
   * is understood; anything else yields {@code null} rather than a guess.
   */
  public static Trigger parse(String condition) {
    if (condition == null) {
      return null;
    }
    String c = condition.trim();
    Matcher m = BY_NATURE.matcher(c);
    if (m.matches()) {
      return new Trigger(m.group(1), null, valueFor(m.group(2), m.group(3)));
    }
    // Or the sensor of a given name, with its escapes undone.
    m = BY_NAME.matcher(c);
    if (m.matches()) {
      // Unescapes \" before \\, so a name written as \\" in the guard becomes \" in the result.
      return new Trigger(null, m.group(1).replace("\\\"", "\"").replace("\\\\", "\\"),
          valueFor(m.group(2), m.group(3)));
    }
    return null;
  }

  private static Object valueFor(String operator, String literal) {
    return "true".equals(literal) || "false".equals(literal) ? Boolean.valueOf(literal)
        : valueFor(operator, Double.parseDouble(literal));
  }

  /**
   * A value that makes {@code operator threshold} hold. A strict operator crosses the threshold
   * by 20% of it, at least half a unit.
   */
  static double valueFor(String operator, double threshold) {
    // Example: > 10 gives 12, since 20% of 10 is 2; > 1 gives 1.5, since half a unit exceeds 0.2.
    // Non-strict operators and == return the threshold itself.
    double margin = Math.max(Math.abs(threshold) * 0.2, 0.5);
    return switch (operator) {
      case ">" -> threshold + margin;
      case "<" -> threshold - margin;
      default -> threshold;
    };
  }

  private static String cell(JSONArray row, String column) {
    for (int i = 0; i < row.length(); i++) {
      JSONObject c = row.optJSONObject(i);
      if (c != null && column.equals(c.optString("name"))) {
        // Only the first cell with a matching name counts; absent columns read as empty so callers
        // can compare without null checks.
        return c.optString("value", "");
      }
    }
    return "";
  }
}
