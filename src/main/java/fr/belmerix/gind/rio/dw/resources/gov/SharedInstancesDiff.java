/*
 * Compares a base snapshot of shared nodes and edges with their current state and builds a report
 * grouped by shared resources project. compare drives everything: it creates one bucket per
 * project from origin, classifies base nodes as deleted or hands them to compareNodes, records
 * nodes that exist only in the current state as added, then walks the union of edge ids.
 * compareNodes combines compareProperties, the status lists and compareGeolocations. Geolocation
 * views are checked through compareView, which calls comparePoint, compareShapes and compareStyle,
 * with distanceMeters measuring movement. The only state is the DefaultValues lookup fixed at
 * construction, so one instance can serve repeated compare calls.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiLines;
import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiPolygons;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.rio.dw.resources.gov.bo.SharedModificationsReport;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

/**
 * Detects modifications on the instances that come from shared resources
 * projects: compared to a base snapshot of these instances, any difference
 * found in their current state is reported, grouped by shared resources
 * project.
 * <p>
 * A property whose value equals the default value declared in the XSD, or a
 * neutral value, is not a modification.
 */
public class SharedInstancesDiff {
	/** Property values which carry no information (empty collections, uninitialized markers). */
	static final Set<String> NEUTRAL_VALUES = Set.of("", "[]", "{}", "UNDEFINED", "undefined", "null");

	/** Properties reflecting runtime values, ignored by the comparison. */
	static final Set<String> RUNTIME_PROPERTIES = Set.of("currentValue");

	/** Geolocation differences up to this threshold are considered as no movement at all. */
	static final double POSITION_TOLERANCE_METERS = 0.01;

	/**
	 * Lookup of the default values declared in the XSD.
	 */
	public interface DefaultValues {
		/**
		 * @return the default value declared in the XSD, or null when no
		 *         default applies at all.
		 */
		String of(QName type, String propertyName);
	}

	/**
	 * Reference of a relationship (edge) between two nodes.
	 */
	public static class EdgeRef {
		/**
		 * The id also serves as the key of the edge maps given to compare.
		 */
		final String id;
		final QName type;
		/**
		 * sourceId and targetId are node ids, resolved against the node maps for display names and
		 * against origin to pick the project.
		 */
		final String sourceId;
		final String targetId;
		final List<GJaxbProperty> properties;

		/**
		 * A null property list is replaced by an empty one, so compareProperties always receives a
		 * list.
		 */
		public EdgeRef(String id, QName type, String sourceId, String targetId, List<GJaxbProperty> properties) {
			this.id = id;
			this.type = type;
			this.sourceId = sourceId;
			this.targetId = targetId;
			this.properties = properties != null ? properties : new ArrayList<>();
		}

		/**
		 * The end ids come from the caller rather than from the edge itself.
		 */
		public static EdgeRef of(GJaxbEdge edge, String sourceId, String targetId) {
			return new EdgeRef(edge.getId(), edge.getType(), sourceId, targetId, edge.getProperty());
		}
	}

	private final DefaultValues defaults;

	public SharedInstancesDiff(DefaultValues defaults) {
		// A null lookup becomes one that always answers null, and value.equals(null) is false, so
		// only null and neutral values then count as default.
		this.defaults = defaults != null ? defaults : (type, propertyName) -> null;
	}

