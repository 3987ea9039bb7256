/*
 * Re-plans the open wait-until human tasks of a knowledge space from forecast conditions, and
 * writes any new duration on the task, on the node stored in the graph and on its plans edge. It
 * then shifts the simulated duration of the linked campaign solution in MongoDB. refreshLater
 * queues refresh on one daemon thread, so queued refreshes run one after another. refresh plans
 * every wait through plan, groups the results by process instance, and only then calls
 * shiftExpectedDuration and write for each instance. The wait's first planned start and duration
 * are stored once on the wait as a baseline for later shifts. The human-task client and the Mongo
 * collection are created lazily behind synchronized getters and kept for the object's lifetime.
 */
package fr.belmerix.gind.rio.dw.resources.forecast;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import fr.belmerix.gind.commons.utils.date.UseCaseClock;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.humantask.GJaxbGetTodoList;
import fr.belmerix.gind.humantask.GJaxbGetTodoListResponse;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.humantask.GJaxbUpdateTask;
import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.humantask.client.HumanTaskClient;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.storage.mongodb.StorageImpl;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Re-plans the open wait-until tasks when the forecasts change: each wait's duration is
 * recomputed from its start and its current condition and, if it changed, written on the task,
 * its node and its plans edge; the expected duration of the instance's campaign solution is
 * shifted by how much the end of its waits moved.
 */
public final class LiveWaits {
    private static final Logger LOG = LoggerFactory.getLogger(LiveWaits.class.getName());

    /**
     * The duration property of a wait: a JSON object holding a theoricValue and, possibly, a
     * simulatedValue.
     */
    public static final String FIELD_DURATION = "Function:duration";
    /**
     * The lower and upper bounds, in seconds, of a wait's duration, written as "min,max".
     */
    public static final String WAIT_DURATION_BOUNDS = "Wait Duration Bounds";

    /** The single background thread that re-plans the waits. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "live-waits");
        // A daemon thread does not keep the JVM alive, so queued re-plannings do not delay
        // shutdown.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * When null or blank, refresh returns at once and nothing is planned or written.
     */
    private final String humantaskAddress;
    private final CoreGov core;
    private final ProjectedConditions conditions;
    /**
     * Created on first use by humanTasks() and reused afterwards.
     */
    private Humantask humanTasks = null;

    /**
     * A null Mongo context is kept as null, which makes shiftExpectedDuration return without
     * touching any campaign solution.
     */
    public LiveWaits(CoreGov core, ProjectedConditions conditions, String humantaskAddress, Map<String, ?> mongoContext) {
        this.core = core;
        this.mongoContext = mongoContext == null ? null : new HashMap<>(mongoContext);
        this.conditions = conditions;
        this.humantaskAddress = humantaskAddress;
    }

    /** A new reading of the forecasts: the waits must be planned again, in the background. */
    public void refreshLater(String collaborationName, String knowledgeSpaceName) {
        // The returned future is dropped, so every failure only shows up in the warning logged
        // here.
        executor.submit(() -> {
            try {
                refresh(collaborationName, knowledgeSpaceName);
            } catch (Exception e) {
                LOG.warn("[LIVE-WAITS] the waits of {} were not planned again: {}", knowledgeSpaceName, e.getMessage());
            }
        });
    }

