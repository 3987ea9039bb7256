/*
 * Checks a process model at design time and collects errors, warnings and the "plans" edges that
 * are missing. check indexes the nodes by id and takes the first Process node as the root scope.
 * Composition and aggregation edges tell it which process or sub-process contains each element.
 * Sequence, exception and event flows become input and output adjacency maps, and Plans and
 * Assigned_To edges, including broken ones, mark tasks as planned or assigned. Each scope is then
 * checked by checkScope, using a forward walk from its starts and a backward walk from its ends,
 * before the per-task property rules run. The results accumulate in the instance and are never
 * cleared, so one validator serves one check.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Design-time checks of a process model: errors and warnings are collected, and the missing relations
 * (processus.plans) are returned to be added back into the model.
 */
public class SolutionValidator {

	// Design-time edges of a solution, in the collab namespace
	private static final QName SEQUENCE_FLOW = GenericModelHelper.collab("Sequence_Flow");
	private static final QName EXCEPTION_FLOW = GenericModelHelper.collab("Exception_Flow");
	private static final QName EVENT_FLOW = GenericModelHelper.collab("Event_Flow");
	/**
	 * Only these three edge types feed the reachability walks. Every other edge type is ignored by
	 * them.
	 */
	private static final Set<QName> FLOWS = Set.of(SEQUENCE_FLOW, EXCEPTION_FLOW, EVENT_FLOW);

	/**
	 * A Plans edge marks its target as planned, while an Assigned_To edge marks its source as
	 * assigned.
	 */
	private static final QName PLANS = GenericModelHelper.collab("Plans");
	private static final QName ASSIGNED_TO = GenericModelHelper.collab("Assigned_To");

	// Element types of the solutions, in the collab namespace
	private static final QName PROCESS = GenericModelHelper.collab("Process");
	private static final QName SUB_PROCESS = GenericModelHelper.collab("SubProcess_Task");
	private static final QName TASK = GenericModelHelper.collab("Task");
	private static final QName PERSONAL_TASK = GenericModelHelper.collab("Personal_Task");
	private static final QName START = GenericModelHelper.collab("Start_Event");
	private static final QName END = GenericModelHelper.collab("End_Event");
	/**
	 * These types are the ones given the "one input, one output" warning in checkScope.
	 */
	private static final Set<QName> GATEWAYS = Set.of(GenericModelHelper.collab("Gateway"), GenericModelHelper.collab("Exclusive_Gateway"),
			GenericModelHelper.collab("Inclusive_Gateway"), GenericModelHelper.collab("Parallel_Gateway"));
	/** The elements of the solutions which are contained in a scope (the process or a sub-process). */
	private static final Set<QName> FLOW_NODES = Set.of(SUB_PROCESS, TASK, PERSONAL_TASK, START, END,
			GenericModelHelper.collab("Timer_Event"), GenericModelHelper.collab("Gateway"), GenericModelHelper.collab("Exclusive_Gateway"),
			GenericModelHelper.collab("Inclusive_Gateway"), GenericModelHelper.collab("Parallel_Gateway"));

	/**
	 * An issue with a null nodeId is model-wide. toJson writes nodeName only when nodeId is set.
	 */
	public static record Issue(String message, String nodeId, String nodeName) {
		JSONObject toJson() {
			JSONObject json = new JSONObject().put("message", message);
			if (nodeId != null) {
				json.put("nodeId", nodeId).put("nodeName", nodeName);
			}
			return json;
		}
	}

	/**
	 * Any entry here makes isValid false, whereas warnings never affect validity.
	 */
	private final List<Issue> errors = new ArrayList<>();

	private final List<Issue> warnings = new ArrayList<>();

	/** The processus.plans relations which were missing, to be created into the model. */
	private final List<GJaxbEdge> missingPlans = new ArrayList<>();

	/**
	 * The getters return the live lists, so changes made by a caller change this validator's
	 * verdict.
	 */
	public List<Issue> getErrors() {
		return errors;
	}

	public List<Issue> getWarnings() {
		return warnings;
	}