	/**
	 * Compares the base snapshot of the shared instances with their current
	 * state.
	 *
	 * @param base         the base snapshot of the shared instances
	 * @param origin       the shared node id -> shared resources project name mapping
	 * @param baseEdges    the edges connecting shared instances, as they were in the base snapshot
	 * @param current      the current state of the shared instances
	 * @param currentEdges the current edges connecting shared instances
	 * @param localIds     ids of base nodes which are not reported as deleted when missing from the current state
	 */
	public SharedModificationsReport compare(Map<String, GJaxbNode> base, Map<String, String> origin,
			Map<String, EdgeRef> baseEdges, Map<String, GJaxbNode> current, Map<String, EdgeRef> currentEdges,
			Set<String> localIds) {
		// Insertion order is kept, so projects appear in the report in the order their names first
		// occur in origin, followed by buckets created later such as the unknown-project one.
		Map<String, SharedModificationsReport.SharedProjectModifications> byProject = new LinkedHashMap<>();
		// Deduplicating the names gives each project exactly one bucket, even when many nodes map
		// to it.
		for (String sharedProject : new LinkedHashSet<>(origin.values())) {
			byProject.put(sharedProject, new SharedModificationsReport.SharedProjectModifications(sharedProject));
		}
		for (Map.Entry<String, GJaxbNode> entry : base.entrySet()) {
			GJaxbNode baseNode = entry.getValue();
			GJaxbNode currentNode = current.get(entry.getKey());
			SharedModificationsReport.NodeModification modification;
			if (currentNode == null) {
				// A base node missing from the current state is reported as deleted unless its id
				// is in localIds, in which case nothing is reported for it.
				modification = localIds.contains(entry.getKey()) ? null : describe(baseNode, SharedModificationsReport.Kind.DELETED);
			} else {
				modification = compareNodes(baseNode, currentNode);
			}
			if (modification != null) {
				// When origin has no entry for the id, project() files the change under the
				// unknown-project bucket.
				project(byProject, origin.get(entry.getKey())).nodes.add(modification);
			}
		}
		for (Map.Entry<String, GJaxbNode> entry : current.entrySet()) {
			if (!base.containsKey(entry.getKey())) {
				// Passing null means added nodes always land in the unknown-project bucket.
				project(byProject, null).nodes.add(describe(entry.getValue(), SharedModificationsReport.Kind.ADDED));
			}
		}
		// The current state overrides the base for the same id, so edge end names come from
		// current nodes where they exist, while deleted nodes can still be named.
		Map<String, GJaxbNode> allNodes = new LinkedHashMap<>(base);
		allNodes.putAll(current);
		// The sorted union visits every edge id once, in a deterministic order.
		Set<String> edgeIds = new TreeSet<>(baseEdges.keySet());
		edgeIds.addAll(currentEdges.keySet());
		for (String edgeId : edgeIds) {
			EdgeRef baseEdge = baseEdges.get(edgeId);
			EdgeRef currentEdge = currentEdges.get(edgeId);
			SharedModificationsReport.EdgeModification modification;
			if (baseEdge == null) {
				modification = describe(currentEdge, SharedModificationsReport.Kind.ADDED, allNodes);
			} else if (currentEdge == null) {
				// A vanished edge is reported as deleted only when both base ends still exist in
				// the current state, so an edge that disappeared together with one of its end
				// nodes is not reported separately.
				boolean bothEndsShared = current.containsKey(baseEdge.sourceId) && current.containsKey(baseEdge.targetId);
				modification = bothEndsShared ? describe(baseEdge, SharedModificationsReport.Kind.DELETED, allNodes) : null;
			} else {
				modification = describe(currentEdge, SharedModificationsReport.Kind.MODIFIED, allNodes);
				// The diff uses the base edge type for default lookups; modification.properties is
				// a fresh list here, so the end change below can be appended.
				modification.properties = compareProperties(baseEdge.type, baseEdge.properties, currentEdge.properties);
				if (!Objects.equals(baseEdge.sourceId, currentEdge.sourceId) || !Objects.equals(baseEdge.targetId, currentEdge.targetId)) {
					// End changes are reported as an "(ends)" pseudo property: old names are
					// resolved from the base ids, new names come from the current edge
					// description.
					modification.properties.add(new SharedModificationsReport.PropertyChange("(ends)",
							name(allNodes.get(baseEdge.sourceId), baseEdge.sourceId) + " -> " + name(allNodes.get(baseEdge.targetId), baseEdge.targetId),
							modification.sourceName + " -> " + modification.targetName));
				}
				// An edge with no property or end change is not reported.
				if (modification.properties.isEmpty()) {
					modification = null;
				}
			}
			if (modification != null) {
				EdgeRef ref = baseEdge != null ? baseEdge : currentEdge;
				// The project is taken from the source node when origin knows it, otherwise from
				// the target; if neither is known, project() receives null.
				String sharedProject = origin.containsKey(ref.sourceId) ? origin.get(ref.sourceId) : origin.get(ref.targetId);
				project(byProject, sharedProject).edges.add(modification);
			}
		}
		SharedModificationsReport report = new SharedModificationsReport();
		// Projects without any node or edge change are left out of the report.
		byProject.values().stream()
				.filter(p -> !p.nodes.isEmpty() || !p.edges.isEmpty())
				.forEach(report.sharedProjects::add);
		return report;
	}