    /** The open wait-until tasks of the knowledge space, with their remaining duration recomputed. */
    public void refresh(String collaborationName, String knowledgeSpaceName) throws Exception {
        if (humantaskAddress == null || humantaskAddress.isBlank()) {
            return;
        }
        // The request carries no filter, so every task the service returns is looked at, and the
        // loop below filters them.
        GJaxbGetTodoListResponse todo = humanTasks().getTodoList(new GJaxbGetTodoList());
        List<GJaxbTask> tasks = todo == null || todo.getTodoList() == null ? List.of() : todo.getTodoList().getTask();
        // Truncating to the minute turns, for example, 10:42:37 into 10:42:00. Refreshes within
        // the same minute therefore derive the same start from now and the same duration, so they
        // do not count as a change.
        LocalDateTime now = UseCaseClock.localDateTime(collaborationName, knowledgeSpaceName).truncatedTo(ChronoUnit.MINUTES);

        /*
         * Plan every wait first, grouped by process instance, and write them afterwards:
         * the shift of an instance is only known once all its waits are planned.
         */
        Map<String, List<Planned>> byProcess = new LinkedHashMap<>();
        for (GJaxbTask task : tasks) {
            GJaxbNode node = task.getNode();
            // Tasks without a node or a process instance are skipped. So are tasks that are not
            // waits, are achieved as DONE or ERROR, or are cancelled or ignored.
            if (node == null || task.getProcessInstanceId() == null || !"Wait Until".equals(value(node, "operation"))
                    || "DONE".equals(value(node, "Achieved")) || "ERROR".equals(value(node, "Achieved"))
                    || isOutOfPlay(node)) {
                continue;
            }
            // The graph copy of the node is needed to store the new duration. When it cannot be
            // read, node() returns null and the task is skipped.
            GJaxbNode inSpace = node(node.getId(), collaborationName, knowledgeSpaceName);
            if (inSpace == null) {
                continue;
            }
            // A failure while planning one wait is logged and does not stop the others.
            try {
                Planned planned = plan(task, node, inSpace, now, collaborationName, knowledgeSpaceName);
                if (planned != null) {
                    byProcess.computeIfAbsent(task.getProcessInstanceId(), id -> new ArrayList<>()).add(planned);
                }
            } catch (Exception e) {
                LOG.warn("[LIVE-WAITS] '{}' not planned again: {}", GenericModelHelper.getName(node), e.getMessage());
            }
        }
        for (Map.Entry<String, List<Planned>> byProcessEntry : byProcess.entrySet()) {
            // An instance with no changed wait is neither shifted nor written.
            List<Planned> changed = byProcessEntry.getValue().stream().filter(Planned::changed).toList();
            if (changed.isEmpty()) {
                continue;
            }
            /*
             * The instance ends with its latest wait: its expected duration moves by how much
             * the latest end moved, bound by bound.
             */
            List<Planned> all = byProcessEntry.getValue();
            // The shift compares the latest ends over all planned waits of the instance, changed
            // or not, in seconds. Example: old minimum ends of 1000 and 2000 and new ones of 1000
            // and 2600 give lower = 2600 - 2000 = 600.
            double lower = all.stream().mapToDouble(Planned::newEndMin).max().orElse(0) - all.stream().mapToDouble(Planned::oldEndMin).max().orElse(0);
            double upper = all.stream().mapToDouble(Planned::newEndMax).max().orElse(0) - all.stream().mapToDouble(Planned::oldEndMax).max().orElse(0);
            // The shift is applied before the waits are written. Its own failures are logged
            // inside and do not stop the writes.
            shiftExpectedDuration(byProcessEntry.getKey(), lower, upper, collaborationName, knowledgeSpaceName);
            for (Planned planned : changed) {
                try {
                    write(planned, collaborationName, knowledgeSpaceName);
                } catch (Exception e) {
                    LOG.warn("[LIVE-WAITS] '{}' not written: {}", GenericModelHelper.getName(planned.node()), e.getMessage());
                }
            }
        }
    }

    /**
     * What the planning produced for one wait, not yet written anywhere, with its previous and
     * new end bounds in epoch seconds.
     */
    private record Planned(GJaxbTask task, GJaxbNode node, GJaxbNode inSpace, GJaxbEdge plans, JSONObject duration,
                           LocalDateTime start, LocalDateTime plannedEnd, String after, boolean changed,
                           double oldEndMin, double oldEndMax, double newEndMin, double newEndMax) {
    }

