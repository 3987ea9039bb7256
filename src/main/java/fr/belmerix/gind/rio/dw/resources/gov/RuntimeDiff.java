/*
 * Compares a running process model with a deduced model and works out what must change. compute
 * pairs each deduced node with a running node through a key built from its kind, its Created_By
 * target or name, and its container name: first within the same container, then anywhere. Unpaired
 * deduced tasks and wholly unpaired sub-processes become additions, while unpaired running tasks
 * with a Created_By edge and running flows the deduction no longer follows become removals.
 * Connected added tasks that may start now are wrapped into synthetic branch sub-processes with
 * their own Start and End events. Everything lands in a fresh instance (a preview of the running
 * model plus the additions, a model holding only the additions, id lists, notes and warnings),
 * which toJson serialises.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.workflow.engine.prio.boundary.PreventiveTakeover;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javax.xml.namespace.QName;

import org.json.JSONObject;

/**
 * Compares a running process with the model deduced for it: which tasks,
 * sub-processes and flows to add, which to remove, and a preview of the
 * result.
 */
public final class RuntimeDiff {

    /**
     * Matched with QName equals, namespace included, unlike the Process, Compose, gateway and
     * event checks, which compare local parts only.
     */
    private static final QName TASK = GenericModelHelper.collab("Task");
    private static final QName SEQUENCE_FLOW = GenericModelHelper.collab("Sequence_Flow");

    /**
     * Read from broken edges: the cleaned target of a Created_By edge becomes a task's pairing
     * key, and the cleaned targets of Assigned_To edges give its actors.
     */
    private static final QName CREATED_BY = GenericModelHelper.collab("Created_By");
    private static final QName ASSIGNED_TO = GenericModelHelper.collab("Assigned_To");

    /**
     * The target of an Event_Flow is a sub-process started by a trigger; nodes inside such targets
     * are paired last in the deduced model and are not counted as still to do in the running one.
     */
    private static final QName EVENT_FLOW = GenericModelHelper.collab("Event_Flow");

    /**
     * Echoed into toJson; compute never reads it.
     */
    private String processInstanceId;
    /**
     * Filled only at the end of compute, from the running nodes and edges plus every addition.
     */
    private GJaxbGenericModel preview = new GJaxbGenericModel();
    /**
     * Holds only the new elements plus, through endInAdded, a light node (id, type, status, name)
     * for each other node an added edge touches, so every edge in it has both ends inside it.
     */
    private GJaxbGenericModel added = new GJaxbGenericModel();
    /**
     * Ids of added nodes and of added composition, trigger, flow and branch edges in creation
     * order; Plans edges are not listed.
     */
    private List<String> addedIds = new ArrayList<>();
    /**
     * Running sequence flow ids first, then ids of removed tasks; always empty in automatic mode.
     */
    private List<String> removedIds = new ArrayList<>();
    private List<String> warnings = new ArrayList<>();
    private List<String> notes = new ArrayList<>();
    /**
     * Number of deduced tasks paired with a running task.
     */
    private int unchangedTasks = 0;

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public GJaxbGenericModel getPreview() {
        return preview;
    }

    public GJaxbGenericModel getAdded() {
        return added;
    }

    public List<String> getAddedIds() {
        return addedIds;
    }

    public List<String> getRemovedIds() {
        return removedIds;
    }

    public List<String> getWarnings() {
        return warnings;
    }

    public List<String> getNotes() {
        return notes;
    }

    public int getUnchangedTasks() {
        return unchangedTasks;
    }

    /**
     * Puts a copy of the solution node first in the preview, composed under
     * the process.
     */
    public void showInSolution(GJaxbNode solution) {
        // The first Process node of the preview; nothing happens without one, so this is meant to
        // run after compute has filled the preview.
        GJaxbNode process = preview.getNode().stream()
                .filter(n -> "Process".equals(n.getType().getLocalPart()))
                .findFirst().orElse(null);
        if (solution == null || process == null) {
            return;
        }
        // The copy gets a cleaned id, no broken edges, and ACTIVE when it has no status, the same
        // default every preview node gets at the end of compute.
        GJaxbNode root = GenericModelHelper.cloneNode(solution);
        root.setId(Neo4JId.cleanId(root.getId()));
        root.setBrokenEdges(null);
        if (root.getStatus().isEmpty()) {
            root.getStatus().add(GJaxbStatusType.ACTIVE);
        }
        // An existing Compose edge of the preview serves as a template so its other fields carry
        // over; type, id and ends are then overwritten, the type in the uml-model namespace like
        // the branch Compose edges. With no Compose edge a blank edge is used.
        GJaxbEdge model = preview.getEdge().stream()
                .filter(e -> "Compose".equals(e.getType().getLocalPart()))
                .findFirst().orElse(null);
        GJaxbEdge compose = model != null ? GenericModelHelper.cloneEdge(model) : new GJaxbEdge();
        compose.setType(new QName("http://fr.belmerix.gind/uml-model", "Compose"));
        // Example: process P and solution S give the id compose_P_S, with P as source and the copy
        // of S as target.
        compose.setId("compose_" + process.getId() + "_" + root.getId());
        compose.setSource(process);
        compose.setTarget(root);
        // Index 0 puts the solution node ahead of every other node in the preview.
        preview.getNode().add(0, root);
        preview.getEdge().add(compose);
    }

    /**
     * Both models go through modelJson and the lists become JSON arrays; any marshalling exception
     * is passed on.
     */
    public JSONObject toJson() throws Exception {
        return new JSONObject()
                .put("processInstanceId", processInstanceId)
                .put("preview", modelJson(preview))
                .put("added", modelJson(added))
                .put("addedIds", addedIds)
                .put("removedIds", removedIds)
                .put("warnings", warnings)
                .put("notes", notes)
                .put("unchangedTasks", unchangedTasks);
    }