	private static SharedModificationsReport.SharedProjectModifications project(
			Map<String, SharedModificationsReport.SharedProjectModifications> byProject, String sharedProject) {
		// A null project name is mapped to a fixed label, so changes of unknown origin share one
		// bucket.
		String key = sharedProject != null ? sharedProject : "(unknown shared resources project)";
		return byProject.computeIfAbsent(key, SharedModificationsReport.SharedProjectModifications::new);
	}

	SharedModificationsReport.NodeModification compareNodes(GJaxbNode baseNode, GJaxbNode currentNode) {
		// The description uses the current node, so a renamed node is shown under its new name.
		SharedModificationsReport.NodeModification modification = describe(currentNode, SharedModificationsReport.Kind.MODIFIED);
		modification.properties = compareProperties(currentNode.getType(), baseNode.getProperty(), currentNode.getProperty());
		// Both lists are sorted and exclude SHARE, so a change in order or in the sharing flag
		// alone is not a modification.
		List<String> baseStatus = status(baseNode);
		List<String> currentStatus = status(currentNode);
		if (!baseStatus.equals(currentStatus)) {
			modification.baseStatus = baseStatus;
			// The status lists are stored only when they differ; a non-null status is what marks
			// the node as modified below.
			modification.status = currentStatus;
		}
		modification.geolocation = compareGeolocations(baseNode.getGeolocation(), currentNode.getGeolocation());
		boolean modified = !modification.properties.isEmpty() || modification.status != null
				|| !modification.geolocation.isEmpty();
		// Null means unchanged; compare then reports nothing for the node.
		return modified ? modification : null;
	}

	/**
	 * Property by property comparison, default values aware.
	 */
	List<SharedModificationsReport.PropertyChange> compareProperties(QName type,
			List<GJaxbProperty> baseProperties, List<GJaxbProperty> currentProperties) {
		Map<String, String> before = values(baseProperties);
		Map<String, String> after = values(currentProperties);
		// Names from both sides are visited in sorted order, so additions and removals appear as
		// changes with a null side.
		Set<String> names = new TreeSet<>(before.keySet());
		names.addAll(after.keySet());
		List<SharedModificationsReport.PropertyChange> changes = new ArrayList<>();
		for (String name : names) {
			if (RUNTIME_PROPERTIES.contains(name)) {
				continue;
			}
			String oldValue = before.get(name);
			String newValue = after.get(name);
			// Equal values, including both absent, are never a change.
			if (Objects.equals(oldValue, newValue)) {
				continue;
			}
			// A change is skipped only when both sides are default or neutral. Example: old null
			// and new "[]" are skipped; old null and new "5" with XSD default "5" are skipped; old
			// "3" and new "5" are reported.
			if (isDefault(type, name, oldValue) && isDefault(type, name, newValue)) {
				continue;
			}
			changes.add(new SharedModificationsReport.PropertyChange(name, oldValue, newValue));
		}
		return changes;
	}

	private boolean isDefault(QName type, String name, String value) {
		// Only the neutral check trims the value; the XSD default must match exactly.
		return value == null
				|| NEUTRAL_VALUES.contains(value.trim())
				|| value.equals(defaults.of(type, name));
	}