	public List<GJaxbEdge> getMissingPlans() {
		return missingPlans;
	}

	public boolean isValid() {
		return errors.isEmpty();
	}

	/**
	 * warn and error record a model-wide issue, with no node attached.
	 */
	public void warn(String message) {
		warnings.add(new Issue(message, null, null));
	}

	public void error(String message) {
		errors.add(new Issue(message, null, null));
	}

	/** The verdict as JSON: validity, errors and warnings. */
	public JSONObject toJson() {
		JSONArray errs = new JSONArray();
		JSONArray warns = new JSONArray();
		errors.forEach(e -> errs.put(e.toJson()));
		warnings.forEach(w -> warns.put(w.toJson()));
		return new JSONObject().put("valid", isValid()).put("errors", errs).put("warnings", warns);
	}

	/** Checks the model of a process: the flows of each scope are walked on the edges of the model. */
	public void check(GJaxbGenericModel model) throws Exception {
		// A LinkedHashMap keeps the model's order. With duplicate ids, the later node replaces the
		// earlier one.
		Map<String, GJaxbNode> nodes = new LinkedHashMap<>();
		for (GJaxbNode node : model.getNode()) {
			nodes.put(node.getId(), node);
		}
		// Without a Process node, one error is recorded and every other check is skipped.
		GJaxbNode process = model.getNode().stream().filter(n -> PROCESS.equals(n.getType())).findFirst().orElse(null);
		if (process == null) {
			error("The model of the process has no process");
			return;
		}

		// Which process or sub-process contains which element (a composition or aggregation edge towards it)
		Map<String, String> scopeOf = new HashMap<>();
		for (GJaxbEdge edge : model.getEdge()) {
			String source = sourceId(edge), target = targetId(edge);
			// The child is the source and the container the target. If an element has several such
			// edges, the last one read decides its scope.
			boolean composition = edge.getMode() != null && (edge.getMode().equals(GJaxbRelationModeType.COMPOSITION)
					|| edge.getMode().equals(GJaxbRelationModeType.AGREGATION));
			if (composition && source != null && target != null && nodes.containsKey(target)
					&& (PROCESS.equals(nodes.get(target).getType()) || SUB_PROCESS.equals(nodes.get(target).getType()))) {
				scopeOf.put(source, target);
			}
		}

		Map<String, List<String>> outputs = new HashMap<>();
		Map<String, List<String>> inputs = new HashMap<>();
		Set<String> enteredFromOutside = new HashSet<>();
		Set<String> plannedTasks = new HashSet<>();
		Set<String> assignedTasks = new HashSet<>();
		for (GJaxbEdge edge : model.getEdge()) {
			String source = sourceId(edge), target = targetId(edge);
			if (FLOWS.contains(edge.getType())) {
				// A flow with a missing end, or an end absent from the model, is reported on
				// whichever end is known and left out of the graph. For example, Exception_Flow
				// gives "A exception flow is not connected at both ends".
				if (source == null || target == null || !nodes.containsKey(source) || !nodes.containsKey(target)) {
					GJaxbNode end = source != null ? nodes.get(source) : target != null ? nodes.get(target) : null;
					errors.add(issue("A " + edge.getType().getLocalPart().replace('_', ' ').toLowerCase() + " is not connected at both ends",
							end));
					continue;
				}
				// Duplicate flows add duplicate entries. The walks tolerate this, but the gateway
				// counts include the duplicates.
				outputs.computeIfAbsent(source, k -> new ArrayList<>()).add(target);
				inputs.computeIfAbsent(target, k -> new ArrayList<>()).add(source);
				// Targets of exception and event flows become extra roots of the forward walk,
				// since they are raised rather than reached by a sequence.
				if (!SEQUENCE_FLOW.equals(edge.getType())) {
					// raised by an exception/event flow: it can be entered from outside
					enteredFromOutside.add(target);
				}
			} else if (PLANS.equals(edge.getType()) && target != null) {
				plannedTasks.add(target);
			} else if (ASSIGNED_TO.equals(edge.getType()) && source != null) {
				assignedTasks.add(source);
			}
		}
		// Broken edges of the nodes also count as plans and assignments
		for (GJaxbNode node : model.getNode()) {
			// A broken Plans or Assigned_To edge marks the node that holds it, whichever end it
			// had.
			if (node.isSetBrokenEdges()) {
				for (GJaxbNode.BrokenEdges.BrokenEdge broken : node.getBrokenEdges().getBrokenEdge()) {
					QName type = broken.getEdge() != null ? broken.getEdge().getType() : null;
					if (PLANS.equals(type)) {
						plannedTasks.add(node.getId());
					} else if (ASSIGNED_TO.equals(type)) {
						assignedTasks.add(node.getId());
					}
				}
			}
		}

		// The elements of each scope, walked on their own graph
		Map<String, List<GJaxbNode>> scopes = new LinkedHashMap<>();
		// Every sub-process gets a scope even if it contains nothing. An empty sub-process
		// therefore gets both the "no start event" and "no end event" errors.
		scopes.put(process.getId(), new ArrayList<>());
		for (GJaxbNode node : model.getNode()) {
			if (SUB_PROCESS.equals(node.getType())) {
				scopes.computeIfAbsent(node.getId(), k -> new ArrayList<>());
			}
			if (FLOW_NODES.contains(node.getType())) {
				// An element without a containment edge falls into the process's scope.
				scopes.computeIfAbsent(scopeOf.getOrDefault(node.getId(), process.getId()), k -> new ArrayList<>()).add(node);
			}
		}
		for (Map.Entry<String, List<GJaxbNode>> scope : scopes.entrySet()) {
			checkScope(nodes.get(scope.getKey()), scope.getValue(), outputs, inputs, enteredFromOutside);
		}

		// Tasks: a wait without condition, a sleep without time, a task never planned, a human task without actor.
		for (GJaxbNode node : model.getNode()) {
			if (!TASK.equals(node.getType()) && !PERSONAL_TASK.equals(node.getType())) {
				continue;
			}
			boolean wait = "Wait Until".equals(value(node, "operation"));
			if (wait && (value(node, "Wait Condition") == null || value(node, "Wait Condition").isBlank())) {
				errors.add(issue("This « Wait Until » task has no « Wait Condition »: it would wait forever", node));
			}
			// A missing property becomes the string "null", which fails to parse, so time stays
			// -1. That case, and zero, give the error.
			if ("Sleep".equals(value(node, "operation")) && "Mediation".equals(value(node, "type"))) {
				long time = -1;
				try {
					time = Long.parseLong(String.valueOf(value(node, "time in ms")).strip());
				} catch (NumberFormatException ignored) {
				}
				if (time <= 0) {
					errors.add(issue("This « Sleep » task has no « time in ms » (a positive number of milliseconds)", node));
				}
			}
			// Only plain tasks get a missing Plans edge, with the process as its source. Personal
			// tasks are never added.
			if (TASK.equals(node.getType()) && !plannedTasks.contains(node.getId())) {
				// Not planned: the missing relation is returned to be added into the model
				GJaxbEdge plans = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(PLANS);
				plans.setId("plans_process_" + node.getId());
				plans.setSource(process);
				plans.setTarget(node);
				missingPlans.add(plans);
				warnings.add(issue("Added to the plan of the process (it was not planned)", node));
			}
			// A "Wait Until" human task is exempt from the missing-actor warning.
			if ("Human".equals(value(node, "type")) && !wait && !assignedTasks.contains(node.getId())) {
				warnings.add(issue("No actor is assigned to this human task", node));
			}
		}
	}