    private static JSONObject modelJson(GJaxbGenericModel model) throws Exception {
        // The marshaller output may wrap the model under a genericModel key; that wrapper is
        // stripped so both models appear as plain objects.
        JSONObject json = new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(model));
        return json.has("genericModel") ? json.getJSONObject("genericModel") : json;
    }

    /**
     * Manual mode with nothing started, finished or cancelled: a group of added tasks then becomes
     * a branch only when no running node precedes it or a running Start event does.
     */
    public static RuntimeDiff compute(String processInstanceId, GJaxbGenericModel running, GJaxbGenericModel deduced) {
        return compute(processInstanceId, running, deduced, Set.of());
    }

    /**
     * Manual mode, with no task finished or cancelled.
     */
    public static RuntimeDiff compute(String processInstanceId, GJaxbGenericModel running, GJaxbGenericModel deduced,
                                      Set<String> started) {
        return compute(processInstanceId, running, deduced, started, false);
    }

    /**
     * @param started the ids of the running tasks already started. A new
     *        branch is offered now only when one of the running tasks that
     *        precede it is in that list or is a Start event, or when no
     *        running task precedes it.
     * @param immediate True in automatic mode: every new branch starts now
     *        with its own Start and End events. Nothing is removed then, and
     *        the trigger of an added sub-process fires at once.
     */
    public static RuntimeDiff compute(String processInstanceId, GJaxbGenericModel running, GJaxbGenericModel deduced,
                                      Set<String> started, boolean immediate) {
        // No task counts as finished or cancelled.
        return compute(processInstanceId, running, deduced, started, Set.of(), immediate);
    }

    /**
     * @param finished the ids of the running tasks already finished: they are
     *        not among the tasks still to do.
     */
    public static RuntimeDiff compute(String processInstanceId, GJaxbGenericModel running, GJaxbGenericModel deduced,
                                      Set<String> started, Set<String> finished, boolean immediate) {
        // No task counts as cancelled.
        return compute(processInstanceId, running, deduced, started, finished, Set.of(), immediate);
    }

    /**
     * @param cancelled the ids of the running tasks that were cancelled: they
     *        are neither paired nor removed.
     */
    public static RuntimeDiff compute(String processInstanceId, GJaxbGenericModel running, GJaxbGenericModel deduced,
                                      Set<String> started, Set<String> finished, Set<String> cancelled, boolean immediate) {
        // Each call builds a new instance and writes every result into its fields.
        RuntimeDiff diff = new RuntimeDiff();
        diff.processInstanceId = processInstanceId;

        // Lookups by id; with duplicate ids the last node wins.
        Map<String, GJaxbNode> r = byId(running);
        Map<String, GJaxbNode> d = byId(deduced);

        // containers by name; the process itself counts as top level
        Map<String, String> rContainer = containers(running, r);
        Map<String, String> dContainer = containers(deduced, d);

        // the running nodes by pairing key, with and without their container
        Map<String, Deque<String>> free = new HashMap<>();
        Map<String, Deque<String>> freeAnywhere = new HashMap<>();
        for (GJaxbNode n : running.getNode()) {
            // Cancelled running tasks go into neither map, so no deduced node can pair with them;
            // every other running node, events and the process included, is a candidate.
            if (TASK.equals(n.getType()) && cancelled.contains(n.getId())) {
                continue;
            }
            // The same id goes into both maps, and polling one does not remove it from the other,
            // which is why the second pass checks the taken set.
            free.computeIfAbsent(key(n, rContainer, r), k -> new ArrayDeque<>()).add(n.getId());
            freeAnywhere.computeIfAbsent(key(n, Map.of(), r), k -> new ArrayDeque<>()).add(n.getId());
        }

        // 1st pass: pair the deduced nodes with running ones of the same key in the same container
        Map<String, String> paired = new LinkedHashMap<>(); // deduction id -> running id
        // Running ids already given a pair; a running node pairs with at most one deduced node.
        Set<String> taken = new HashSet<>();
        // Deduced nodes are served in model order and each queue in running order. Example: two
        // running tasks with key N:Check| and one deduced N:Check| pair the deduced one with the
        // first running one; a second deduced N:Check| would take the second.
        for (GJaxbNode n : deduced.getNode()) {
            // The process key is P: whatever its container, so the deduced process pairs with the
            // running one in this pass.
            Deque<String> candidates = free.get(key(n, dContainer, d));
            String id = candidates != null ? candidates.poll() : null;
            if (id != null) {
                paired.put(n.getId(), id);
                taken.add(id);
            }
        }

        // 2nd pass: pair the rest whatever their container
        Map<String, String> dParent = parents(deduced);
        // Targets of deduced Event_Flow edges, the sub-processes started by a trigger.
        Set<String> triggered = new HashSet<>();
        for (GJaxbEdge e : deduced.getEdge()) {
            if (EVENT_FLOW.equals(e.getType()) && e.getTarget() != null) {
                triggered.add(e.getTarget().getId());
            }
        }
        // A copy keeps the deduced model's order intact; List.sort is stable, so within each of
        // the two groups model order is kept.
        List<GJaxbNode> secondPass = new ArrayList<>(deduced.getNode());
        // the nodes inside a triggered sub-process are paired last
        secondPass.sort(Comparator.comparing(n -> inside(n.getId(), triggered, dParent) ? 1 : 0));
        Set<String> addedTasks = new LinkedHashSet<>();
        for (GJaxbNode n : secondPass) {
            if (paired.containsKey(n.getId())) {
                continue;
            }
            // A key without container lets a task moved to another sub-process still find its
            // running counterpart.
            Deque<String> candidates = freeAnywhere.get(key(n, Map.of(), d));
            String id = null;
            // Skips ids taken in the first pass; if the queue runs out while the last polled id is
            // taken, the node stays unpaired.
            while (candidates != null && !candidates.isEmpty() && (id == null || taken.contains(id))) {
                id = candidates.poll();
            }
            // the process node is never paired this way; an unpaired task is to add
            if (id == null || taken.contains(id) || "P:".equals(key(n, Map.of(), d))) {
                // Unpaired events and sub-processes are dropped here; a sub-process can still be
                // added whole in the next step, and an unpaired gateway only gets a warning.
                if (TASK.equals(n.getType())) {
                    addedTasks.add(n.getId());
                }
            } else {
                paired.put(n.getId(), id);
                taken.add(id);
            }
        }

        // a sub-process none of whose content is paired, holding at least one
        // task, is added whole (only the outermost one)
        Set<String> procedures = new LinkedHashSet<>();
        // The outermost test checks the parent chain against sub-processes already chosen, so it
        // follows deduced node order: an outer sub-process listed before its inner one keeps the
        // inner one out.
        for (GJaxbNode n : deduced.getNode()) {
            if (!"SubProcess_Task".equals(n.getType().getLocalPart()) || paired.containsKey(n.getId())) {
                continue;
            }
            // Every node composed under it at any depth, through the deduced Compose edges.
            List<String> content = descendants(n.getId(), dParent);
            // No descendant paired, at least one descendant a Task, and a parent that is neither
            // chosen nor inside a chosen one; a sub-process with no task inside is never added
            // whole.
            if (content.stream().noneMatch(paired::containsKey)
                    && content.stream().anyMatch(id -> TASK.equals(d.get(id).getType()))
                    && !inside(dParent.get(n.getId()), procedures, dParent)
                    && !procedures.contains(dParent.get(n.getId()))) {
                procedures.add(n.getId());
            }
        }
        // ... with everything below it, which is then no longer added as a loose task
        Set<String> procedureNodes = new LinkedHashSet<>();
        // Each chosen sub-process brings its whole content, and the note says when only its
        // trigger starts it.
        for (String id : procedures) {
            procedureNodes.add(id);
            procedureNodes.addAll(descendants(id, dParent));
            diff.notes.add(GenericModelHelper.getName(d.get(id))
                    + ": added as a sub-process"
                    + (triggered.contains(id) ? ", started by its trigger (Event_Flow) only" : ""));
        }
        // Tasks inside an added sub-process go in with it, not as loose tasks, so they never form
        // a branch.
        addedTasks.removeAll(procedureNodes);

        // the running container matching a deduced one: its pair, or the
        // container of a paired task inside it
        Map<String, String> rParentOf = parents(running);
        // Maps a deduced container to the running node that should hold added content: its own
        // pair, else the running parent of the first paired task among its descendants, else null.
        // Example: unpaired sub-process S holding task T, paired with running R under running
        // sub-process Q, gives Q.
        Function<String, String> containerInRunning = dId -> {
            if (dId == null) {
                return null;
            }
            if (paired.containsKey(dId)) {
                return paired.get(dId);
            }
            for (String child : descendants(dId, dParent)) {
                if (paired.containsKey(child) && TASK.equals(d.get(child).getType())) {
                    return rParentOf.get(paired.get(child));
                }
            }
            return null;
        };
        // Unpaired gateways outside added sub-processes cannot be added and only get a warning;
        // unpaired events there are skipped without one.
        for (GJaxbNode n : deduced.getNode()) {
            if (paired.containsKey(n.getId()) || procedureNodes.contains(n.getId())) {
                continue;
            }
            if (n.getType().getLocalPart().endsWith("Gateway")) {
                diff.warnings.add("Not added to the running process (only tasks and whole sub-processes can be): "
                        + label(n));
            }
        }

        // Running ids with a deduced pair; a running node outside this set is not followed by the
        // deduction.
        Set<String> pairedRunning = new HashSet<>(paired.values());

        // the running tasks added by hand (they have a Created_By) that the
        // deduction does not pair are removed, except in auto mode
        Set<String> removedTasks = new LinkedHashSet<>();
        // Only running tasks with a Created_By edge can be removed; an unpaired task without one
        // stays, and a cancelled one is never removed.
        for (GJaxbNode n : running.getNode()) {
            if (TASK.equals(n.getType()) && !pairedRunning.contains(n.getId()) && createdBy(n) != null
                    && !cancelled.contains(n.getId())) {
                removedTasks.add(n.getId());
            }
        }
        // In automatic mode the removals are reported as a note with their count, then dropped.
        if (immediate && !removedTasks.isEmpty()) {
            diff.notes.add(removedTasks.size()
                    + " task(s) the deduction no longer needs are kept (auto mode: nothing is removed)");
            removedTasks.clear();
        }
        // Counts deduced tasks with a pair; paired events, gateways and sub-processes are not
        // counted.
        diff.unchangedTasks = (int) paired.keySet().stream()
                .filter(id -> TASK.equals(d.get(id).getType())).count();

        // Local type names of running nodes, used to tell whether an anchor is a Start event.
        Map<String, String> rTypes = new HashMap<>();
        running.getNode().forEach(n -> rTypes.put(n.getId(), n.getType().getLocalPart()));

        // the added tasks linked by sequence flows form one branch
        Map<String, Set<String>> links = new HashMap<>();
        // the running tasks that precede each added task
        Map<String, Set<String>> anchorsBefore = new HashMap<>();
        // links is symmetric, so the grouping below follows flows in both directions. A flow into
        // an added task from a paired node records that node's running pair as an anchor; flows
        // out of added tasks give no anchor.
        for (GJaxbEdge e : deduced.getEdge()) {
            if (!SEQUENCE_FLOW.equals(e.getType()) || e.getSource() == null || e.getTarget() == null) {
                continue;
            }
            String a = e.getSource().getId();
            String b = e.getTarget().getId();
            if (addedTasks.contains(a) && addedTasks.contains(b)) {
                links.computeIfAbsent(a, k -> new HashSet<>()).add(b);
                links.computeIfAbsent(b, k -> new HashSet<>()).add(a);
            } else if (addedTasks.contains(b) && paired.containsKey(a)) {
                anchorsBefore.computeIfAbsent(b, k -> new HashSet<>()).add(paired.get(a));
            }
        }
        List<List<String>> branches = new ArrayList<>();
        Set<String> grouped = new HashSet<>();
        // Breadth-first walk of links from each ungrouped task in addedTasks order; each group is
        // one connected component. Example: added A->B plus an isolated C, with A after running
        // task X, give the groups [A, B] and [C].
        for (String t : addedTasks) {
            if (grouped.contains(t)) {
                continue;
            }
            List<String> group = new ArrayList<>();
            Deque<String> todo = new ArrayDeque<>(List.of(t));
            while (!todo.isEmpty()) {
                String c = todo.poll();
                if (grouped.add(c)) {
                    group.add(c);
                    todo.addAll(links.getOrDefault(c, Set.of()));
                }
            }
            // a branch starts now in auto mode, when nothing precedes it, or once
            // one of the running tasks before it is started or is a Start event
            Set<String> anchors = new HashSet<>();
            group.forEach(g -> anchors.addAll(anchorsBefore.getOrDefault(g, Set.of())));
            // Example: in manual mode, group [A, B] whose only anchor X is neither started nor a
            // Start event is not a branch; its tasks stay loose added tasks, present in the added
            // model but with no branch container.
            boolean now = immediate || anchors.isEmpty()
                    || anchors.stream().anyMatch(a -> started.contains(a)
                    || "Start_Event".equals(rTypes.get(a)));
            if (now) {
                branches.add(group);
            }
        }
        // Tasks inside branches; flows crossing the border of a branch are dropped below.
        Set<String> branchTasks = new HashSet<>();
        branches.forEach(branchTasks::addAll);

        // the running sequence flows, to find the running path that carries a deduced flow
        Map<String, Set<String>> rOut = new HashMap<>();
        Map<String, GJaxbEdge> rFlows = new HashMap<>();
        // Keyed by source->target, so of two running flows between the same pair only the last
        // stays in rFlows.
        for (GJaxbEdge e : running.getEdge()) {
            if (SEQUENCE_FLOW.equals(e.getType()) && e.getSource() != null && e.getTarget() != null) {
                rOut.computeIfAbsent(e.getSource().getId(), k -> new LinkedHashSet<>()).add(e.getTarget().getId());
                rFlows.put(e.getSource().getId() + "->" + e.getTarget().getId(), e);
            }
        }
        Set<String> keptFlows = new HashSet<>();
        // the deduced flows to add; a flow between two running nodes is kept
        // as the running path that carries it, if there is one
        List<GJaxbEdge> addedFlows = new ArrayList<>();
        // Each end maps to its running pair or to the deduced id of an added node; a flow touching
        // neither, such as one from an unpaired gateway or event, is skipped. A flow with exactly
        // one end inside a branch is skipped too, since a branch connects through its own Start
        // and End events.
        for (GJaxbEdge e : deduced.getEdge()) {
            if (!SEQUENCE_FLOW.equals(e.getType()) || e.getSource() == null || e.getTarget() == null) {
                continue;
            }
            String a = end(e.getSource().getId(), paired, addedTasks, procedureNodes);
            String b = end(e.getTarget().getId(), paired, addedTasks, procedureNodes);
            if (a == null || b == null || branchTasks.contains(a) != branchTasks.contains(b)) {
                continue;
            }
            // Both ends are existing running nodes: automatic mode never adds such a flow, and
            // manual mode keeps the flows of an existing running path. The flow is added between
            // the two running nodes only when no such path exists.
            if (!addedTasks.contains(a) && !addedTasks.contains(b)
                    && !procedureNodes.contains(a) && !procedureNodes.contains(b)) {
                if (immediate) {
                    continue;
                }
                // Example: deduced X->Y over running X->G->Y with G unpaired gives the path [X, G,
                // Y] and keeps X->G and G->Y; a paired G would not be passed through.
                List<String> path = path(a, b, rOut, pairedRunning);
                if (path != null) {
                    for (int i = 0; i + 1 < path.size(); i++) {
                        keptFlows.add(path.get(i) + "->" + path.get(i + 1));
                    }
                    continue;
                }
            }
            // The copy is given the deduced id, and the mapped ends ride along as user data, read
            // back when the flow is wired into the preview and the added model.
            GJaxbEdge flow = GenericModelHelper.cloneEdge(e);
            flow.setId(e.getId());
            addedFlows.add(flow);
            flow.setUserData("ends", new String[] { a, b });
        }
        // outside auto mode, a running flow between two paired tasks that no
        // deduced flow follows is removed
        for (Map.Entry<String, GJaxbEdge> f : rFlows.entrySet()) {
            String a = f.getValue().getSource().getId();
            String b = f.getValue().getTarget().getId();
            // the flows of a removed task are not listed on their own
            if (!keptFlows.contains(f.getKey()) && !removedTasks.contains(a) && !removedTasks.contains(b)
                    && !immediate && pairedRunning.contains(a) && pairedRunning.contains(b)
                    && TASK.equals(r.get(a).getType()) && TASK.equals(r.get(b).getType())) {
                diff.removedIds.add(f.getValue().getId());
            }
        }
        // Removed tasks follow removed flows in removedIds; the tasks-to-do filter below reads
        // this list, so it must be complete first.
        diff.removedIds.addAll(removedTasks);

        // the running tasks still to do, outside the triggered sub-processes
        Set<String> runningTriggered = new HashSet<>();
        // Running Event_Flow targets: tasks inside these triggered sub-processes, at any depth, do
        // not count as still to do.
        for (GJaxbEdge e : running.getEdge()) {
            if (EVENT_FLOW.equals(e.getType()) && e.getTarget() != null) {
                runningTriggered.add(e.getTarget().getId());
            }
        }
        List<String> tasksToDo = new ArrayList<>();
        // Running tasks that are not finished, cancelled or removed; in manual mode they carry the
        // triggers of added sub-processes.
        for (GJaxbNode n : running.getNode()) {
            if (TASK.equals(n.getType()) && !finished.contains(n.getId()) && !cancelled.contains(n.getId()) && !diff.removedIds.contains(n.getId())
                    && !inside(n.getId(), runningTriggered, rParentOf)) {
                tasksToDo.add(n.getId());
            }
        }

        // the preview starts as a copy of the running process
        Map<String, GJaxbNode> previewNodes = new LinkedHashMap<>();
        // Keyed by id so the edges added below can look up their ends.
        running.getNode().forEach(n -> {
            previewNodes.put(n.getId(), GenericModelHelper.cloneNode(n));
        });
        List<GJaxbEdge> previewEdges = new ArrayList<>();
        // Each edge copy is rewired to the node copies; an edge whose end is missing or is not a
        // running node is left out of the preview.
        for (GJaxbEdge e : running.getEdge()) {
            GJaxbEdge copy = GenericModelHelper.cloneEdge(e);
            copy.setSource(e.getSource() != null ? previewNodes.get(e.getSource().getId()) : null);
            copy.setTarget(e.getTarget() != null ? previewNodes.get(e.getTarget().getId()) : null);
            if (copy.getSource() != null && copy.getTarget() != null) {
                previewEdges.add(copy);
            }
        }

        // the added tasks, each with its first Plans edge
        for (String id : addedTasks) {
            // Added tasks keep their deduced ids and lose their solution properties and their
            // sequence, composition and Plans broken edges; Assigned_To and Created_By broken
            // edges stay.
            GJaxbNode task = sanitized(d.get(id));
            previewNodes.put(id, task);
            diff.added.getNode().add(task);
            diff.addedIds.add(id);
            // Only the first Plans edge targeting the task is copied, with both ends set to the
            // task copy, and it goes into the added model, not the preview.
            for (GJaxbEdge e : deduced.getEdge()) {
                if (GenericModelHelper.collab("Plans").equals(e.getType()) && e.getTarget() != null
                        && id.equals(e.getTarget().getId())) {
                    GJaxbEdge plans = GenericModelHelper.cloneEdge(e);
                    plans.setSource(task);
                    plans.setTarget(task);
                    diff.added.getEdge().add(plans);
                    break;
                }
            }
        }

        // the added sub-processes and their content
        for (String id : procedureNodes) {
            // a task loses its solution state, any other node only its broken edges
            GJaxbNode node = TASK.equals(d.get(id).getType()) ? sanitized(d.get(id)) : bare(d.get(id));
            previewNodes.put(id, node);
            diff.added.getNode().add(node);
            diff.addedIds.add(id);
            // Plans edges are copied for the tasks of the sub-process only, as for loose added
            // tasks.
            for (GJaxbEdge e : deduced.getEdge()) {
                if (GenericModelHelper.collab("Plans").equals(e.getType()) && e.getTarget() != null
                        && id.equals(e.getTarget().getId()) && TASK.equals(d.get(id).getType())) {
                    GJaxbEdge plans = GenericModelHelper.cloneEdge(e);
                    plans.setSource(node);
                    plans.setTarget(node);
                    diff.added.getEdge().add(plans);
                    break;
                }
            }
        }

        // the composition and the triggers of the added sub-processes
        for (GJaxbEdge e : deduced.getEdge()) {
            String type = e.getType().getLocalPart();
            if (e.getSource() == null || e.getTarget() == null) {
                continue;
            }
            String a = null;
            String b = null;
            // A Compose from an added node points at its container: another added node, or the
            // running node containerInRunning finds. An Event_Flow into an added node is
            // re-sourced at the running process, whatever its deduced source.
            if ("Compose".equals(type) && procedureNodes.contains(e.getSource().getId())) {
                a = e.getSource().getId();
                b = procedureNodes.contains(e.getTarget().getId()) ? e.getTarget().getId()
                        : containerInRunning.apply(e.getTarget().getId());
            } else if (EVENT_FLOW.equals(e.getType()) && procedureNodes.contains(e.getTarget().getId())) {
                a = runningProcessId(running);
                b = e.getTarget().getId();
            }
            // A Compose with no place in the running process is skipped silently; a trigger with
            // no running process gets a warning.
            if (a == null || b == null) {
                if (EVENT_FLOW.equals(e.getType()) && procedureNodes.contains(e.getTarget().getId())) {
                    diff.warnings.add("No place for the trigger of " + label(d.get(e.getTarget().getId())));
                }
                continue;
            }
            // With no task still to do, manual mode falls through to a single trigger from the
            // running process. Each copy gets a random id, so two tasks still to do give two
            // Event_Flow edges in the preview and two in the added model, and addedIds lists the
            // new ids, not the deduced one.
            if (!immediate && EVENT_FLOW.equals(e.getType()) && procedureNodes.contains(e.getTarget().getId())
                    && !tasksToDo.isEmpty()) {
                // outside auto mode the trigger goes from each task still to do
                for (String task : tasksToDo) {
                    GJaxbEdge shown = GenericModelHelper.cloneEdge(e);
                    shown.setId("edge_event_flow_" + UUID.randomUUID());
                    shown.setSource(previewNodes.get(task));
                    shown.setTarget(previewNodes.get(b));
                    previewEdges.add(shown);
                    // Wired to nodes of the added model, so endInAdded adds a light copy of each
                    // running task it touches.
                    GJaxbEdge sent = GenericModelHelper.cloneEdge(shown);
                    sent.setSource(endInAdded(diff.added, task, previewNodes));
                    sent.setTarget(endInAdded(diff.added, b, previewNodes));
                    diff.added.getEdge().add(sent);
                    diff.addedIds.add(sent.getId());
                }
                diff.notes.add(label(d.get(b)) + ": its trigger (Event_Flow) is carried by the "
                        + tasksToDo.size() + " task(s) of the running process still to do");
                continue;
            }
            // The preview copy links preview nodes; the sent copy, cloned after any condition
            // change, links nodes of the added model.
            GJaxbEdge shown = GenericModelHelper.cloneEdge(e);
            shown.setSource(previewNodes.get(a));
            shown.setTarget(previewNodes.get(b));
            previewEdges.add(shown);
            // in auto mode the trigger fires at once
            if (immediate && EVENT_FLOW.equals(e.getType()) && procedureNodes.contains(e.getTarget().getId())) {
                // Any Condition Evaluation property is replaced by one with the value true;, only
                // on this path; the manual-mode copies above keep the deduced condition.
                shown.getProperty().removeIf(p -> "Condition Evaluation".equals(p.getName()));
                shown.getProperty().add(GenericModelHelper.createProperty("Condition Evaluation", "true;"));
                diff.notes.add(label(d.get(e.getTarget().getId())) + ": starts now (auto mode)");
            }
            GJaxbEdge sent = GenericModelHelper.cloneEdge(shown);
            sent.setSource(endInAdded(diff.added, a, previewNodes));
            sent.setTarget(endInAdded(diff.added, b, previewNodes));
            diff.added.getEdge().add(sent);
            // Listed under the deduced edge id.
            diff.addedIds.add(e.getId());
        }

        // the added sequence flows
        for (GJaxbEdge flow : addedFlows) {
            // The ends stored while the flows were chosen: running pair ids or added node ids, all
            // keys of previewNodes by now.
            String[] ends = (String[]) flow.getUserData("ends");
            GJaxbEdge shown = GenericModelHelper.cloneEdge(flow);
            shown.setSource(previewNodes.get(ends[0]));
            shown.setTarget(previewNodes.get(ends[1]));
            previewEdges.add(shown);
            GJaxbEdge sent = GenericModelHelper.cloneEdge(flow);
            sent.setSource(endInAdded(diff.added, ends[0], previewNodes));
            sent.setTarget(endInAdded(diff.added, ends[1], previewNodes));
            diff.added.getEdge().add(sent);
            diff.addedIds.add(flow.getId());
        }

        // the End event directly under the process
        String processId = runningProcessId(running);
        // The first End_Event composed directly under the running process, which manual-mode
        // branches flow into; null when the process or such an event is missing.
        String endId = running.getNode().stream()
                .filter(n -> "End_Event".equals(n.getType().getLocalPart())
                        && processId != null && processId.equals(parents(running).get(n.getId())))
                .map(GJaxbNode::getId).findFirst().orElse(null);

        // in auto mode, the last pending task of each actor
        Map<String, GJaxbNode> lastOfActors = immediate ? lastTasksOfActors(running, finished) : Map.of();

        // each branch becomes a sub-process with its own Start and End events
        for (List<String> branch : branches) {
            // One random suffix per branch keeps the ids of its container, events and heads apart
            // from those of other branches.
            String uid = UUID.randomUUID().toString();
            // The branch is named after its first task in addedTasks order.
            GJaxbNode first = d.get(branch.get(0));
            GJaxbNode container = synthetic("node_subprocess_task_branch_" + uid, "SubProcess_Task", "Branch: " + GenericModelHelper.getName(first));
            GJaxbNode start = synthetic("node_start_event_branch_" + uid, "Start_Event", "Start");
            GJaxbNode end = synthetic("node_end_event_branch_" + uid, "End_Event", "End");
            for (GJaxbNode n : List.of(container, start, end)) {
                previewNodes.put(n.getId(), n);
                diff.added.getNode().add(n);
                diff.addedIds.add(n.getId());
            }

            // Compose entries list the child first and the container second, the direction parents
            // reads.
            List<String[]> edges = new ArrayList<>(); // [type, source, target]
            edges.add(new String[] { "Compose", container.getId(), processId });
            edges.add(new String[] { "Compose", start.getId(), container.getId() });
            edges.add(new String[] { "Compose", end.getId(), container.getId() });

            // in auto mode, a task of the branch that follows a paired task waits
            // for a copy of that task (a branch head)
            Set<String> waited = new HashSet<>();
            // Automatic mode only: each deduced flow from a paired task into the branch gets a
            // head, a sanitized copy of that predecessor, created once per branch and started from
            // the branch's Start event. Example: paired X flowing to branch tasks A and B gives
            // one head X_head_<uid> with Start->head, head->A and head->B.
            for (GJaxbEdge e : deduced.getEdge()) {
                if (!immediate || !SEQUENCE_FLOW.equals(e.getType()) || e.getSource() == null || e.getTarget() == null
                        || !branch.contains(e.getTarget().getId())) {
                    continue;
                }
                String before = e.getSource().getId();
                if (!paired.containsKey(before) || !TASK.equals(d.get(before).getType())) {
                    continue;
                }
                String headId = before + "_head_" + uid;
                if (!previewNodes.containsKey(headId)) {
                    GJaxbNode head = sanitized(d.get(before));
                    head.setId(headId);
                    // lastTasksOfActors leaves out the tasks PreventiveTakeover.isBranchHead
                    // reports, so heads are not taken for pending running work.
                    head.getProperty().add(GenericModelHelper.createProperty("branch head", "true"));
                    previewNodes.put(headId, head);
                    diff.added.getNode().add(head);
                    diff.addedIds.add(headId);
                    for (GJaxbEdge p : deduced.getEdge()) {
                        if (!GenericModelHelper.collab("Plans").equals(p.getType()) || p.getTarget() == null
                                || !before.equals(p.getTarget().getId())) {
                            continue;
                        }
                        GJaxbEdge plans = GenericModelHelper.cloneEdge(p);
                        plans.setSource(head);
                        plans.setTarget(head);
                        diff.added.getEdge().add(plans);
                        break;
                    }
                    edges.add(new String[] { "Compose", headId, container.getId() });
                    edges.add(new String[] { "Sequence_Flow", start.getId(), headId });
                    diff.notes.add(GenericModelHelper.getName(container) + ": waits for "
                            + GenericModelHelper.getName(d.get(before)) + " (running)");
                }
                edges.add(new String[] { "Sequence_Flow", headId, e.getTarget().getId() });
                waited.add(e.getTarget().getId());
            }
            // in auto mode, a first task of the branch waits for a copy of the
            // last pending task of each of its actors
            for (String t : branch) {
                // Only tasks with no direct deduced predecessor in the branch and no predecessor
                // head qualify, so a task already waiting on a head gets no actor head.
                if (!immediate || waited.contains(t) || !TASK.equals(d.get(t).getType())
                        || branch.stream().anyMatch(o -> isBefore(deduced, o, t))) {
                    continue;
                }
                // One head per actor whose last pending running task is known; an actor without
                // one adds nothing. Heads are keyed by running task id and uid, so two first tasks
                // sharing an actor share one head.
                for (String actor : actorsOf(d.get(t))) {
                    GJaxbNode last = lastOfActors.get(actor);
                    if (last == null) {
                        continue;
                    }
                    String headId = last.getId() + "_head_" + uid;
                    if (!previewNodes.containsKey(headId)) {
                        GJaxbNode head = sanitized(last);
                        head.setId(headId);
                        head.getProperty().add(GenericModelHelper.createProperty("branch head", "true"));
                        previewNodes.put(headId, head);
                        diff.added.getNode().add(head);
                        diff.addedIds.add(headId);
                        // the Plans edge of the running task, otherwise of the deduced one
                        GJaxbEdge planned = null;
                        // The running task's Plans edge is searched first, the deduced task's only
                        // when the running one has none; the null check keeps the first match.
                        for (Planned source : List.of(new Planned(running, last.getId()), new Planned(deduced, t))) {
                            for (GJaxbEdge p : source.model().getEdge()) {
                                if (planned == null && GenericModelHelper.collab("Plans").equals(p.getType())
                                        && p.getTarget() != null && source.id().equals(p.getTarget().getId())) {
                                    planned = p;
                                }
                            }
                        }
                        if (planned != null) {
                            GJaxbEdge plans = GenericModelHelper.cloneEdge(planned);
                            plans.setSource(head);
                            plans.setTarget(head);
                            diff.added.getEdge().add(plans);
                        }
                        edges.add(new String[] { "Compose", headId, container.getId() });
                        edges.add(new String[] { "Sequence_Flow", start.getId(), headId });
                        diff.notes.add(GenericModelHelper.getName(container) + ": waits for "
                                + GenericModelHelper.getName(last) + " (the last task of its actor still to do)");
                    }
                    edges.add(new String[] { "Sequence_Flow", headId, t });
                    waited.add(t);
                }
            }
            // Each branch task is composed into the container. A task with no head and no linked
            // predecessor in the branch starts from Start, and a task with no direct successor in
            // the branch ends at End. Example: branch A->B without heads gives Start->A and
            // B->End, while A->B comes from the added flows.
            for (String t : branch) {
                edges.add(new String[] { "Compose", t, container.getId() });
                boolean entry = !waited.contains(t)
                        && branch.stream().noneMatch(o -> links.getOrDefault(o, Set.of()).contains(t)
                                && isBefore(deduced, o, t));
                boolean exit = branch.stream().noneMatch(o -> isBefore(deduced, t, o));
                if (entry) {
                    edges.add(new String[] { "Sequence_Flow", start.getId(), t });
                }
                if (exit) {
                    edges.add(new String[] { "Sequence_Flow", t, end.getId() });
                }
            }
            if (immediate) {
                // in auto mode the branch leads to its own End event under the process
                GJaxbNode out = synthetic("node_end_event_branch_out_" + uid, "End_Event",
                        "End: " + GenericModelHelper.getName(first));
                previewNodes.put(out.getId(), out);
                diff.added.getNode().add(out);
                diff.addedIds.add(out.getId());
                edges.add(new String[] { "Compose", out.getId(), processId });
                edges.add(new String[] { "Sequence_Flow", container.getId(), out.getId() });
            } else if (endId != null) {
                edges.add(new String[] { "Sequence_Flow", container.getId(), endId });
            }
            // the branch is triggered by the process
            edges.add(new String[] { "Event_Flow", processId, container.getId() });

            // Each entry becomes two edges sharing one id, one between preview nodes and one
            // between nodes of the added model. Compose takes the uml-model namespace, sequence
            // flows get nature Functional and triggers the condition true;.
            for (String[] e : edges) {
                GJaxbEdge edge = new GJaxbEdge();
                // Example: a Sequence_Flow entry gets an id of edge_sequence_flow_branch_ followed
                // by a random UUID.
                edge.setId("edge_" + e[0].toLowerCase() + "_branch_" + UUID.randomUUID());
                edge.setType("Compose".equals(e[0]) ? new QName("http://fr.belmerix.gind/uml-model", "Compose") : GenericModelHelper.collab(e[0]));
                if ("Sequence_Flow".equals(e[0])) {
                    edge.getProperty().add(GenericModelHelper.createProperty("nature", "Functional"));
                } else if ("Event_Flow".equals(e[0])) {
                    edge.getProperty().add(GenericModelHelper.createProperty("Condition Evaluation", "true;"));
                }
                GJaxbEdge shown = GenericModelHelper.cloneEdge(edge);
                shown.setSource(previewNodes.get(e[1]));
                shown.setTarget(previewNodes.get(e[2]));
                previewEdges.add(shown);
                edge.setSource(endInAdded(diff.added, e[1], previewNodes));
                edge.setTarget(endInAdded(diff.added, e[2], previewNodes));
                diff.added.getEdge().add(edge);
                diff.addedIds.add(edge.getId());
            }

            diff.notes.add(GenericModelHelper.getName(container) + " (" + branch.size()
                    + " task(s)): starts now, the problem is on the field");
        }

        // the added tasks outside any branch are shown composed like one of
        // their running neighbours
        for (String id : addedTasks) {
            if (branchTasks.contains(id)) {
                continue;
            }
            String neighbour = null;
            for (GJaxbEdge flow : addedFlows) {
                String[] ends = (String[]) flow.getUserData("ends");
                if (ends[1].equals(id) && !addedTasks.contains(ends[0])) {
                    neighbour = ends[0];
                } else if (ends[0].equals(id) && !addedTasks.contains(ends[1]) && neighbour == null) {
                    neighbour = ends[1];
                }
            }
            // composeOf searches the running model, so a neighbour that is an added sub-process
            // node finds no edge and leads to the warning.
            GJaxbEdge compose = neighbour != null ? composeOf(running, neighbour) : null;
            if (compose != null) {
                GJaxbEdge copy = GenericModelHelper.cloneEdge(compose);
                // Example: running Compose c1 copied for task T gets the id c1_T and points from T
                // to the neighbour's container in the preview.
                copy.setId(compose.getId() + "_" + id);
                copy.setSource(previewNodes.get(id));
                copy.setTarget(previewNodes.get(compose.getTarget().getId()));
                previewEdges.add(copy);
            } else {
                diff.warnings.add("Linked to no task of the running process: " + label(d.get(id)));
            }
        }

        // Nodes without any status are shown as ACTIVE; existing statuses are kept.
        for (GJaxbNode n : previewNodes.values()) {
            if (n.getStatus().isEmpty()) {
                n.getStatus().add(GJaxbStatusType.ACTIVE);
            }
        }
        diff.preview.getNode().addAll(previewNodes.values());
        diff.preview.getEdge().addAll(previewEdges);
        return diff;
    }

    /**
     * A copy of a deduced task without its solution properties and without its
     * broken sequence flow, composition and Plans edges.
     */
    private static GJaxbNode sanitized(GJaxbNode n) {
        GJaxbNode task = GenericModelHelper.cloneNode(n);
        // Drops the properties describing the deduced solution, plus broken edges with no edge or
        // of type Sequence_Flow, Compose or Plans; others such as Assigned_To and Created_By stay,
        // so actorsOf and createdBy still work on the copy.
        task.getProperty().removeIf(p -> List.of("Done In Solution", "Continues Task", "Done By")
                .contains(p.getName()));
        if (task.isSetBrokenEdges()) {
            task.getBrokenEdges().getBrokenEdge().removeIf(be -> be.getEdge() == null
                    || List.of("Sequence_Flow", "Compose", "Plans")
                    .contains(be.getEdge().getType().getLocalPart()));
        }
        return task;
    }

    /**
     * The node of the added model with that id; otherwise a light copy of the
     * preview node (id, type, status, name) is added to it.
     */
    private static GJaxbNode endInAdded(GJaxbGenericModel added, String id, Map<String, GJaxbNode> previewNodes) {
        // Reusing a node already in the added model keeps each id there once. The id must be a key
        // of previewNodes; otherwise the lookup yields null and reading its type fails.
        GJaxbNode inModel = GenericModelHelper.findNodeById(id, added.getNode());
        if (inModel != null) {
            return inModel;
        }
        GJaxbNode full = previewNodes.get(id);
        GJaxbNode end = new GJaxbNode();
        end.setId(id);
        end.setType(full.getType());
        end.getStatus().addAll(full.getStatus());
        end.getProperty().add(GenericModelHelper.createProperty("name", GenericModelHelper.getName(full)));
        added.getNode().add(end);
        return end;
    }

    /** A running path from a to b that goes through no other paired node, or null. */
    private static List<String> path(String a, String b, Map<String, Set<String>> out, Set<String> pairedRunning) {
        // Breadth-first from a: each reached node records its predecessor, and paired running
        // nodes other than a are reached but not expanded, so b is found only through unpaired
        // intermediates. The hop-shortest path is returned with both ends; a equal to b gives
        // null.
        Map<String, String> previous = new HashMap<>();
        Deque<String> todo = new ArrayDeque<>(List.of(a));
        previous.put(a, null);
        while (!todo.isEmpty()) {
            String n = todo.poll();
            for (String next : out.getOrDefault(n, Set.of())) {
                if (previous.containsKey(next)) {
                    continue;
                }
                previous.put(next, n);
                if (next.equals(b)) {
                    List<String> path = new ArrayList<>();
                    // Walks the predecessor chain back from b to a, whose predecessor is null,
                    // prepending each node.
                    for (String c = b; c != null; c = previous.get(c)) {
                        path.add(0, c);
                    }
                    return path;
                }
                if (!pairedRunning.contains(next)) {
                    todo.add(next);
                }
            }
        }
        return null;
    }

    /**
     * The end of a deduced flow on the running process: its running pair, the
     * node itself if it is added, otherwise null.
     */
    private static String end(String id, Map<String, String> paired, Set<String> addedTasks, Set<String> procedureNodes) {
        // Example: a paired deduced node gives its running id, an added task or sub-process node
        // keeps its deduced id, and an unpaired gateway gives null.
        return paired.containsKey(id) ? paired.get(id)
                : (addedTasks.contains(id) || procedureNodes.contains(id)) ? id : null;
    }

    private static GJaxbNode synthetic(String id, String type, String name) {
        // Synthetic nodes are ACTIVE, in the collab namespace, with a name property only.
        GJaxbNode n = new GJaxbNode();
        n.setId(id);
        n.setType(GenericModelHelper.collab(type));
        n.getStatus().add(GJaxbStatusType.ACTIVE);
        n.getProperty().add(GenericModelHelper.createProperty("name", name));
        return n;
    }

    /** whether a deduced sequence flow goes directly from a to b */
    private static boolean isBefore(GJaxbGenericModel deduced, String a, String b) {
        // Direct flows only, with no chain followed; each call scans every deduced edge.
        for (GJaxbEdge e : deduced.getEdge()) {
            if (SEQUENCE_FLOW.equals(e.getType()) && e.getSource() != null && e.getTarget() != null
                    && a.equals(e.getSource().getId()) && b.equals(e.getTarget().getId())) {
                return true;
            }
        }
        return false;
    }

    private static GJaxbNode bare(GJaxbNode n) {
        // Unlike sanitized, keeps all properties and drops every broken edge.
        GJaxbNode node = GenericModelHelper.cloneNode(n);
        node.setBrokenEdges(null);
        return node;
    }

    private static Map<String, String> parents(GJaxbGenericModel model) {
        // Child id to container id from Compose edges, whose source is the child; a node composed
        // twice keeps its last container.
        Map<String, String> res = new HashMap<>();
        for (GJaxbEdge e : model.getEdge()) {
            if ("Compose".equals(e.getType().getLocalPart()) && e.getSource() != null && e.getTarget() != null) {
                res.put(e.getSource().getId(), e.getTarget().getId());
            }
        }
        return res;
    }

    private static List<String> descendants(String id, Map<String, String> parents) {
        // Depth-first, each child followed by its own descendants; the Compose edges must form no
        // cycle, or the recursion does not end.
        List<String> res = new ArrayList<>();
        for (Map.Entry<String, String> e : parents.entrySet()) {
            if (id.equals(e.getValue())) {
                res.add(e.getKey());
                res.addAll(descendants(e.getKey(), parents));
            }
        }
        return res;
    }

    private static boolean inside(String id, Set<String> containers, Map<String, String> parents) {
        // True when the id itself or an ancestor is in containers, so a container counts as inside
        // itself; the seen set stops at a cycle, and a null id gives false.
        Set<String> seen = new HashSet<>();
        for (String c = id; c != null && seen.add(c); c = parents.get(c)) {
            if (containers.contains(c)) {
                return true;
            }
        }
        return false;
    }

    private static String runningProcessId(GJaxbGenericModel running) {
        // First Process node, or null.
        return running.getNode().stream()
                .filter(n -> "Process".equals(n.getType().getLocalPart()))
                .map(GJaxbNode::getId).findFirst().orElse(null);
    }

    /** The Compose edge that attaches a node to its container. */
    private static GJaxbEdge composeOf(GJaxbGenericModel model, String id) {
        // First match only; null when the node is composed nowhere.
        for (GJaxbEdge e : model.getEdge()) {
            if ("Compose".equals(e.getType().getLocalPart()) && e.getSource() != null
                    && id.equals(e.getSource().getId()) && e.getTarget() != null) {
                return e;
            }
        }
        return null;
    }

    /** Whether the node is a gateway, an event or a sub-process. */
    private static boolean isProcessNode(GJaxbNode n) {
        String type = n.getType().getLocalPart();
        return type.endsWith("Gateway") || type.endsWith("Event") || "SubProcess_Task".equals(type);
    }

    /**
     * Examples: a task whose Created_By target cleans to f, under container Review, gives
     * F:f|Review; an untraced task named Check at top level gives N:Check|; a Start event gives
     * E:Start_Event|Review; any process gives P:; a top-level sub-process named Loop gives
     * C:SubProcess_Task|Loop|. An empty containers map yields keys without container, as in the
     * second pass.
     */
    private static String key(GJaxbNode n, Map<String, String> containers, Map<String, GJaxbNode> nodes) {
        String container = containers.getOrDefault(n.getId(), "");
        String type = n.getType().getLocalPart();
        if (TASK.equals(n.getType())) {
            String fn = createdBy(n);
            return (fn != null ? "F:" + fn : "N:" + GenericModelHelper.getName(n)) + "|" + container;
        }
        if (type.endsWith("Event")) {
            return "E:" + type + "|" + container;
        }
        if ("Process".equals(type)) {
            return "P:";
        }
        return "C:" + type + "|" + GenericModelHelper.getName(n) + "|" + container;
    }

    /** For each composed node, the name of its container ("" at the top level). */
    private static Map<String, String> containers(GJaxbGenericModel model, Map<String, GJaxbNode> nodes) {
        // Values are container names, not ids, so same-named containers in the two models match; a
        // container without a name gives the text null.
        Map<String, String> res = new HashMap<>();
        for (GJaxbEdge e : model.getEdge()) {
            if ("Compose".equals(e.getType().getLocalPart()) && e.getSource() != null && e.getTarget() != null) {
                GJaxbNode container = nodes.get(e.getTarget().getId());
                // a node under the process or under an unknown container is at the top level
                boolean top = container == null || "Process".equals(container.getType().getLocalPart());
                res.put(e.getSource().getId(), top ? "" : String.valueOf(GenericModelHelper.getName(container)));
            }
        }
        return res;
    }

        /**
         * Pairs a model with the id whose Plans edge is sought in it.
         */
        private record Planned(GJaxbGenericModel model, String id) {
    }

    /** The actors assigned to a task. */
    static Set<String> actorsOf(GJaxbNode task) {
        // Cleaned Assigned_To targets from the task's broken edges, in order and without
        // duplicates; a null task or one without broken edges gives an empty set.
        Set<String> actors = new LinkedHashSet<>();
        if (task != null && task.isSetBrokenEdges()) {
            for (GJaxbNode.BrokenEdges.BrokenEdge be : task.getBrokenEdges().getBrokenEdge()) {
                if (be.getEdge() != null && ASSIGNED_TO.equals(be.getEdge().getType()) && be.getTargetId() != null) {
                    actors.add(clean(be.getTargetId()));
                }
            }
        }
        return actors;
    }

    /**
     * For each actor with a task still to do, his last one: a pending task
     * from which none of his other pending tasks can be reached, by sequence
     * flows as well as through sub-processes.
     */
    static Map<String, GJaxbNode> lastTasksOfActors(GJaxbGenericModel model, Set<String> finished) {
        Map<String, GJaxbNode> nodes = byId(model);
        Map<String, String> parent = parents(model);
        // children inverts parents so the walk can enter a sub-process's content; out holds the
        // sequence-flow successors.
        Map<String, List<String>> children = new HashMap<>();
        Map<String, List<String>> out = new HashMap<>();
        parent.forEach((child, container) -> children.computeIfAbsent(container, k -> new ArrayList<>()).add(child));
        for (GJaxbEdge e : model.getEdge()) {
            if (SEQUENCE_FLOW.equals(e.getType()) && e.getSource() != null && e.getTarget() != null) {
                out.computeIfAbsent(e.getSource().getId(), k -> new ArrayList<>()).add(e.getTarget().getId());
            }
        }
        Map<String, List<String>> toDo = new LinkedHashMap<>();
        // Pending tasks per actor: not finished and not a branch head; a task with several actors
        // is listed under each.
        for (GJaxbNode n : model.getNode()) {
            if (TASK.equals(n.getType()) && !finished.contains(n.getId())
                    && !PreventiveTakeover.isBranchHead(n)) {
                for (String actor : actorsOf(n)) {
                    toDo.computeIfAbsent(actor, k -> new ArrayList<>()).add(n.getId());
                }
            }
        }
        Map<String, GJaxbNode> res = new LinkedHashMap<>();
        toDo.forEach((actor, tasks) -> {
            // the most recently created first
            tasks.sort(Comparator.comparing(t -> {
                GJaxbProperty created = GenericModelHelper.findProperty("Created at", nodes.get(t).getProperty());
                return created != null && created.getValue() != null ? created.getValue() : "";
            }).reversed());
            // The first task in this order from which no pending task of the same actor is
            // reachable wins. A walk that loops back to the task itself also counts as followed,
            // and if every task is followed the actor gets no entry.
            for (String t : tasks) {
                Set<String> seen = new HashSet<>();
                Deque<String> next = new ArrayDeque<>(out.getOrDefault(t, List.of()));
                boolean followed = false;
                while (!next.isEmpty() && !followed) {
                    String n = next.poll();
                    if (!seen.add(n)) {
                        continue;
                    }
                    followed = tasks.contains(n);
                    next.addAll(out.getOrDefault(n, List.of()));
                    // The walk goes along sequence flows and into the content of each reached
                    // sub-process.
                    next.addAll(children.getOrDefault(n, List.of()));
                    GJaxbNode node = nodes.get(n);
                    // An End event inside a container continues the walk along that container's
                    // outgoing flows.
                    if (node != null && "End_Event".equals(node.getType().getLocalPart()) && parent.containsKey(n)) {
                        next.addAll(out.getOrDefault(parent.get(n), List.of()));
                    }
                }
                if (!followed) {
                    res.put(actor, nodes.get(t));
                    break;
                }
            }
        });
        return res;
    }

    /**
     * Only the first Created_By broken edge counts and its target is cleaned; null without one.
     */
    static String createdBy(GJaxbNode task) {
        if (task.isSetBrokenEdges()) {
            for (GJaxbNode.BrokenEdges.BrokenEdge be : task.getBrokenEdges().getBrokenEdge()) {
                if (be.getEdge() != null && CREATED_BY.equals(be.getEdge().getType())) {
                    return clean(be.getTargetId());
                }
            }
        }
        return null;
    }

    /**
     * Cuts the id at //spec// and then at _c__, each only when the marker is past the first
     * character. Example: role_c__7//spec//x becomes role_c__7, then role.
     */
    private static String clean(String id) {
        if (id == null) {
            return null;
        }
        String res = id;
        int spec = res.indexOf("//spec//");
        if (spec > 0) {
            res = res.substring(0, spec);
        }
        int collaboration = res.indexOf("_c__");
        return collaboration > 0 ? res.substring(0, collaboration) : res;
    }

    private static Map<String, GJaxbNode> byId(GJaxbGenericModel model) {
        // With duplicate ids the last node wins.
        Map<String, GJaxbNode> res = new HashMap<>();
        model.getNode().forEach(n -> res.put(n.getId(), n));
        return res;
    }

    private static String label(GJaxbNode n) {
        // Example: a task named Check gives Check (Task); without a name only (Task).
        String name = GenericModelHelper.getName(n);
        return (name != null ? name + " " : "") + "(" + n.getType().getLocalPart() + ")";
    }

}