	/**
	 * Properties without a name are dropped, and when a name repeats, the last value wins.
	 */
	private static Map<String, String> values(List<GJaxbProperty> properties) {
		Map<String, String> values = new TreeMap<>();
		if (properties != null) {
			for (GJaxbProperty property : properties) {
				if (property.getName() != null) {
					values.put(property.getName(), property.getValue());
				}
			}
		}
		return values;
	}

	private static List<String> status(GJaxbNode node) {
		// SHARE is filtered out, and the remaining names are sorted so the comparison ignores
		// order.
		return node.getStatus().stream()
				.filter(s -> s != GJaxbStatusType.SHARE)
				.map(Enum::name)
				.sorted()
				.collect(Collectors.toList());
	}

	/**
	 * Views are paired by index; a missing geolocation or one without views counts as empty.
	 */
	List<String> compareGeolocations(GJaxbNode.Geolocation before, GJaxbNode.Geolocation after) {
		List<GJaxbNode.Geolocation.ItemView> beforeViews = views(before);
		List<GJaxbNode.Geolocation.ItemView> afterViews = views(after);
		List<String> changes = new ArrayList<>();
		if (beforeViews.isEmpty() && afterViews.isEmpty()) {
			return changes;
		}
		if (beforeViews.isEmpty()) {
			changes.add("Geolocation added");
			return changes;
		}
		if (afterViews.isEmpty()) {
			changes.add("Geolocation removed");
			return changes;
		}
		if (beforeViews.size() != afterViews.size()) {
			// A view count change is reported once, and only the views present on both sides are
			// compared in detail.
			changes.add("Number of geolocation views: " + beforeViews.size() + " -> " + afterViews.size());
		}
		for (int i = 0; i < Math.min(beforeViews.size(), afterViews.size()); i++) {
			compareView(beforeViews.get(i), afterViews.get(i), changes);
		}
		return changes;
	}

	private static List<GJaxbNode.Geolocation.ItemView> views(GJaxbNode.Geolocation geolocation) {
		return geolocation != null && geolocation.isSetItemView() ? geolocation.getItemView() : List.of();
	}

	private void compareView(GJaxbNode.Geolocation.ItemView before, GJaxbNode.Geolocation.ItemView after,
			List<String> changes) {
		// The point is always compared; comparePoint reports nothing when both sides lack one.
		comparePoint("Position", before.getPoint(), after.getPoint(), changes);
		// Circles are examined only when at least one side has one, so the null centre and
		// definition passed below stand for the missing side.
		if (before.isSetCircle() || after.isSetCircle()) {
			comparePoint("Circle centre", before.isSetCircle() ? before.getCircle().getCenter() : null,
					after.isSetCircle() ? after.getCircle().getCenter() : null, changes);
			compareStyle("Circle", before.isSetCircle() ? before.getCircle().getCircleDefinition() : null,
					after.isSetCircle() ? after.getCircle().getCircleDefinition() : null, changes);
		}
		List<GJaxbMultiPolygons.Polygon> beforePolygons = before.isSetMultiPolygons()
				? before.getMultiPolygons().getPolygon() : List.of();
		List<GJaxbMultiPolygons.Polygon> afterPolygons = after.isSetMultiPolygons()
				? after.getMultiPolygons().getPolygon() : List.of();
		// Polygons are reduced to their vertex lists for geometry, and their style definitions are
		// paired by index afterwards.
		compareShapes("Polygon",
				beforePolygons.stream().map(GJaxbMultiPolygons.Polygon::getPoint).toList(),
				afterPolygons.stream().map(GJaxbMultiPolygons.Polygon::getPoint).toList(), changes);
		for (int i = 0; i < Math.min(beforePolygons.size(), afterPolygons.size()); i++) {
			compareStyle("Polygon", beforePolygons.get(i).getPolygonDefinition(),
					afterPolygons.get(i).getPolygonDefinition(), changes);
		}
		List<GJaxbMultiLines.Line> beforeLines = before.isSetMultiLines() ? before.getMultiLines().getLine() : List.of();
		List<GJaxbMultiLines.Line> afterLines = after.isSetMultiLines() ? after.getMultiLines().getLine() : List.of();
		// Lines follow the same pattern as polygons: geometry first, then one style comparison per
		// line present on both sides.
		compareShapes("Line",
				beforeLines.stream().map(GJaxbMultiLines.Line::getPoint).toList(),
				afterLines.stream().map(GJaxbMultiLines.Line::getPoint).toList(), changes);
		for (int i = 0; i < Math.min(beforeLines.size(), afterLines.size()); i++) {
			compareStyle("Line", beforeLines.get(i).getLineDefinition(),
					afterLines.get(i).getLineDefinition(), changes);
		}
	}