    /** Projects one wait, or null when there is nothing to write about it. */
    private Planned plan(GJaxbTask task, GJaxbNode node, GJaxbNode inSpace, LocalDateTime now, String collaborationName,
                         String knowledgeSpaceName) throws Exception {
        // Without a plans edge, the planned start can only come from the wait's own property.
        GJaxbEdge plans = task.getPlansEdge() != null ? task.getPlansEdge().getEdge() : null;
        // The "start" property, when set, is the actual start of the wait and takes precedence
        // over any planned start.
        String started = value(node, "start");
        /*
         * The start the wait was planned at: recorded on the wait, or else taken from its
         * plans edge.
         */
        String plannedStart = value(node, "Wait Deduced Start");
        // Falls back to the expected start date of the plans edge only when no deduced start was
        // recorded.
        if (plannedStart == null || plannedStart.isBlank()) {
            plannedStart = plans != null ? value(plans, "expected start date") : null;
            if (plannedStart != null && !plannedStart.isBlank()) {
                // Record the planned start on the wait, once.
                GenericModelHelper.findProperty(WAIT_DEDUCED_START, node.getProperty(), true).setValue(plannedStart);
                // Both copies are only changed in memory here. They reach storage through write,
                // so only when the wait counts as changed.
                GenericModelHelper.findProperty(WAIT_DEDUCED_START, inSpace.getProperty(), true).setValue(plannedStart);
            }
        }
        // Start precedence is the actual start, then the planned start but never before now, then
        // now. Example: planned 09:00 at 10:15 gives 10:15.
        LocalDateTime start = started != null && !started.isBlank() ? date(started)
                : plannedStart != null && !plannedStart.isBlank() ? max(date(plannedStart), now) : now;

        // Only this wait is asked for, and its node id is given both as id and as waitTaskId.
        JSONObject answer = conditions.firstTrue(collaborationName, knowledgeSpaceName,
                new JSONArray().put(new JSONObject().put("id", node.getId()).put("waitTaskId", node.getId())));
        JSONArray answers = answer.optJSONArray("conditions");
        // Only the first condition returned is used, and the horizon is optional in the answer.
        JSONObject condition = answers != null && !answers.isEmpty() ? answers.getJSONObject(0) : null;
        String horizonText = answer.optString("horizon", null);

        /*
         * The wait is only planned again when its condition is known up to a horizon.
         */
        if (condition != null && horizonText != null && !horizonText.isBlank()) {
            LocalDateTime horizon = date(horizonText);
            // The bounds come from the graph copy, which refresh has already checked is not null.
            double[] bounds = bounds(inSpace != null ? inSpace : node);
            // Searching from the later of start and now keeps a condition that was true in the
            // past from ending the wait before now.
            LocalDateTime end = trueFrom(condition, max(start, now));
            JSONObject duration = new JSONObject();
            LocalDateTime plannedEnd;
            String why;
            if (end != null) {
                // The end is never before start, so the duration is not negative, and it is raised
                // to the lower bound. Example: start 10:00, true at 10:30 gives 1800; with a lower
                // bound of 3600 it becomes 3600.
                long seconds = Math.max((long) bounds[0], Duration.between(start, end).getSeconds());
                duration.put("precise", seconds);
                plannedEnd = start.plusSeconds(seconds);
                why = "its condition becomes true at " + end + " in the forecasts";
            } else if (horizon.isAfter(start)) {
                /*
                 * The condition is not true before the horizon: the wait lasts at least until
                 * then, within its bounds.
                 */
                long least = Math.max((long) bounds[0], Duration.between(start, horizon).getSeconds());
                // Example: start 10:00 and horizon 12:00 give least 7200. An upper bound of 10800
                // makes most 10800 and the planned end 13:00, while an upper bound of 3600 leaves
                // most at 7200.
                long most = Math.max(least, (long) bounds[1]);
                duration.put("ranges", new JSONArray().put(new JSONObject().put("min", least).put("max", most)));
                // For a range, the plans edge gets the latest possible end.
                plannedEnd = start.plusSeconds(most);
                why = "its condition is not true before the horizon " + horizon;
            } else {
                // The horizon is not after the start of the wait: nothing can be said yet.
                return null;
            }
            String before = value(node, FIELD_DURATION);
            String after = withTheoric(before, duration);
            // The comparison is on text, so a stored value formatted differently from
            // JSONObject.toString also counts as changed.
            boolean changed = !after.equals(before);
            /*
             * The duration deduced when the wait was first planned is recorded once, so that
             * later shifts are measured against it.
             */
            String deduced = value(node, WAIT_DEDUCED_DURATION);
            if (deduced == null || deduced.isBlank()) {
                // The first deduced duration is the wait's existing theoric value when there is
                // one, otherwise the duration just computed.
                JSONObject theoric = before != null && before.trim().startsWith("{") ? new JSONObject(before).optJSONObject("theoricValue") : null;
                deduced = theoric != null ? theoric.toString() : duration.toString();
                GenericModelHelper.findProperty(WAIT_DEDUCED_DURATION, node.getProperty(), true).setValue(deduced);
                GenericModelHelper.findProperty(WAIT_DEDUCED_DURATION, inSpace.getProperty(), true).setValue(deduced);
            }
            // was is null when the deduced JSON has neither precise nor ranges; the old ends then
            // use the new duration. is is never null, because duration always holds precise or one
            // range.
            double[] was = range(new JSONObject(deduced));
            double[] is = range(duration);
            /*
             * The previous end comes from the planned start and the deduced duration, the new
             * one from the current start and duration.
             */
            LocalDateTime deducedStart = plannedStart != null && !plannedStart.isBlank() ? date(plannedStart) : start;
            // Both instants use the same UTC offset, and only differences of these values are used
            // later, so the offset cancels out.
            double from = deducedStart.toEpochSecond(ZoneOffset.UTC);
            double startEpoch = start.toEpochSecond(ZoneOffset.UTC);
            // Example: planned start 09:00 with a deduced 3600 gives an old end of 10:00. A start
            // of 09:30 with a precise 3600 gives a new end of 10:30, a move of 1800.
            double oldEndMin = from + (was == null ? is[0] : was[0]);
            double oldEndMax = from + (was == null ? is[1] : was[1]);
            double newEndMin = startEpoch + is[0];
            double newEndMax = startEpoch + is[1];
            if (changed) {
                // Logged only on a change, so refreshes that find nothing new stay quiet.
                LOG.info("[LIVE-WAITS] '{}' from {}: {}, it lasts {}", GenericModelHelper.getName(node), start, why, duration);
            }
            return new Planned(task, node, inSpace, plans, duration, start, plannedEnd, after, changed, oldEndMin, oldEndMax, newEndMin, newEndMax);
        }
        // No condition or no horizon means the wait cannot be projected and is left as it is.
        return null;
    }