	/**
	 * The rules of a scope (the process, or a sub-process): a start (one expected), at least one end, every element
	 * reached and leading to an end.
	 */
	private void checkScope(GJaxbNode scope, List<GJaxbNode> elements, Map<String, List<String>> outputs, Map<String, List<String>> inputs,
			Set<String> enteredFromOutside) {
		Set<String> inScope = new HashSet<>();
		elements.forEach(n -> inScope.add(n.getId()));
		List<GJaxbNode> starts = elements.stream().filter(n -> START.equals(n.getType())).toList();
		List<GJaxbNode> ends = elements.stream().filter(n -> END.equals(n.getType())).toList();
		// A null scope, or the process itself, is reported as "The process".
		String where = (scope != null && !PROCESS.equals(scope.getType()))
				? "The sub-process « " + GenericModelHelper.getName(scope) + " »" : "The process";
		if (starts.isEmpty()) {
			errors.add(issue(where + " has no start event", scope));
		} else if (starts.size() > 1) {
			warnings.add(issue(where + " has " + starts.size() + " start events", scope));
		}
		if (ends.isEmpty()) {
			errors.add(issue(where + " has no end event", scope));
		}
		// Reachable from a start (or from outside, for the elements raised by an exception/event flow)
		Set<String> reached = walk(starts.stream().map(GJaxbNode::getId).toList(), outputs, inScope);
		for (String id : enteredFromOutside) {
			if (inScope.contains(id)) {
				reached.addAll(walk(List.of(id), outputs, inScope));
			}
		}
		// The backward walk over inputs from the ends finds every element from which an end can be
		// reached.
		Set<String> leadToEnd = walk(ends.stream().map(GJaxbNode::getId).toList(), inputs, inScope);
		for (GJaxbNode node : elements) {
			String id = node.getId();
			// The else-if gives each element at most one of these two errors. The message tells a
			// node with no incoming flow apart from one whose inputs are themselves unreached.
			if (!START.equals(node.getType()) && !reached.contains(id)) {
				errors.add(issue(inputs.containsKey(id) ? "Never reached from the start of the process"
						: "Nothing leads to this element: connect it with a sequence flow", node));
			} else if (!END.equals(node.getType()) && !leadToEnd.contains(id)) {
				errors.add(issue(outputs.containsKey(id) ? "Never leads to an end of the process"
						: "This element leads nowhere: connect it to the next one with a sequence flow", node));
			}
			if (GATEWAYS.contains(node.getType())) {
				int in = inputs.getOrDefault(id, List.of()).size(), out = outputs.getOrDefault(id, List.of()).size();
				// For example, one input and one output, or a single edge, is warned about. A
				// gateway with no edge at all, or with two inputs, is not.
				if (in <= 1 && out <= 1 && in + out > 0) {
					warnings.add(issue("This gateway has one input and one output: it does nothing", node));
				}
			}
		}
	}