	private static void comparePoint(String label, GJaxbPointType before, GJaxbPointType after, List<String> changes) {
		if (before == null && after == null) {
			return;
		}
		if (before == null || after == null) {
			changes.add(label + (before == null ? " added" : " removed"));
			return;
		}
		double moved = distanceMeters(before, after);
		// The check is strict: a shift of exactly 0.01 m is not reported.
		if (moved > POSITION_TOLERANCE_METERS) {
			changes.add(label + " moved by " + meters(moved));
		}
	}

	private static void compareShapes(String label, List<List<GJaxbPointType>> before, List<List<GJaxbPointType>> after,
			List<String> changes) {
		if (before.size() != after.size()) {
			// Example: 2 polygons before and 3 after gives "Number of polygons: 2 -> 3", and then
			// only the first two are compared.
			changes.add("Number of " + label.toLowerCase(Locale.ROOT) + "s: " + before.size() + " -> " + after.size());
		}
		for (int i = 0; i < Math.min(before.size(), after.size()); i++) {
			List<GJaxbPointType> beforePoints = before.get(i);
			List<GJaxbPointType> afterPoints = after.get(i);
			// When the vertex count differs, distances are not measured, because vertices can no
			// longer be paired.
			if (beforePoints.size() != afterPoints.size()) {
				changes.add(label + ": " + beforePoints.size() + " -> " + afterPoints.size() + " vertices");
				continue;
			}
			// The largest displacement among vertices paired by index decides whether the shape is
			// reported, so one moved vertex is enough.
			double maxMove = 0;
			for (int j = 0; j < beforePoints.size(); j++) {
				maxMove = Math.max(maxMove, distanceMeters(beforePoints.get(j), afterPoints.get(j)));
			}
			if (maxMove > POSITION_TOLERANCE_METERS) {
				changes.add(label + " reshaped or moved (vertices moved by up to " + meters(maxMove) + ")");
			}
		}
	}

	private static void compareStyle(String label, Object before, Object after, List<String> changes) {
		if (before == null && after == null) {
			return;
		}
		if (before == null || after == null) {
			changes.add(label + " style " + (before == null ? "added" : "removed"));
			return;
		}
		// Reflective comparison: the style definitions of the shapes have
		// different types.
		Map<String, String> beforeValues = styleValues(before);
		// Both sides are flattened to name/value maps, so definitions of unrelated types can be
		// compared field by field.
		Map<String, String> afterValues = styleValues(after);
		Set<String> names = new TreeSet<>(beforeValues.keySet());
		names.addAll(afterValues.keySet());
		List<String> fields = new ArrayList<>();
		for (String name : names) {
			if (!Objects.equals(beforeValues.get(name), afterValues.get(name))) {
				fields.add(name + ": " + beforeValues.get(name) + " -> " + afterValues.get(name));
			}
		}
		if (!fields.isEmpty()) {
			// All differing fields of one definition are joined into a single change entry.
			changes.add(label + " style modified (" + String.join(", ", fields) + ")");
		}
	}

