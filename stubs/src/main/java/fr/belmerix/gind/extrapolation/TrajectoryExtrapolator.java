/* Stand-in for the platform's trajectory extrapolator: straight-line dead reckoning of a carrier towards circle or polygon areas. */
package fr.belmerix.gind.extrapolation;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class TrajectoryExtrapolator {

    static final double EARTH_RADIUS = 6371008.8;

    private TrajectoryExtrapolator() {
    }

    public record Point(double latitude, double longitude) {
    }

    public record Fix(LocalDateTime date, double latitude, double longitude) {
    }

    /** Speed in m/s, heading in degrees clockwise from north. */
    public record Movement(double speed, double heading) {
    }

    public record Approach(String zoneId, String zoneName, boolean inside, double distanceMeters, double secondsToArrival, LocalDateTime arrival) {
    }

    /** A circle (center, radius in meters, no outline) or a polygon (outline, center = mean of its points). */
    public record Zone(String id, String name, Point center, double radius, List<Point> outline) {

        public static Zone circle(String id, String name, Point center, double radius) {
            return new Zone(id, name, center, radius, null);
        }

        public static Zone polygon(String id, String name, List<Point> outline) {
            double lat = 0, lon = 0;
            for (Point p : outline) {
                lat += p.latitude();
                lon += p.longitude();
            }
            return new Zone(id, name, new Point(lat / outline.size(), lon / outline.size()), 0, List.copyOf(outline));
        }
    }

    public static Movement movement(Fix previous, Fix last) {
        double seconds = Duration.between(previous.date(), last.date()).toMillis() / 1000.0;
        double[] d = local(new Point(previous.latitude(), previous.longitude()), last.latitude(), last.longitude());
        double meters = Math.hypot(d[0], d[1]);
        if (seconds <= 0 || meters == 0) {
            return new Movement(0, 0);
        }
        double heading = Math.toDegrees(Math.atan2(d[0], d[1]));
        return new Movement(meters / seconds, heading < 0 ? heading + 360 : heading);
    }

    /**
     * The areas the carrier is in, or reaches within the horizon (seconds) going on at its current speed and heading, the
     * soonest first.
     */
    public static List<Approach> approaches(Fix previous, Fix last, List<Zone> zones, double horizon) {
        double vx = 0, vy = 0;
        if (previous != null) {
            Movement m = movement(previous, last);
            vx = m.speed() * Math.sin(Math.toRadians(m.heading()));
            vy = m.speed() * Math.cos(Math.toRadians(m.heading()));
        }
        List<Approach> res = new ArrayList<>();
        for (Zone zone : zones) {
            double distance = distance(zone, last.latitude(), last.longitude());
            if (distance == 0) {
                res.add(new Approach(zone.id(), zone.name(), true, 0, 0, last.date()));
                continue;
            }
            if (vx == 0 && vy == 0) {
                continue;
            }
            double t = zone.outline() == null ? circleEntry(zone, last, vx, vy) : polygonEntry(zone, last, vx, vy, horizon);
            if (t >= 0 && t <= horizon) {
                res.add(new Approach(zone.id(), zone.name(), false, distance, t, last.date().plusNanos(Math.round(t * 1e9))));
            }
        }
        res.sort(Comparator.comparingDouble(Approach::secondsToArrival).thenComparingDouble(Approach::distanceMeters));
        return res;
    }

    /** Meters from a position to the area, 0 inside it. */
    static double distance(Zone zone, double latitude, double longitude) {
        if (zone.outline() == null) {
            double[] c = local(zone.center(), latitude, longitude);
            return Math.max(0, Math.hypot(c[0], c[1]) - zone.radius());
        }
        if (contains(zone.outline(), latitude, longitude)) {
            return 0;
        }
        Point origin = new Point(latitude, longitude);
        double best = Double.MAX_VALUE;
        int n = zone.outline().size();
        for (int i = 0; i < n; i++) {
            double[] a = local(origin, zone.outline().get(i));
            double[] b = local(origin, zone.outline().get((i + 1) % n));
            best = Math.min(best, segmentDistance(a, b));
        }
        return best;
    }

    /** Even-odd test in the latitude/longitude plane. */
    static boolean contains(List<Point> outline, double latitude, double longitude) {
        boolean in = false;
        for (int i = 0, j = outline.size() - 1; i < outline.size(); j = i++) {
            Point a = outline.get(i), b = outline.get(j);
            if ((a.latitude() > latitude) != (b.latitude() > latitude)
                    && longitude < (b.longitude() - a.longitude()) * (latitude - a.latitude()) / (b.latitude() - a.latitude()) + a.longitude()) {
                in = !in;
            }
        }
        return in;
    }

    /** East/north offset in meters of a point from an origin (equirectangular, fine at the scale of an extrapolation). */
    static double[] local(Point origin, double latitude, double longitude) {
        double x = Math.toRadians(longitude - origin.longitude()) * Math.cos(Math.toRadians(origin.latitude())) * EARTH_RADIUS;
        double y = Math.toRadians(latitude - origin.latitude()) * EARTH_RADIUS;
        return new double[] { x, y };
    }

    static double[] local(Point origin, Point p) {
        return local(origin, p.latitude(), p.longitude());
    }

    /** Distance from the origin (0, 0) to the segment [a, b]. */
    private static double segmentDistance(double[] a, double[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1];
        double len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, -(a[0] * dx + a[1] * dy) / len));
        return Math.hypot(a[0] + t * dx, a[1] + t * dy);
    }

    /** Seconds until the straight course enters the circle, -1 if never. */
    private static double circleEntry(Zone zone, Fix last, double vx, double vy) {
        double[] c = local(new Point(last.latitude(), last.longitude()), zone.center());
        double a = vx * vx + vy * vy;
        double b = -2 * (vx * c[0] + vy * c[1]);
        double k = c[0] * c[0] + c[1] * c[1] - zone.radius() * zone.radius();
        double delta = b * b - 4 * a * k;
        if (delta < 0) {
            return -1;
        }
        double t = (-b - Math.sqrt(delta)) / (2 * a);
        return t >= 0 ? t : -1;
    }

    /** Seconds until the straight course over the horizon crosses the outline first, -1 if never. */
    private static double polygonEntry(Zone zone, Fix last, double vx, double vy, double horizon) {
        Point origin = new Point(last.latitude(), last.longitude());
        double ex = vx * horizon, ey = vy * horizon;
        double best = -1;
        int n = zone.outline().size();
        for (int i = 0; i < n; i++) {
            double[] a = local(origin, zone.outline().get(i));
            double[] b = local(origin, zone.outline().get((i + 1) % n));
            double sx = b[0] - a[0], sy = b[1] - a[1];
            double den = ex * sy - ey * sx;
            if (den == 0) {
                continue;
            }
            double u = (a[0] * sy - a[1] * sx) / den;
            double w = (a[0] * ey - a[1] * ex) / den;
            if (u >= 0 && u <= 1 && w >= 0 && w <= 1 && (best < 0 || u * horizon < best)) {
                best = u * horizon;
            }
        }
        return best;
    }
}
