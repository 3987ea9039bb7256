/* Stand-in for the platform's trajectory registry: per knowledge space, the switch, the recent fixes of each carrier and the territories. */
package fr.belmerix.gind.extrapolation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class TrajectoryRegistry {

    /** Fixes kept per carrier. */
    private static final int HISTORY = 10;

    private static final Set<String> DISABLED = ConcurrentHashMap.newKeySet();
    private static final Map<String, Map<String, List<TrajectoryExtrapolator.Fix>>> FIXES = new ConcurrentHashMap<>();
    private static final Map<String, List<Territory>> TERRITORIES = new ConcurrentHashMap<>();

    private TrajectoryRegistry() {
    }

    /** An area of the knowledge space perimeter, with its type property. */
    public record Territory(TrajectoryExtrapolator.Zone zone, String type) {
    }

    public static String space(String collaborationName, String knowledgeSpaceName) {
        return collaborationName + "::" + knowledgeSpaceName;
    }

    /** On unless switched off. */
    public static boolean isEnabled(String space) {
        return !DISABLED.contains(space);
    }

    public static void setEnabled(String space, boolean enabled) {
        if (enabled) {
            DISABLED.remove(space);
        } else {
            DISABLED.add(space);
        }
    }

    /** Forgets the fixes and the territories of a space; its switch stays as it is. */
    public static void reset(String space) {
        FIXES.remove(space);
        TERRITORIES.remove(space);
    }

    /** Records a fix in date order; a fix of an already known date replaces it. */
    public static void observe(String space, String carrierId, TrajectoryExtrapolator.Fix fix) {
        List<TrajectoryExtrapolator.Fix> list = FIXES.computeIfAbsent(space, s -> new ConcurrentHashMap<>()).computeIfAbsent(carrierId, c -> new ArrayList<>());
        synchronized (list) {
            list.removeIf(f -> f.date().equals(fix.date()));
            int i = list.size();
            while (i > 0 && list.get(i - 1).date().isAfter(fix.date())) {
                i--;
            }
            list.add(i, fix);
            while (list.size() > HISTORY) {
                list.remove(0);
            }
        }
    }

    /** {previous fix or null, latest fix}; both null for an unknown carrier. */
    public static TrajectoryExtrapolator.Fix[] fixes(String space, String carrierId) {
        List<TrajectoryExtrapolator.Fix> list = FIXES.getOrDefault(space, Map.of()).get(carrierId);
        TrajectoryExtrapolator.Fix[] res = new TrajectoryExtrapolator.Fix[2];
        if (list != null) {
            synchronized (list) {
                int n = list.size();
                res[0] = n > 1 ? list.get(n - 2) : null;
                res[1] = n > 0 ? list.get(n - 1) : null;
            }
        }
        return res;
    }

    public static void setTerritories(String space, List<Territory> territories) {
        TERRITORIES.put(space, List.copyOf(territories));
    }

    /**
     * True without territories. Otherwise the zone must overlap a territory: one of those holding the carrier's fix, or any
     * of them when the carrier is in none.
     */
    public static boolean inPerimeter(String space, TrajectoryExtrapolator.Zone zone, TrajectoryExtrapolator.Fix fix) {
        List<Territory> territories = TERRITORIES.getOrDefault(space, List.of());
        if (territories.isEmpty()) {
            return true;
        }
        List<Territory> around = new ArrayList<>();
        for (Territory t : territories) {
            if (fix != null && TrajectoryExtrapolator.contains(t.zone().outline(), fix.latitude(), fix.longitude())) {
                around.add(t);
            }
        }
        for (Territory t : around.isEmpty() ? territories : around) {
            if (overlaps(t.zone(), zone)) {
                return true;
            }
        }
        return false;
    }

    private static boolean overlaps(TrajectoryExtrapolator.Zone territory, TrajectoryExtrapolator.Zone zone) {
        if (TrajectoryExtrapolator.distance(territory, zone.center().latitude(), zone.center().longitude()) <= zone.radius()) {
            return true;
        }
        if (zone.outline() == null) {
            return false;
        }
        for (TrajectoryExtrapolator.Point p : zone.outline()) {
            if (TrajectoryExtrapolator.contains(territory.outline(), p.latitude(), p.longitude())) {
                return true;
            }
        }
        for (TrajectoryExtrapolator.Point p : territory.outline()) {
            if (TrajectoryExtrapolator.contains(zone.outline(), p.latitude(), p.longitude())) {
                return true;
            }
        }
        return false;
    }
}
