/*
 * Reassigns tasks of a solution's process models to another actor and records every edit it makes.
 * eligibleActors ranks the actors a task's creating function can send to its objective, nearest
 * first by great-circle distance and then by higher expertise. changeActor finds each task created
 * by the same function for the same former actor in every model, removes the former actor's move
 * tasks placed before it, and swaps its assignment. It then asks the move improver to plan the new
 * actor's move and inserts that move before the task with its flows, composition edges and dated
 * plans. The edits build up in the published and removed models and in the JSON report arrays over
 * all calls on one instance, and are read through getPublished, getRemoved and toJson.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.commons.utils.date.LocalDateTimeHelper;
import fr.belmerix.gind.gov.process.mining.improver.ProcessImproversManager;
import fr.belmerix.gind.gov.process.mining.improver.gallery.MoveNodeProcessImprover;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiLines;
import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiPolygons;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.deduction.domain.AbstractNodeModel;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.Expertise;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Actor;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.context.nodes.Function;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.edges.Plans;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.objective.nodes.Objective;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Task;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolutionActorChange {

	private static final Logger LOG = LoggerFactory.getLogger(SolutionActorChange.class);

	/**
	 * Collaborative type names compared with node and edge types; the prefix marks the function
	 * ids of move tasks, as tested by isMove.
	 */
	private static final QName TASK = GenericModelHelper.collab("Task");
	private static final QName SEQUENCE_FLOW = GenericModelHelper.collab("Sequence_Flow");
	private static final QName PLANS = GenericModelHelper.collab("Plans");
	private static final QName CREATED_BY = GenericModelHelper.collab("Created_By");
	private static final QName ASSIGNED_TO = GenericModelHelper.collab("Assigned_To");
	private static final String MOVE_FUNCTION_PREFIX = "node_function_move_";
	/**
	 * Mean Earth radius used by the haversine formula in distanceMeters.
	 */
	private static final double EARTH_RADIUS_METERS = 6_371_000d;

	private final UsecaseModelManager usecaseManager;
	/**
	 * Searched in list order by findNode; changeActor edits these models in place, removing and
	 * adding nodes and edges.
	 */
	private final List<GJaxbGenericModel> models;

	/**
	 * published gathers every edge and node touched, one per id; removed gathers the deleted
	 * moves, their edges and a rebuilt copy of each former assignment edge.
	 */
	private final GJaxbGenericModel published = new GJaxbGenericModel();
	private final GJaxbGenericModel removed = new GJaxbGenericModel();

	/**
	 * Report arrays that are never cleared, so they accumulate over every changeActor call on this
	 * instance.
	 */
	private final JSONArray changedTasks = new JSONArray();
	private final JSONArray removedMoves = new JSONArray();
	private final JSONArray addedMoves = new JSONArray();
	private final JSONArray warnings = new JSONArray();

	public SolutionActorChange(UsecaseModelManager usecaseManager, List<GJaxbGenericModel> models) {
		this.usecaseManager = usecaseManager;
		this.models = models;
	}

	/**
	 * The actors able to execute the given task, best first: ordered by the
	 * distance to the nearest impacted resource, then by decreasing expertise.
	 */
	public JSONArray eligibleActors(String taskId) throws Exception {
		JSONArray result = new JSONArray();
		GJaxbNode task = findNode(taskId);
		// An unknown task, a move task, or a task with no created_by edge gives an empty list.
		if (task == null || isMove(task) || brokenEdge(task, CREATED_BY) == null) {
			return result;
		}
		Function function = functionOf(task);
		Objective objective = objectiveOf(task);
		if (function == null || objective == null) {
			LOG.warn("[REVIEW-ACTOR] {}: function {} or objective {} not found", name(task), function, objective);
			return result;
		}
		// The actor now assigned, used only to flag the "current" candidate.
		String current = assignedActorId(task);
		// Keyed by actor id so an actor listed under several expertise levels becomes a single
		// candidate.
		Map<String, JSONObject> candidates = new LinkedHashMap<>();
		for (Map.Entry<Expertise, List<Actor<?>>> level : function.findPossibleActorsToResolveObjective(objective).entrySet()) {
			for (Actor<?> actor : level.getValue()) {
				// A null level or a null level value counts as expertise 0.
				double expertise = level.getKey() != null && level.getKey().getValue() != null ? level.getKey().getValue().doubleValue() : 0d;
				JSONObject candidate = candidates.get(actor.getId());
				if (candidate != null) {
					// an actor listed at several levels of expertise:  keep the best expertise
					candidate.put("expertise", Math.max(candidate.getDouble("expertise"), expertise));
				} else {
					candidate = new JSONObject().put("id", actor.getId()).put("name", actor.getName())
							.put("type", actor.getModel() != null && actor.getModel().getType() != null ? actor.getModel().getType().getLocalPart() : "")
							.put("expertise", expertise).put("current", actor.getId().equals(current));
					// Computed only on an actor's first listing, since the distance does not
					// depend on the expertise level.
					Double distance = distanceToImpactedResources(actor, objective, task);
					if (distance != null) {
						// Rounded to whole meters; the key is absent when either the actor or
						// every target has no usable place.
						candidate.put("distance", Math.round(distance));
					}
					candidates.put(actor.getId(), candidate);
				}
			}
		}
		List<JSONObject> sorted = new ArrayList<>(candidates.values());
		// Actors with no distance sort as Double.MAX_VALUE, so they come last; equal distances put
		// the higher expertise first. Example: A at 1200 m with expertise 2, B at 1200 m with
		// expertise 5, C with no distance and expertise 9 give B, A, C.
		sorted.sort(Comparator.comparingDouble((JSONObject c) -> c.has("distance") ? c.getDouble("distance") : Double.MAX_VALUE)
				.thenComparing(Comparator.comparingDouble((JSONObject c) -> c.getDouble("expertise")).reversed()));
		sorted.forEach(result::put);
		LOG.debug("[REVIEW-ACTOR] {}: eligible actors {}", name(task), result);
		return result;
	}

	/**
	 * Gives the task to the actor.
	 * The moves of the former actor placed before the task are removed, and the
	 * move the actor needs to reach the task is planned and put before it.
	 */
	public void changeActor(String taskId, String actorId, GJaxbNode project, ProcessImproversManager improvers) throws Exception {
		GJaxbNode task = findNode(taskId);
		if (task == null) {
			throw new Exception("The task " + taskId + " is not in the process of the solution");
		}
		if (isMove(task) || brokenEdge(task, CREATED_BY) == null) {
			throw new Exception("The task « " + name(task) + " » has no actor of its own");
		}
		// The id must resolve, through the use case manager, to an Actor instance.
		AbstractNodeModel<?> found = usecaseManager.findNodeInstanceById(actorId);
		if (!(found instanceof Actor<?>)) {
			throw new Exception("No actor " + actorId);
		}
		Actor<?> actor = (Actor<?>) found;
		// Read from the chosen task before anything changes, so it stays the reference used to
		// match the other tasks.
		String former = assignedActorId(task);
		// Never null here, since the check above rejects a task with no created_by edge.
		String function = brokenEdge(task, CREATED_BY).getTargetId();
		// the tasks created by the same function for the former actor, in every
		// model, are given to the SAME actor
		int changed = 0;
		for (GJaxbGenericModel model : models) {
			for (GJaxbNode other : GenericModelHelper.findNodesByType(TASK, model.getNode())) {
				GJaxbNode.BrokenEdges.BrokenEdge createdBy = brokenEdge(other, CREATED_BY);
				// Matches the task itself, or any task created by the same function whose assigned
				// actor equals the former one; with no former actor only the task itself matches.
				boolean same = other.getId().equals(taskId)
						|| (createdBy != null && function.equals(createdBy.getTargetId()) && former != null && former.equals(assignedActorId(other)));
				// Tasks already held by the new actor are skipped and not counted, so changed
				// stays 0 only when each match already had that actor.
				if (!same || actorId.equals(assignedActorId(other))) {
					continue;
				}
				changed++;
				changeActorOf(other, model, actor, former, project, improvers);
			}
		}
		if (changed == 0) {
			warnings.put("« " + name(task) + " » is already given to " + actor.getName());
		}
	}

	/**
	 * Moves one task to the actor inside one model, in four steps whose order matters: step 4
	 * reads the flows that step 1 redirected.
	 */
	private void changeActorOf(GJaxbNode task, GJaxbGenericModel model, Actor<?> actor, String former, GJaxbNode project, ProcessImproversManager improvers)
			throws Exception {
		// 1. the moves of the former actor that come just before the task
		for (GJaxbEdge flow : incomingFlows(task, model)) {
			GJaxbNode move = flow.getSource();
			// Skips sources that are not move tasks, or that are moves of another actor; with no
			// former actor any move before the task is removed.
			if (move == null || !TASK.equals(move.getType()) || !isMove(move) || (former != null && !former.equals(assignedActorId(move)))) {
				continue;
			}
			// the flows flowing INTO the move are now flowing into the task
			for (GJaxbEdge before : incomingFlows(move, model)) {
				// The flows into the removed move are redirected to the task, so the chain stays
				// connected once the move is gone.
				before.setTarget(task);
				publish(before);
			}
			// Collects every edge leaving the move and the non-sequence edges entering it; the
			// sequence flows entering it were just redirected and are kept.
			for (GJaxbEdge edge : model.getEdge()) {
				if ((edge.getSource() != null && move.getId().equals(edge.getSource().getId()))
						|| (edge.getTarget() != null && move.getId().equals(edge.getTarget().getId()) && !SEQUENCE_FLOW.equals(edge.getType()))) {
					removed.getEdge().add(edge);
				}
			}
			removed.getNode().add(move);
			removedMoves.put(new JSONObject().put("id", move.getId()).put("name", name(move)));
		}
		// The removed lists also hold items from earlier tasks; removeAll only drops what this
		// model still contains.
		model.getEdge().removeAll(removed.getEdge());
		model.getNode().removeAll(removed.getNode());
		// 2. the responsibility changes
		GJaxbNode.BrokenEdges.BrokenEdge assignment = brokenEdge(task, ASSIGNED_TO);
		// The old assignment is reported as removed through a new edge that keeps its id and mode,
		// while the kept broken edge receives a fresh id.
		if (assignment != null && assignment.getEdge() != null && assignment.getTargetId() != null) {
			AbstractNodeModel<?> formerActor = usecaseManager.findNodeInstanceById(assignment.getTargetId());
			if (formerActor != null && formerActor.getModel() != null) {
				removed.getEdge().add(newEdge(ASSIGNED_TO, assignment.getEdge().getId(), task, formerActor.getModel(), assignment.getEdge().getMode()));
			}
			assignment.getEdge().setId("edge_" + UUID.randomUUID());
		}
		setAssignedActor(task, actor.getId());
		publishNode(task);
		changedTasks.put(new JSONObject().put("id", task.getId()).put("name", name(task)).put("actor", actor.getName()));
		// 3. the process improver [move nodes improver] plans the move of the
		//    actor to the task's place
		MoveNodeProcessImprover improver = (MoveNodeProcessImprover) improvers.getImprovers().get("move nodes improver");
		// A move is planned only when the "move nodes improver" is registered and the project
		// declares the "Function:distance" indicator; otherwise the reassignment stands with no
		// move.
		if (improver == null || !ProcessImproversManager.isIndicatorDeclared(project, "Function:distance")) {
			return;
		}
		// The improver works on domain objects, so the node is wrapped in a Task and linked by a
		// Plans edge to its objective when one resolves.
		Task domainTask = new Task(task, null, usecaseManager);
		Objective objective = objectiveOf(task);
		if (objective != null) {
			domainTask.setObjectivePlans(new Plans("plans", usecaseManager, domainTask, objective));
		}
		Task move;
		// A planning failure is only a warning; the reassignment done in step 2 stays.
		try {
			move = improver.planMoveTo(actor, domainTask, project, usecaseManager.getCollaborationName(), usecaseManager.getKnowledgeSpaceName(), usecaseManager);
		} catch (Exception e) {
			LOG.warn("[REVIEW-ACTOR] no move planned to {}: {}", name(task), e.getMessage(), e);
			warnings.put("The move of " + actor.getName() + " to « " + name(task) + " » could not be planned: " + e.getMessage());
			return;
		}
		// A null move means the actor needs no travel to reach the task.
		if (move == null) {
			LOG.debug("[REVIEW-ACTOR] {} is already at « {} »: no move", actor.getName(), name(task));
			return;
		}
		GJaxbNode moveNode = move.getModel();
		// the move takes the statuses of the task
		moveNode.getStatus().clear();
		moveNode.getStatus().addAll(task.getStatus());
		// 4. the move is put BEFORE the task:  the flows in, the flow out to the task,
		//    the composition edges of the task and the plans (the move ends when the task starts)
		for (GJaxbEdge flow : incomingFlows(task, model)) {
			flow.setTarget(moveNode);
			publish(flow);
		}
		// The one flow from the move to the task; its id takes the first 8 characters of a random
		// UUID.
		GJaxbEdge toTask = newEdge(SEQUENCE_FLOW, "SequenceFlow_M2_" + UUID.randomUUID().toString().substring(0, 8), moveNode, task, GJaxbRelationModeType.ASSOCIATION);
		model.getEdge().add(toTask);
		publish(toTask);
		// Iterates over a copy because edges are added to the model inside the loop; each
		// composition or aggregation edge leaving the task is duplicated from the move to the same
		// target.
		for (GJaxbEdge edge : new ArrayList<>(model.getEdge())) {
			if (edge.getSource() != null && task.getId().equals(edge.getSource().getId()) && edge.getTarget() != null
					&& (GJaxbRelationModeType.COMPOSITION.equals(edge.getMode()) || GJaxbRelationModeType.AGREGATION.equals(edge.getMode()))) {
				GJaxbEdge compose = newEdge(edge.getType(), "edge_" + UUID.randomUUID(), moveNode, edge.getTarget(), edge.getMode());
				model.getEdge().add(compose);
				publish(compose);
			}
		}
		for (GJaxbEdge edge : new ArrayList<>(model.getEdge())) {
			if (PLANS.equals(edge.getType()) && edge.getTarget() != null && task.getId().equals(edge.getTarget().getId())) {
				// Mirrors each plans edge into the task onto the move, and the move ends when the
				// task is expected to start. Example: a start of 10:00:00 and a 900 s move give
				// 09:45:00 to 10:00:00. With no readable start no dates are set; with no duration
				// the two dates are equal.
				GJaxbEdge plans = newEdge(PLANS, "plans_process_" + moveNode.getId(), edge.getSource(), moveNode, edge.getMode());
				LocalDateTime start = dateOf(edge, "expected start date");
				long seconds = move.getDuration() != null && move.getDuration().getPrecise() != null ? move.getDuration().getPrecise().longValue() : 0;
				if (start != null) {
					GenericModelHelper.findProperty("expected start date", plans.getProperty(), true).setValue(LocalDateTimeHelper.isoString(start.minusSeconds(seconds)));
					GenericModelHelper.findProperty("expected end date", plans.getProperty(), true).setValue(LocalDateTimeHelper.isoString(start));
				}
				model.getEdge().add(plans);
				publish(plans);
			}
		}
		// The move node joins the model only after its edges are built.
		model.getNode().add(moveNode);
		publishNode(moveNode);
		addedMoves.put(new JSONObject().put("id", moveNode.getId()).put("name", name(moveNode)).put("actor", actor.getName()).put("before", task.getId())
				.put("seconds", move.getDuration() != null && move.getDuration().getPrecise() != null ? move.getDuration().getPrecise().floatValue() : 0f));
		LOG.info("[REVIEW-ACTOR] « {} » given to {}, move « {} » ({} s) put before it", name(task), actor.getName(), name(moveNode),
				move.getDuration() != null ? move.getDuration().getPrecise() : null);
	}

	public GJaxbGenericModel getPublished() {
		return published;
	}

	public GJaxbGenericModel getRemoved() {
		return removed;
	}

	/**
	 * The report of all changes made so far on this instance, under the keys changed,
	 * removedMoves, addedMoves and warnings.
	 */
	public JSONObject toJson() {
		return new JSONObject().put("changed", changedTasks).put("removedMoves", removedMoves).put("addedMoves", addedMoves).put("warnings", warnings);
	}

	// === helpers ===

	private GJaxbNode findNode(String id) {
		// The first model holding the id wins; null when no model has it.
		for (GJaxbGenericModel model : models) {
			GJaxbNode node = GenericModelHelper.findNodeById(id, model.getNode());
			if (node != null) {
				return node;
			}
		}
		return null;
	}

	/**
	 * A fresh list of the sequence flows whose target has the node's id; empty when there are
	 * none.
	 */
	private static List<GJaxbEdge> incomingFlows(GJaxbNode node, GJaxbGenericModel model) {
		List<GJaxbEdge> flows = new ArrayList<>();
		for (GJaxbEdge edge : model.getEdge()) {
			if (SEQUENCE_FLOW.equals(edge.getType()) && edge.getTarget() != null && node.getId().equals(edge.getTarget().getId())) {
				flows.add(edge);
			}
		}
		return flows;
	}

	private static GJaxbNode.BrokenEdges.BrokenEdge brokenEdge(GJaxbNode node, javax.xml.namespace.QName type) {
		// The first broken edge of the type, or null when the node has none of that type or no
		// broken edges at all.
		return node.isSetBrokenEdges() ? GenericModelHelper.findFirstBrokenEdgeOfType(type, node.getBrokenEdges().getBrokenEdge()) : null;
	}

	/**
	 * A move task is one whose created_by edge points to a function id carrying the move prefix.
	 */
	static boolean isMove(GJaxbNode task) {
		GJaxbNode.BrokenEdges.BrokenEdge createdBy = brokenEdge(task, CREATED_BY);
		return createdBy != null && createdBy.getTargetId() != null && createdBy.getTargetId().startsWith(MOVE_FUNCTION_PREFIX);
	}

	private static String assignedActorId(GJaxbNode task) {
		GJaxbNode.BrokenEdges.BrokenEdge assignedTo = brokenEdge(task, ASSIGNED_TO);
		return assignedTo != null ? assignedTo.getTargetId() : null;
	}

	private static void setAssignedActor(GJaxbNode task, String actorId) {
		GJaxbNode.BrokenEdges.BrokenEdge assignedTo = brokenEdge(task, ASSIGNED_TO);
		// When the task has no assignment yet, one is built with a new ASSIGNED_TO edge named
		// "assigned to", creating the broken-edge container if it is missing.
		if (assignedTo == null) {
			if (!task.isSetBrokenEdges()) {
				task.setBrokenEdges(new GJaxbNode.BrokenEdges());
			}
			assignedTo = new GJaxbNode.BrokenEdges.BrokenEdge();
			assignedTo.setEdge(new GJaxbEdge());
			assignedTo.getEdge().setId("edge_" + UUID.randomUUID());
			assignedTo.getEdge().setType(ASSIGNED_TO);
			GenericModelHelper.findProperty("name", assignedTo.getEdge().getProperty(), true).setValue("assigned to");
			assignedTo.setSourceId(task.getId());
			task.getBrokenEdges().getBrokenEdge().add(assignedTo);
		}
		assignedTo.setTargetId(actorId);
	}

	private Function functionOf(GJaxbNode task) throws Exception {
		GJaxbNode.BrokenEdges.BrokenEdge createdBy = brokenEdge(task, CREATED_BY);
		// Null when there is no created_by edge or it has no target id.
		return createdBy != null && createdBy.getTargetId() != null ? (Function) usecaseManager.findInstanceByIdAndType(createdBy.getTargetId(), Function.class) : null;
	}

	/** The objective the task concerns:  the "satisfies" or "concerned_by" property of its created_by edge. */
	private Objective objectiveOf(GJaxbNode task) throws Exception {
		GJaxbNode.BrokenEdges.BrokenEdge createdBy = brokenEdge(task, CREATED_BY);
		if (createdBy == null || createdBy.getEdge() == null) {
			return null;
		}
		// "satisfies" is tried before "concerned_by", and the first id that resolves to an
		// Objective wins.
		for (String property : List.of("satisfies", "concerned_by")) {
			GJaxbProperty value = GenericModelHelper.findProperty(property, createdBy.getEdge().getProperty());
			if (value != null && value.getValue() != null && !value.getValue().isBlank()) {
				for (String id : objectiveIds(value.getValue())) {
					Objective objective = (Objective) usecaseManager.findInstanceByIdAndType(id, Objective.class);
					if (objective != null) {
						return objective;
					}
				}
			}
		}
		return null;
	}

	// The property holds the objectives either as a JSON list of
	// {"name":"id","value":"<objective id>"} pairs or as a plain list of ids:
	// pull every objective id out of it, whatever the brackets and the separators.
	private static final Pattern OBJECTIVE_ID = Pattern.compile("\"name\"\\s*:\\s*\"id\"\\s*,\\s*\"value\"\\s*:\\s*\"([^\"]+)\"");

	/**
	 * Example: [{"name":"id","value":"o1"}] yields o1 through the pattern. ["o1", "o2"] has no
	 * match, so its brackets and quotes are stripped and it splits on commas, semicolons and
	 * whitespace into o1 and o2. The pattern needs "name" before "value".
	 */
	private static List<String> objectiveIds(String value) {
		List<String> ids = new ArrayList<>();
		Matcher matcher = OBJECTIVE_ID.matcher(value);
		while (matcher.find()) {
			ids.add(matcher.group(1));
		}
		if (ids.isEmpty()) {
			for (String id : value.replaceAll("[\\[\\]\"]", "").split("[,;\\s]+")) {
				if (!id.isBlank()) {
					ids.add(id.trim());
				}
			}
		}
		return ids;
	}

	/**
	 * The distance from the actor to the nearest of the objective's impacted
	 * resources/roles.
	 * When none of them has a place, the distance to the task's own place is taken.
	 */
	private static Double distanceToImpactedResources(Actor<?> actor, Objective objective, GJaxbNode task) {
		GJaxbPointType from = placeOf(actor.getModel());
		// An actor with no usable place gets no distance at all, even when the targets have
		// places.
		if (from == null) {
			return null;
		}
		Double closest = null;
		try {
			// Keeps the smallest distance to any impacted asset or role that has a place.
			for (AbstractNodeModel<?> resource : objective.getAssetsOrRolesImpactedByProblem().keySet()) {
				GJaxbPointType to = placeOf(resource.getModel());
				if (to != null) {
					double d = distanceMeters(from, to);
					closest = closest == null ? d : Math.min(closest, d);
				}
			}
		} catch (Exception e) {
			LOG.debug("[REVIEW-ACTOR] impacted resources of {} not read: {}", objective.getName(), e.getMessage());
		}
		// The task's own place is used only when no impacted resource gave a distance.
		if (closest == null) {
			GJaxbPointType to = placeOf(task);
			closest = to != null ? distanceMeters(from, to) : null;
		}
		return closest;
	}

	/**
	 * Only the first item view counts: a point, a circle's center, the average of the first
	 * polygon's vertices, or the first point of the first line. Example: vertices (0,0), (0,2),
	 * (2,2), (2,0) give (1,1).
	 */
	private static GJaxbPointType placeOf(GJaxbNode node) {
		if (node == null || !node.isSetGeolocation() || node.getGeolocation().getItemView().isEmpty()) {
			return null;
		}
		GJaxbNode.Geolocation.ItemView itemView = (GJaxbNode.Geolocation.ItemView) node.getGeolocation().getItemView().get(0);
		GJaxbPointType point = null;
		if (itemView.isSetPoint()) {
			point = itemView.getPoint();
		} else if (itemView.isSetCircle()) {
			point = itemView.getCircle().getCenter();
		} else if (itemView.isSetMultiPolygons() && !itemView.getMultiPolygons().getPolygon().isEmpty()) {
			/* A polygon is only a zone:  the distance is taken to its center */
			List<GJaxbPointType> points = ((GJaxbMultiPolygons.Polygon) itemView.getMultiPolygons().getPolygon().get(0)).getPoint();
			if (!points.isEmpty()) {
				point = new GJaxbPointType();
				point.setLatitude(points.stream().mapToDouble(GJaxbPointType::getLatitude).average().orElse(0d));
				point.setLongitude(points.stream().mapToDouble(GJaxbPointType::getLongitude).average().orElse(0d));
			}
		} else if (itemView.isSetMultiLines() && !itemView.getMultiLines().getLine().isEmpty()
				&& !((GJaxbMultiLines.Line) itemView.getMultiLines().getLine().get(0)).getPoint().isEmpty()) {
			point = (GJaxbPointType) ((GJaxbMultiLines.Line) itemView.getMultiLines().getLine().get(0)).getPoint().get(0);
		}
		// Missing coordinates, or a point exactly at 0,0, count as no place.
		return point != null && point.isSetLatitude() && point.isSetLongitude() && (point.getLatitude().doubleValue() != 0d || point.getLongitude().doubleValue() != 0d)
				? point : null;
	}

	/**
	 * Haversine distance in meters. Example: one degree of latitude along a meridian gives dLat ≈
	 * 0.0174533 rad, h ≈ 7.615e-5, and 2 × 6,371,000 × asin(0.0087265) ≈ 111,195 m.
	 */
	private static double distanceMeters(GJaxbPointType a, GJaxbPointType b) {
		double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
		double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.getLatitude())) * Math.cos(Math.toRadians(b.getLatitude())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return EARTH_RADIUS_METERS * 2 * Math.asin(Math.sqrt(h));
	}

	private static LocalDateTime dateOf(GJaxbEdge edge, String property) {
		GJaxbProperty value = GenericModelHelper.findProperty(property, edge.getProperty());
		try {
			// Null when the property is missing, blank or cannot be parsed.
			return value != null && value.getValue() != null && !value.getValue().isBlank() ? LocalDateTimeHelper.parse(value.getValue()) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Builds a bare edge with no properties; the caller adds it to a model and publishes it.
	 */
	private static GJaxbEdge newEdge(javax.xml.namespace.QName type, String id, GJaxbNode source, GJaxbNode target, GJaxbRelationModeType mode) {
		GJaxbEdge edge = new GJaxbEdge();
		edge.setId(id);
		edge.setType(type);
		edge.setSource(source);
		edge.setTarget(target);
		edge.setMode(mode);
		return edge;
	}

	private void publish(GJaxbEdge edge) {
		// Replacing by id keeps only the latest edge object for each id; both ends of the edge are
		// published too.
		published.getEdge().removeIf(e -> e.getId().equals(edge.getId()));
		published.getEdge().add(edge);
		publishNode(edge.getSource());
		publishNode(edge.getTarget());
	}

	private void publishNode(GJaxbNode node) {
		// Adds a node only once per id, and the first object published for an id is the one kept.
		if (node != null && GenericModelHelper.findNodeById(node.getId(), published.getNode()) == null) {
			published.getNode().add(node);
		}
	}

	private static String name(GJaxbNode node) {
		return GenericModelHelper.getName(node);
	}

}