    /**
     * Writes in a fixed order: the task's own node and edge copies in memory, then the task, then
     * the graph node, then the graph edge. A failure stops the steps after it, and refresh logs
     * it.
     */
    private void write(Planned planned, String collaborationName, String knowledgeSpaceName) throws Exception {
        GJaxbTask task = planned.task;
        GJaxbNode node = planned.node;
        GJaxbNode inSpace = planned.inSpace;
        GJaxbEdge plans = planned.plans;
        LocalDateTime plannedEnd = planned.plannedEnd;

        // The task's own node and plans edge, then the task itself.
        GenericModelHelper.findProperty(FIELD_DURATION, node.getProperty(), true).setValue(planned.after);
        // The task's copy of the plans edge gets the same dates as the graph edge gets later.
        if (plans != null) {
            GenericModelHelper.findProperty("expected start date", plans.getProperty(), true).setValue(asDate(planned.start));
            GenericModelHelper.findProperty("expected end date", plans.getProperty(), true).setValue(asDate(plannedEnd));
        }

        // The task sent here carries the node and edge copies changed just above.
        GJaxbUpdateTask update = new GJaxbUpdateTask();
        update.setCollaborationName(collaborationName);
        update.setKnowledgeSpaceName(knowledgeSpaceName);
        update.setTask(task);
        update.setDeployedTaskId(task.getDeployedTaskId());
        humanTasks().updateTask(update);

        // The node as stored in the knowledge space.
        GenericModelHelper.findProperty(FIELD_DURATION, inSpace.getProperty(), true)
                .setValue(withTheoric(value(inSpace, FIELD_DURATION), planned.duration));
        // The graph node's duration was rebuilt above from its own stored JSON rather than the
        // task's, so its other keys are kept. The node is not created if it is missing,
        // notifications are sent and pre- and post-treatments are off.
        GJaxbUpdateNode updateNode = new GJaxbUpdateNode();
        updateNode.setNode(inSpace);
        updateNode.setSelectedKnowledgeSpace(selected(collaborationName, knowledgeSpaceName));
        updateNode.setCreateIfNotExist(false);
        updateNode.setNotification(new GJaxbNotification());
        updateNode.getNotification().setActivateNotification(true);
        updateNode.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
        updateNode.getPreAndPostTreatment().setActivatePreAndPostTreatment(false);
        core.updateNode(updateNode);

        // The plans edge as stored in the knowledge space.
        if (plans != null) {
            // The edge is read again from the graph rather than written from the task's copy.
            updatePlans(plans.getId(), planned.start, plannedEnd, collaborationName, knowledgeSpaceName);
        }
    }

