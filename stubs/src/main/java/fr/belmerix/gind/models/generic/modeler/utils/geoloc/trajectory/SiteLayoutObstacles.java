/* Stand-in for the platform's site layout obstacle helper: clears a site layout from the pedestrian paths that cross it. */
package fr.belmerix.gind.models.generic.modeler.utils.geoloc.trajectory;

import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteLayoutObstacles {

    // half the width of a pedestrian path, in metres
    private static final double PATH_HALF_WIDTH = 1.0;

    // hedges are re-sampled every half metre when they are cut
    private static final double HEDGE_STEP = 0.5;

    /**
     * Removes from the plan (normalized coordinates) the buildings, pools and trees that stand on a path (metres, x east
     * and y south from the top-left corner) and cuts the hedges where they cross one.
     * Returns the numbers of buildings, pools and trees removed and of hedges cut.
     */
    public static int[] keepPathsClear(JSONObject plan, List<double[][]> paths, double widthMeters, double heightMeters) {
        int[] removed = new int[4];
        if (paths.isEmpty()) {
            return removed;
        }
        String[] keys = {"buildings", "pools"};
        for (int k = 0; k < keys.length; k++) {
            JSONArray items = plan.optJSONArray(keys[k]);
            for (int i = items == null ? -1 : items.length() - 1; i >= 0; i--) {
                JSONArray footprint = items.optJSONObject(i) == null ? null : items.getJSONObject(i).optJSONArray("footprint");
                List<double[]> outline = metres(footprint, widthMeters, heightMeters);
                if (outline.size() >= 3 && paths.stream().anyMatch(p -> onPolygon(outline, p, PATH_HALF_WIDTH))) {
                    items.remove(i);
                    removed[k]++;
                }
            }
        }
        JSONArray trees = plan.optJSONArray("trees");
        for (int i = trees == null ? -1 : trees.length() - 1; i >= 0; i--) {
            JSONObject tree = trees.optJSONObject(i);
            if (tree == null) {
                continue;
            }
            double x = tree.optDouble("x", Double.NaN) * widthMeters;
            double y = tree.optDouble("y", Double.NaN) * heightMeters;
            double reach = tree.optDouble("radius", 0) + PATH_HALF_WIDTH;
            if (paths.stream().anyMatch(p -> distance(p, x, y) < reach)) {
                trees.remove(i);
                removed[2]++;
            }
        }
        JSONArray hedges = plan.optJSONArray("hedges");
        if (hedges != null) {
            JSONArray kept = new JSONArray();
            for (int i = 0; i < hedges.length(); i++) {
                JSONObject hedge = hedges.optJSONObject(i);
                List<double[]> line = metres(hedge == null ? null : hedge.optJSONArray("line"), widthMeters, heightMeters);
                if (line.size() < 2) {
                    kept.put(hedges.get(i));
                    continue;
                }
                double reach = hedge.optDouble("width", 0) / 2 + PATH_HALF_WIDTH;
                List<List<double[]>> runs = new ArrayList<>();
                List<double[]> run = new ArrayList<>();
                boolean cut = false;
                for (int s = 0; s + 1 < line.size(); s++) {
                    double[] a = line.get(s);
                    double[] b = line.get(s + 1);
                    int steps = Math.max(1, (int) Math.ceil(Math.hypot(b[0] - a[0], b[1] - a[1]) / HEDGE_STEP));
                    for (int t = s == 0 ? 0 : 1; t <= steps; t++) {
                        double x = a[0] + (b[0] - a[0]) * t / steps;
                        double y = a[1] + (b[1] - a[1]) * t / steps;
                        if (paths.stream().anyMatch(p -> distance(p, x, y) < reach)) {
                            cut = true;
                            runs.add(run);
                            run = new ArrayList<>();
                        } else {
                            run.add(new double[]{x, y});
                        }
                    }
                }
                runs.add(run);
                if (!cut) {
                    kept.put(hedge);
                    continue;
                }
                removed[3]++;
                for (List<double[]> part : runs) {
                    if (part.size() >= 2) {
                        // the samples in a straight line are dropped: the run keeps the hedge's corners and its cut ends
                        for (int p = part.size() - 2; p > 0; p--) {
                            double[] u = part.get(p - 1), m = part.get(p), w = part.get(p + 1);
                            if (Math.abs((m[0] - u[0]) * (w[1] - u[1]) - (m[1] - u[1]) * (w[0] - u[0])) < 1e-6) {
                                part.remove(p);
                            }
                        }
                        JSONArray normalized = new JSONArray();
                        part.forEach(p -> normalized.put(new JSONArray().put(p[0] / widthMeters).put(p[1] / heightMeters)));
                        kept.put(new JSONObject(hedge.toString()).put("line", normalized));
                    }
                }
            }
            plan.put("hedges", kept);
        }
        return removed;
    }

    private static List<double[]> metres(JSONArray points, double widthMeters, double heightMeters) {
        List<double[]> res = new ArrayList<>();
        for (int i = 0; points != null && i < points.length(); i++) {
            JSONArray p = points.optJSONArray(i);
            if (p != null && p.length() >= 2) {
                res.add(new double[]{p.optDouble(0) * widthMeters, p.optDouble(1) * heightMeters});
            }
        }
        return res;
    }

    private static double distance(double[][] path, double x, double y) {
        double best = path.length == 1 ? Math.hypot(path[0][0] - x, path[0][1] - y) : Double.MAX_VALUE;
        for (int i = 1; i < path.length; i++) {
            best = Math.min(best, Line2D.ptSegDist(path[i - 1][0], path[i - 1][1], path[i][0], path[i][1], x, y));
        }
        return best;
    }

    // whether the path enters the polygon or passes within the reach of its outline
    private static boolean onPolygon(List<double[]> polygon, double[][] path, double reach) {
        Path2D.Double outline = new Path2D.Double();
        outline.moveTo(polygon.get(0)[0], polygon.get(0)[1]);
        polygon.subList(1, polygon.size()).forEach(p -> outline.lineTo(p[0], p[1]));
        outline.closePath();
        for (double[] p : path) {
            if (outline.contains(p[0], p[1])) {
                return true;
            }
        }
        for (int i = 0; i < polygon.size(); i++) {
            double[] a = polygon.get(i);
            double[] b = polygon.get((i + 1) % polygon.size());
            if (distance(path, a[0], a[1]) < reach) {
                return true;
            }
            for (int j = 1; j < path.length; j++) {
                double[] c = path[j - 1];
                double[] d = path[j];
                if (Line2D.linesIntersect(a[0], a[1], b[0], b[1], c[0], c[1], d[0], d[1])
                        || Line2D.ptSegDist(a[0], a[1], b[0], b[1], c[0], c[1]) < reach
                        || Line2D.ptSegDist(a[0], a[1], b[0], b[1], d[0], d[1]) < reach) {
                    return true;
                }
            }
        }
        return false;
    }
}