	/**
	 * This is a depth-first walk that uses the deque as a stack. The result includes the seeds and
	 * every in-scope node reachable from them through next.
	 */
	private static Set<String> walk(List<String> from, Map<String, List<String>> next, Set<String> inScope) {
		Set<String> seen = new HashSet<>();
		Deque<String> todo = new ArrayDeque<>(from);
		while (!todo.isEmpty()) {
			String id = todo.pop();
			// A node pushed twice is expanded only once, so cycles end.
			if (!seen.add(id)) {
				continue;
			}
			for (String other : next.getOrDefault(id, List.of())) {
				if (inScope.contains(other) && !seen.contains(other)) {
					todo.push(other);
				}
			}
		}
		return seen;
	}

	private static Issue issue(String message, GJaxbNode node) {
		return new Issue(message, node != null ? node.getId() : null, node != null ? GenericModelHelper.getName(node) : null);
	}

	private static String sourceId(GJaxbEdge edge) {
		// The cast to Object allows the pattern test on the endpoint. An endpoint that is not a
		// node yields null and counts as unconnected.
		return (Object) edge.getSource() instanceof GJaxbNode n ? n.getId() : null;
	}

	private static String targetId(GJaxbEdge edge) {
		return (Object) edge.getTarget() instanceof GJaxbNode n ? n.getId() : null;
	}

	private static String value(GJaxbNode node, String name) {
		// A property that is absent yields null, which the rules in check treat as empty or
		// missing.
		GJaxbProperty property = GenericModelHelper.findProperty(name, node.getProperty());
		return property != null ? property.getValue() : null;
	}
}