    /** Writes the new planned dates on the plans edge, as the graph has it. */
    private void updatePlans(String edgeId, LocalDateTime plannedStart, LocalDateTime plannedEnd,
                             String collaborationName, String knowledgeSpaceName) {
        // Failures here are only logged at debug level, so a missing or unwritable edge never
        // fails write.
        try {
            GJaxbGetEdge get = new GJaxbGetEdge();
            get.setId(Neo4JId.cleanId(edgeId));
            get.setSelectedKnowledgeSpace(selected(collaborationName, knowledgeSpaceName));
            GJaxbGetEdgeResponse read = core.getEdge(get);
            // An edge the graph no longer has is left alone.
            if (read == null || read.getEdge() == null) {
                return;
            }
            GJaxbEdge edge = read.getEdge();
            GenericModelHelper.findProperty("expected start date", edge.getProperty(), true).setValue(asDate(plannedStart));
            GenericModelHelper.findProperty("expected end date", edge.getProperty(), true).setValue(asDate(plannedEnd));
            GJaxbUpdateEdge update = new GJaxbUpdateEdge();
            update.setEdge(edge);
            // The endpoints come from the read response and are null when it does not include
            // them.
            update.setSourceNodeId(read.getSourceNode() != null && read.getSourceNode().getNode() != null ? read.getSourceNode().getNode().getId() : null);
            update.setTargetNodeId(read.getTargetNode() != null && read.getTargetNode().getNode() != null ? read.getTargetNode().getNode().getId() : null);
            update.setSelectedKnowledgeSpace(selected(collaborationName, knowledgeSpaceName));
            // The edge is not created if missing, and pre- and post-treatments are off; no
            // notification is set, unlike for the node.
            update.setCreateIfNotExist(false);
            update.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
            update.getPreAndPostTreatment().setActivatePreAndPostTreatment(false);
            core.updateEdge(update);
        } catch (Exception e) {
            LOG.debug("[LIVE-WAITS] Plans edge {} not updated: {}", edgeId, e.getMessage());
        }
    }

    /**
     * Property on the wait holding the start it was first planned at, written once and then reused
     * as the baseline start.
     */
    public static final String WAIT_DEDUCED_START = "Wait Deduced Start";
    /**
     * Property on the wait holding its first deduced duration as JSON, written once and then
     * reused as the baseline duration.
     */
    public static final String WAIT_DEDUCED_DURATION = "Wait Deduced Duration";

    /**
     * Shifts the expected duration of the instance's campaign solution by the given amounts,
     * measured from the duration recorded the first time it was shifted.
     */
    private void shiftExpectedDuration(String processInstanceId, double lower, double upper, String collaborationName,
                                       String knowledgeSpaceName) {
        // Every failure, including a campaign solution id that is not a valid ObjectId, is logged
        // and swallowed.
        try {
            if (mongoContext == null) {
                return;
            }
            String campaignSolutionId = campaignSolutionOf(processInstanceId, collaborationName, knowledgeSpaceName);
            if (campaignSolutionId == null) {
                return;
            }
            MongoCollection<Document> solutions = campaignSolutions();
            Bson byId = Filters.eq("_id", new ObjectId(campaignSolutionId));
            Document doc = solutions.find(byId).first();
            // Only the simulated value of the duration indicator is shifted.
            Document solution = doc != null ? (Document) doc.get("campaignSolution", Document.class) : null;
            List<Document> indicators = solution != null ? solution.getList("indicator", Document.class) : null;
            // Only the first indicator named like FIELD_DURATION that has a simulated value is
            // shifted; the method returns after it.
            for (int i = 0; indicators != null && i < indicators.size(); i++) {
                Document indicator = indicators.get(i);
                Document value = (Document) indicator.get("indicatorValue", Document.class);
                Document simulated = value != null ? (Document) value.get("simulatedValue", Document.class) : null;
                if (!FIELD_DURATION.equals(indicator.getString("name")) || simulated == null) {
                    continue;
                }
                // The deduced duration is recorded once, from the first simulated value seen.
                Document deduced = (Document) doc.get("deducedDuration", Document.class);
                if (deduced == null) {
                    deduced = simulated;
                    solutions.updateOne(byId, Updates.set("deducedDuration", deduced));
                }
                double[] expected = range(new JSONObject(deduced.toJson()));
                if (expected == null) {
                    // An unreadable baseline stops the whole shift.
                    return;
                }
                // Example: a baseline precise 7200 with lower 600 and upper 900 gives min 7800 and
                // max 8100, stored as a range. Equal bounds are stored as precise. min never goes
                // below 0 and max never below min.
                double min = Math.max(0, expected[0] + lower);
                double max = Math.max(min, expected[1] + upper);
                Document shifted = min == max
                        ? new Document("precise", min)
                        : new Document("ranges", List.of(new Document("min", min).append("max", max)));
                solutions.updateOne(byId,
                        Updates.set("campaignSolution.indicator." + i + ".indicatorValue.simulatedValue", shifted));
                LOG.info("[LIVE-WAITS] expected duration of the solution {}: deduced {}, now {}", campaignSolutionId,
                        deduced.toJson(), shifted.toJson());
                return;
            }
        } catch (Exception e) {
            LOG.warn("[LIVE-WAITS] the expected duration of the solution was not shifted: {}", e.getMessage());
        }
    }