	static Map<String, String> styleValues(Object bean) {
		Map<String, String> values = new TreeMap<>();
		// getMethods returns the public methods, inherited ones included, so accessors from
		// supertypes are read too.
		for (Method method : bean.getClass().getMethods()) {
			String name = method.getName();
			// Parameterized and static methods, getClass, the isSet presence checks and
			// isTheTopParent are skipped.
			if (method.getParameterCount() > 0 || Modifier.isStatic(method.getModifiers())
					|| name.equals("getClass") || name.startsWith("isSet") || name.equals("isTheTopParent")) {
				continue;
			}
			if (!(name.startsWith("get") || name.startsWith("is"))) {
				continue;
			}
			Class<?> type = method.getReturnType();
			// Only scalar values are kept; collections and nested objects are ignored.
			if (!(type.isPrimitive() || Number.class.isAssignableFrom(type) || type == String.class
					|| type == Boolean.class || type.isEnum())) {
				continue;
			}
			try {
				Object value = method.invoke(bean);
				if (value != null) {
					// The accessor prefix is dropped and the first letter lowered: getStrokeWidth
					// gives strokeWidth and isFilled gives filled.
					String field = name.substring(name.startsWith("is") ? 2 : 3);
					field = Character.toLowerCase(field.charAt(0)) + field.substring(1);
					// Numbers are normalized to their double form, so an Integer 2 and a Double
					// 2.0 both become "2.0" and compare equal.
					values.put(field, value instanceof Number number ? String.valueOf(number.doubleValue()) : String.valueOf(value));
				}
			} catch (Exception ignored) {
				// Not a simple style attribute, moving on.
			}
		}
		return values;
	}

	/**
	 * Equirectangular approximation of the distance in meters between two
	 * points.
	 */
	static double distanceMeters(GJaxbPointType a, GJaxbPointType b) {
		double lat1 = value(a.getLatitude());
		double lat2 = value(b.getLatitude());
		// Example: two points on the equator 0.001 degrees of longitude apart give dLng = 1.745e-5
		// rad and cos(0) = 1, so the distance is about 111.19 m.
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(value(b.getLongitude()) - value(a.getLongitude()));
		// Longitude differences are scaled by the cosine of the mean latitude, shrinking east-west
		// distances away from the equator.
		double x = dLng * Math.cos(Math.toRadians((lat1 + lat2) / 2.0));
		// The value is scaled by a mean Earth radius of 6,371,000 m.
		return Math.hypot(x, dLat) * 6_371_000.0;
	}

	private static double value(Double d) {
		// A missing coordinate is treated as 0.
		return d != null ? d.doubleValue() : 0.0;
	}

	private static String meters(double meters) {
		// Locale.ROOT keeps a dot as the decimal separator: 111.1949 becomes "111.19 m".
		return String.format(Locale.ROOT, "%.2f m", meters);
	}

	private static SharedModificationsReport.NodeModification describe(GJaxbNode node, SharedModificationsReport.Kind kind) {
		SharedModificationsReport.NodeModification modification = new SharedModificationsReport.NodeModification();
		modification.id = node.getId();
		// The display name is the node's first non-blank "name" property, falling back to its id.
		modification.name = name(node, node.getId());
		modification.type = node.getType() != null ? node.getType().getLocalPart() : null;
		modification.kind = kind;
		return modification;
	}

	private static SharedModificationsReport.EdgeModification describe(EdgeRef edge, SharedModificationsReport.Kind kind,
			Map<String, GJaxbNode> nodes) {
		SharedModificationsReport.EdgeModification modification = new SharedModificationsReport.EdgeModification();
		modification.id = edge.id;
		modification.type = edge.type != null ? edge.type.getLocalPart() : null;
		// End nodes missing from the map are shown by their raw ids.
		modification.sourceName = name(nodes.get(edge.sourceId), edge.sourceId);
		modification.targetName = name(nodes.get(edge.targetId), edge.targetId);
		modification.kind = kind;
		return modification;
	}

	private static String name(GJaxbNode node, String fallback) {
		if (node != null) {
			for (GJaxbProperty property : node.getProperty()) {
				// The first non-blank "name" property wins; blank or null values are passed over.
				if ("name".equals(property.getName()) && property.getValue() != null && !property.getValue().isBlank()) {
					return property.getValue();
				}
			}
		}
		return fallback;
	}
}
