package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.commons.utils.date.UseCaseClock;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Bringing back of the Mission Entity to the spot it held at the rewind
 * date, along a PRESUMED trajectory: the way back is estimated backwards
 * from the followed routes, travelled at the last recorded speed or a
 * default one.
 */
final class PlaybackWayBack {

	/** Mission Entity property which receives the presumed trajectory. */
	static final String TRAJECTORY_PROPERTY = "presumed trajectory";

	/**
	 * Mean Earth radius used by the haversine distance below.
	 */
	private static final double EARTH_RADIUS_METERS = 6371008.8;
	/** Walking pace — used when no positive speed is recorded. */
	private static final double DEFAULT_SPEED_METERS_PER_SECOND = 1.4;

	private PlaybackWayBack() {
	}

	/**
	 * Builds the presumed trajectory leading the Mission Entity back along
	 * the routes followed since the checkpoint to its position at the
	 * checkpoint.
	 *
	 * @param checkpointMission the Mission Entity state at the rewind date
	 * @param statesSinceCheckpoint the Mission Entity Knowledge States from
	 *            the rewind date on, oldest first
	 * @param collaborationName collaboration
	 * @param knowledgeSpaceName Knowledge Space
	 * @return the trajectory as JSON, or {@code null} when there is nothing
	 *         to walk back along
	 */
	static String of(GJaxbNode checkpointMission, List<GJaxbNode> statesSinceCheckpoint, String collaborationName, String knowledgeSpaceName) {
		double[] current = positionOf(checkpointMission);
		if (current == null) {
			return null;
		}
		// The trajectory the mission was already on at the checkpoint is not walked back, since
		// the checkpoint position lies on it.
		String currentId = idOf(trajectoryOf(checkpointMission));

		// the distinct trajectories followed since the checkpoint, except
		// the checkpoint's own one and the reverse ways
		List<JSONObject> followed = new ArrayList<>();
		for (GJaxbNode state : statesSinceCheckpoint) {
			JSONObject trajectory = trajectoryOf(state);
			String id = idOf(trajectory);
			// Consecutive states usually repeat the same trajectory; only changes of id are kept.
			// Reverse trajectories are skipped so an earlier way back is not undone again.
			if (id != null && !id.equals(currentId) && !trajectory.optBoolean("reverse", false) && (followed.isEmpty() || !id.equals(idOf(followed.get(followed.size() - 1))))) {
				followed.add(trajectory);
			}
		}
		if (followed.isEmpty()) {
			return null;
		}
		List<double[]> wayBackPoints = new ArrayList<>();
		// Trajectories are walked newest first and each one's waypoints from last to first, giving
		// the path in reverse.
		for (int i = followed.size() - 1; i >= 0; i--) {
			JSONArray waypoints = followed.get(i).optJSONArray("waypoints");
			for (int j = waypoints == null ? -1 : waypoints.length() - 1; j >= 0; j--) {
				JSONObject waypoint = waypoints.getJSONObject(j);
				double[] point = new double[] { waypoint.getDouble("lat"), waypoint.getDouble("lng") };
				// Points within 1 cm of the previous one are dropped so repeated junction points
				// do not form zero-length legs.
				if (wayBackPoints.isEmpty() || distanceMeters(wayBackPoints.get(wayBackPoints.size() - 1), point) > 0.01) {
					wayBackPoints.add(point);
				}
			}
		}
		// the way back ends at the checkpoint position
		if (wayBackPoints.isEmpty() || distanceMeters(wayBackPoints.get(wayBackPoints.size() - 1), current) > 0.01) {
			wayBackPoints.add(current);
		} else {
			wayBackPoints.set(wayBackPoints.size() - 1, current);
		}
		// A single point gives no way to travel, so null is returned.
		if (wayBackPoints.size() < 2) {
			return null;
		}

		// distances and times — the way back is walked at the last
		// recorded pace of the mission
		JSONObject lastTrajectory = followed.get(followed.size() - 1);
		double speed = lastTrajectory.optDouble("speed", DEFAULT_SPEED_METERS_PER_SECOND);
		// Also catches NaN and zero or negative recorded speeds.
		if (!(speed > 0)) {
			speed = DEFAULT_SPEED_METERS_PER_SECOND;
		}
		// Times follow the use-case clock of the Knowledge Space, not wall time.
		long start = UseCaseClock.millis(collaborationName, knowledgeSpaceName);
		double distance = 0;
		JSONArray waypointsJson = new JSONArray();
		for (int i = 0; i < wayBackPoints.size(); i++) {
			if (i > 0) {
				distance += distanceMeters(wayBackPoints.get(i - 1), wayBackPoints.get(i));
			}
			JSONObject waypoint = new JSONObject();
			waypoint.put("lat", wayBackPoints.get(i)[0]);
			waypoint.put("lng", wayBackPoints.get(i)[1]);
			// Arrival time at each point from cumulative distance; e.g. 140 m at 1.4 m/s gives
			// start + 100000 ms.
			waypoint.put("t", start + Math.round(distance / speed * 1000));
			waypointsJson.put(waypoint);
		}

		JSONObject trajectory = new JSONObject();
		trajectory.put("id", "trajectory_" + UUID.randomUUID());
		trajectory.put("kind", "PRESUMED");
		trajectory.put("mode", lastTrajectory.optString("mode", "FREE"));
		trajectory.put("reverse", true);
		// statesSinceCheckpoint is not empty here, since followed is not empty.
		Double fromAltitude = altitudeOf(statesSinceCheckpoint.get(statesSinceCheckpoint.size() - 1));
		if (fromAltitude != null) {
			trajectory.put("fromAltitude", fromAltitude.doubleValue());
		}
		if (lastTrajectory.has("resourceId")) {
			trajectory.put("resourceId", lastTrajectory.get("resourceId"));
		}
		trajectory.put("startDate", start);
		trajectory.put("endDate", start + Math.round(distance / speed * 1000));
		trajectory.put("distance", distance);
		trajectory.put("duration", distance / speed);
		trajectory.put("speed", speed);
		trajectory.put("waypoints", waypointsJson);
		return trajectory.toString();
	}

	// ---------------------------------------------------------------

	private static JSONObject trajectoryOf(GJaxbNode mission) {
		GJaxbProperty property = mission == null ? null : GenericModelHelper.findProperty(TRAJECTORY_PROPERTY, mission.getProperty());
		if (property == null || property.getValue() == null || property.getValue().isBlank()) {
			return null;
		}
		try {
			return new JSONObject(property.getValue());
		} catch (Exception e) {
			return null;
		}
	}

	private static String idOf(JSONObject trajectory) {
		return trajectory == null ? null : trajectory.optString("id", null);
	}

	private static double[] positionOf(GJaxbNode mission) {
		// Only the first geolocation item is used; a missing latitude or longitude means no
		// position.
		if (mission.getGeolocation() == null || mission.getGeolocation().getItemView().isEmpty()) {
			return null;
		}
		GJaxbPointType point = mission.getGeolocation().getItemView().get(0).getPoint();
		return point == null || point.getLatitude() == null || point.getLongitude() == null ? null : new double[] { point.getLatitude(), point.getLongitude() };
	}

	private static Double altitudeOf(GJaxbNode mission) {
		if (mission == null || mission.getGeolocation() == null || mission.getGeolocation().getItemView().isEmpty()) {
			return null;
		}
		GJaxbPointType point = mission.getGeolocation().getItemView().get(0).getPoint();
		return point == null ? null : point.getAltitude();
	}

	private static double distanceMeters(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]);
		double dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_METERS * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
	}
}