    /**
     * Reduces a precise value or a list of ranges to [min, max], or null when there is neither.
     * Example: ranges of 60-120 and 30-90 give [30, 120]. A range lacking one end uses the other,
     * and one lacking both counts as 0.
     */
    private static double[] range(JSONObject value) {
        if (value == null) {
            return null;
        }
        if (value.has("precise") && !value.isNull("precise")) {
            return new double[]{value.getDouble("precise"), value.getDouble("precise")};
        }
        JSONArray ranges = value.optJSONArray("ranges");
        if (ranges == null || ranges.isEmpty()) {
            return null;
        }
        double min = Double.MAX_VALUE;
        double max = 0;
        for (int i = 0; i < ranges.length(); i++) {
            JSONObject range = ranges.getJSONObject(i);
            min = Math.min(min, range.optDouble("min", range.optDouble("max", 0)));
            max = Math.max(max, range.optDouble("max", range.optDouble("min", 0)));
        }
        return new double[]{min, Math.max(min, max)};
    }

    /** The campaign solution of the instance, read on its solution node. */
    private String campaignSolutionOf(String processInstanceId, String collaborationName, String knowledgeSpaceName) throws Exception {
        // The Cypher "contains" is a substring test on the solution's processInstances property.
        // Single quotes are removed from the id before it is joined into the query text.
        List<GJaxbGenericModel> models = CoreGovClient.multipleQuery(core, "match (s:`{http://fr.belmerix.gind/collaborative-model}Solution`) where s.property_processInstances contains '"
                + processInstanceId.replace("'", "") + "' return s", collaborationName, knowledgeSpaceName);
        // Returns the first non-blank campaignSolutionId among the matching solution nodes, in the
        // order the query returns them.
        for (GJaxbGenericModel model : models == null ? List.<GJaxbGenericModel>of() : models) {
            for (GJaxbNode solution : model.getNode()) {
                String id = value(solution, "campaignSolutionId");
                if (id != null && !id.isBlank()) {
                    return id;
                }
            }
        }
        return null;
    }

    private MongoCollection<Document> campaignSolutions = null;
    private final Map<String, Object> mongoContext;

    /**
     * Synchronized so that concurrent callers create one client. The database name comes from the
     * context key mongodb-database-name.
     */
    private synchronized MongoCollection<Document> campaignSolutions() {
        if (campaignSolutions == null) {
            MongoClient client = StorageImpl.createMongoClient(mongoContext);
            campaignSolutions = client.getDatabase((String) mongoContext.get("mongodb-database-name"))
                    .getCollection("solutionsCampaigns");
        }
        return campaignSolutions;
    }

    /** When the condition becomes true at or after the date, within the forecasts. */
    private static LocalDateTime trueFrom(JSONObject condition, LocalDateTime from) {
        // The values form a timeline of {date, value} entries, each holding until the next entry's
        // date, with the last one open-ended. Example: false 08:00, true 09:00, false 10:00 give
        // 09:30 from 09:30 and null from 10:30.
        JSONArray values = condition.optJSONArray("values");
        if (values == null || values.isEmpty()) {
            // Without a timeline, a single "at" date is used, with the text "null" treated as
            // absent, and it is clipped to no earlier than from.
            String at = condition.optString("at", null);
            return at != null && !at.isBlank() && !"null".equals(at) ? max(date(at), from) : null;
        }
        for (int i = 0; i < values.length(); i++) {
            JSONObject v = values.getJSONObject(i);
            LocalDateTime until = i + 1 < values.length() ? date(values.getJSONObject(i + 1).getString("date")) : null;
            if (v.optBoolean("value") && (until == null || until.isAfter(from))) {
                return max(date(v.getString("date")), from);
            }
        }
        return null;
    }

    /**
     * Returns [min, max] in seconds. A parsable "min,max" property wins and only its first two
     * parts are read. Otherwise a precise theoric value p gives [0, p], ranges give [0, max of the
     * first range], and anything else gives [0, 0].
     */
    private static double[] bounds(GJaxbNode node) {
        String kept = value(node, "Wait Duration Bounds");
        if (kept != null && kept.contains(",")) {
            String[] parts = kept.split(",");
            try {
                return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
            } catch (NumberFormatException ignored) {
            }
        }
        String json = value(node, FIELD_DURATION);
        JSONObject theoric = json != null && json.trim().startsWith("{") ? new JSONObject(json).optJSONObject("theoricValue") : null;
        if (theoric != null && theoric.has("precise")) {
            return new double[]{0, theoric.optDouble("precise", 0)};
        }
        JSONArray ranges = theoric != null ? theoric.optJSONArray("ranges") : null;
        if (ranges != null && !ranges.isEmpty()) {
            return new double[]{0, ranges.getJSONObject(0).optDouble("max", 0)};
        }
        return new double[]{0, 0};
    }

    /** The same JSON with its theoric value, and its simulated value if set, replaced by the duration. */
    private static String withTheoric(String json, JSONObject duration) {
        // Text that is null or not a JSON object is replaced by an empty object, so other keys
        // survive only when the old value was an object.
        JSONObject value = json != null && json.trim().startsWith("{") ? new JSONObject(json) : new JSONObject();
        // Each put gets its own copy of the duration, made through its text.
        value.put("theoricValue", new JSONObject(duration.toString()));
        // The simulated value is replaced only when one is already set; it is never added.
        if (value.has("simulatedValue") && !value.isNull("simulatedValue")) {
            value.put("simulatedValue", new JSONObject(duration.toString()));
        }
        return value.toString();
    }

    /**
     * Any failure, like a missing response, yields null, and refresh then skips the task.
     */
    private GJaxbNode node(String id, String collaborationName, String knowledgeSpaceName) {
        try {
            GJaxbGetNode request = new GJaxbGetNode();
            request.setId(Neo4JId.cleanId(id));
            request.setSelectedKnowledgeSpace(selected(collaborationName, knowledgeSpaceName));
            GJaxbGetNodeResponse response = core.getNode(request);
            return response == null ? null : response.getNode();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Synchronized so that refreshes called directly and from the worker thread share one client.
     */
    private synchronized Humantask humanTasks() throws Exception {
        if (humanTasks == null) {
            humanTasks = HumanTaskClient.createClient(humantaskAddress);
        }
        return humanTasks;
    }

    private static GJaxbSelectedKnowledgeSpace selected(String collaborationName, String knowledgeSpaceName) {
        GJaxbSelectedKnowledgeSpace selected = new GJaxbSelectedKnowledgeSpace();
        selected.setCollaborationName(collaborationName);
        selected.setKnowledgeName(knowledgeSpaceName);
        return selected;
    }

    /**
     * Only the exact text "true" counts, so any other value keeps the wait in play.
     */
    private static boolean isOutOfPlay(GJaxbNode node) {
        return "true".equals(value(node, "Cancelled")) || "true".equals(value(node, "Ignored"));
    }

    /**
     * Null when the node has no such property.
     */
    private static String value(GJaxbNode node, String name) {
        GJaxbProperty p = GenericModelHelper.findProperty(name, node.getProperty());
        return p != null ? p.getValue() : null;
    }

    /**
     * Null when the edge has no such property.
     */
    private static String value(GJaxbEdge edge, String name) {
        GJaxbProperty p = GenericModelHelper.findProperty(name, edge.getProperty());
        return p != null ? p.getValue() : null;
    }

    /**
     * Keeps at most the first 19 characters, that is date and time to the second, so fractions of
     * a second and any offset or zone are dropped.
     */
    private static LocalDateTime date(String text) {
        return LocalDateTime.parse(text.substring(0, Math.min(19, text.length())));
    }

    private static String asDate(LocalDateTime date) {
        // Nanoseconds are dropped so the text always ends at whole seconds.
        return date.withNano(0).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
    }

    private static LocalDateTime max(LocalDateTime a, LocalDateTime b) {
        // On equal times the second argument is returned.
        return a.isAfter(b) ? a : b;
    }
}
