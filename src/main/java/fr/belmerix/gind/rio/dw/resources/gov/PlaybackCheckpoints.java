/*
 * Records snapshots of one knowledge space's graph at numbered playback steps and can later bring
 * the graph back to any of them. The snapshots live in a static map keyed by collaboration,
 * knowledge space and playback id, so all instances share them, while the public instance methods
 * lock only their own instance. checkpoint reads the nodes and edges through queries on core and
 * stores them. restore pauses the fixpoints, unpublishes what appeared since, republishes what
 * changed through models, then waits and counts the differences that remain. A step-0 checkpoint
 * first rewinds the other playbacks of the same space, and it keeps an existing beginning instead
 * of replacing it.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.event.cep.manager.CepRulesManagerCommand;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishMode;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishOptions;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbUnpublishSyncModel;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.ll.LLManager;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.rio.dw.resources.MoveToResource;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlaybackCheckpoints {
    
    private static final Logger LOG = LoggerFactory.getLogger(PlaybackCheckpoints.class.getName());
    
    /**
     * Upper bound in milliseconds passed to awaitFixpointsIdle in both checkpoint and restore.
     */
    private static final long WAVES_TIMEOUT_MS = 30000;
    /**
     * Pause after the restored state is published and before the graph is read again to count
     * remaining differences.
     */
    private static final long NOTIFICATIONS_GRACE_MS = 1500;
    /**
     * Gap between publishing the nodes that jump back and publishing the nodes that walk back
     * along a trajectory.
     */
    private static final long WALK_BACK_DELAY_MS = 600;
    
    /**
     * One read of the graph: nodes and edges by id in query order, plus their serialized states,
     * which are what the comparisons use; takenAt is the construction time, used to order rewinds
     * and passed to runtime.clean.
     */
    private static class Snapshot {
        final Map<String, GJaxbNode> nodes = new LinkedHashMap<String, GJaxbNode>();
        final Map<String, GJaxbEdge> edges = new LinkedHashMap<String, GJaxbEdge>();
        final Map<String, String> nodeStates = new LinkedHashMap<String, String>();
        final Map<String, String> edgeStates = new LinkedHashMap<String, String>();
        final long takenAt = System.currentTimeMillis();
    }
    
    /**
     * Checkpoints are kept by step in ascending order. Position is set to step + 1 after a
     * checkpoint and to step after a restore. rewindOthers only considers playbacks whose position
     * is above zero.
     */
    private static class Playback {
        final TreeMap<Integer, Snapshot> checkpoints = new TreeMap<Integer, Snapshot>();
        int position = 0;
    }
    
    private static final Map<String, Playback> playbacks = new ConcurrentHashMap<String, Playback>();
    
    private final CoreGov core;
    private final ModelsGov models;
    /**
     * Optional; it is null with the two-argument constructor, and restore then skips deleting
     * process instances and the runtime cleanup.
     */
    private final PlaybackRuntimeCleaner runtime;
    
    public PlaybackCheckpoints(CoreGov core, ModelsGov models) {
        this(core, models, null);
    }
    
    public PlaybackCheckpoints(CoreGov core, ModelsGov models, PlaybackRuntimeCleaner runtime) {
        this.core = core;
        this.models = models;
        this.runtime = runtime;
    }
    
    /**
     * Both names pass through toRegexFriendlyName and are joined with "::". An empty playbackId
     * gives the prefix shared by every playback of the space, which forget and rewindOthers match
     * with startsWith.
     */
    private static String key(String collaborationName, String knowledgeSpaceName, String playbackId) {
        return RegExpHelper.toRegexFriendlyName(collaborationName) + "::"
                + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName) + "::" + playbackId;
    }
    
    
    /**
     * Always returns "known"; the other fields are added only when a playback exists. "steps"
     * lists the checkpoint numbers in ascending order. startPositions maps node ids to the point
     * of the first item view of each step-0 node, skipping nodes where any part of that chain is
     * missing. It is an empty object when there is no step 0.
     */
    public synchronized JSONObject state(String collaborationName, String knowledgeSpaceName, String playbackId) {
        Playback playback = playbacks.get(key(collaborationName, knowledgeSpaceName, playbackId));
        JSONObject result = new JSONObject();
        result.put("known", playback != null);
        if (playback != null) {
            result.put("position", playback.position);
            result.put("steps", playback.checkpoints.keySet());
            JSONObject startPositions = new JSONObject();
            Snapshot start = playback.checkpoints.get(0);
            if (start != null) {
                for (GJaxbNode node : start.nodes.values()) {
                    if (node.getGeolocation() != null
                            && !node.getGeolocation().getItemView().isEmpty()
                            && node.getGeolocation().getItemView().get(0).getPoint() != null
                            && node.getGeolocation().getItemView().get(0).getPoint().getLatitude() != null
                            && node.getGeolocation().getItemView().get(0).getPoint().getLongitude() != null) {
                        JSONObject point = new JSONObject();
                        point.put("latitude", node.getGeolocation().getItemView().get(0).getPoint().getLatitude());
                        point.put("longitude", node.getGeolocation().getItemView().get(0).getPoint().getLongitude());
                        startPositions.put(node.getId(), point);
                    }
                }
            }
            result.put("startPositions", startPositions);
        }
        return result;
    }
    
    public synchronized JSONObject checkpoint(String collaborationName, String knowledgeSpaceName, String playbackId,
            int step) throws Exception {
        String key = key(collaborationName, knowledgeSpaceName, playbackId);
        // The first checkpoint of an id creates its playback.
        Playback playback = playbacks.computeIfAbsent(key, k -> new Playback());

        // Only a step-0 checkpoint rewinds the other playbacks of the same space; for other steps
        // an empty array is reported.
        JSONArray rewound = step == 0
                ? rewindOthers(collaborationName, knowledgeSpaceName, playbackId)
                : new JSONArray();
        // Whether the fixpoints became idle is not checked here; the snapshot is taken either way.
        LLManager.getInstance().awaitFixpointsIdle(collaborationName, knowledgeSpaceName, WAVES_TIMEOUT_MS);

        // A step-0 call on a playback that already has a beginning keeps that beginning instead of
        // taking a new one.
        Snapshot start = step == 0 ? playback.checkpoints.get(0) : null;
        if (start != null) {
            Snapshot current = read(collaborationName, knowledgeSpaceName);
            List<String> differences = differences(start, current);
            JSONObject restored = null;
            // The space is restored only when it has drifted from the beginning. Only the first 20
            // differences are logged.
            if (!differences.isEmpty()) {
                LOG.warn("[PLAYBACK] checkpoint {} before step 0: {} differences with the beginning, brought back: {}",
                        key, differences.size(), differences.subList(0, Math.min(20, differences.size())));
                restored = restore(collaborationName, knowledgeSpaceName, playbackId, 0);
            }
            // Every checkpoint after 0 is dropped. Position becomes 1, the same value a fresh
            // step-0 checkpoint would give.
            playback.checkpoints.tailMap(0, false).clear();
            playback.position = 1;
            JSONObject result = new JSONObject();
            result.put("step", 0);
            result.put("nodes", start.nodes.size());
            result.put("edges", start.edges.size());
            result.put("rewound", rewound);
            result.put("keptBeginning", true);
            if (restored != null)
                result.put("restored", restored);
            return result;
        }

        Snapshot snapshot = read(collaborationName, knowledgeSpaceName);
        // Replaces this step and drops every later one. Example: with checkpoints {0,1,2,3} and
        // step 2, steps 2 and 3 are removed, the new step 2 is stored and position becomes 3.
        playback.checkpoints.tailMap(step, true).clear();
        playback.checkpoints.put(step, snapshot);
        playback.position = step + 1;
        LOG.info("[PLAYBACK] checkpoint {} before step {}: {} nodes, {} edges", key, step, snapshot.nodes.size(),
                snapshot.edges.size());
        JSONObject result = new JSONObject();
        result.put("step", step);
        result.put("nodes", snapshot.nodes.size());
        result.put("edges", snapshot.edges.size());
        result.put("rewound", rewound);
        return result;
    }

    /**
     * Static and not synchronized. It removes every playback whose key starts with the space
     * prefix, whatever its position.
     */
    public static void forget(String collaborationName, String knowledgeSpaceName) {
        String prefix = key(collaborationName, knowledgeSpaceName, "");
        if (playbacks.keySet().removeIf(k -> k.startsWith(prefix)))
            LOG.info("[PLAYBACK] checkpoints of {} forgotten: the use case was loaded again", prefix);
    }

    /**
     * Picks the other playbacks of the same space that have advanced and still hold a step 0, then
     * restores each one to its beginning.
     */
    private JSONArray rewindOthers(String collaborationName, String knowledgeSpaceName, String exceptId)
            throws Exception {
        String prefix = key(collaborationName, knowledgeSpaceName, "");
        List<Map.Entry<String, Playback>> others = new ArrayList<Map.Entry<String, Playback>>();
        for (Map.Entry<String, Playback> entry : playbacks.entrySet()) {
            if (entry.getKey().startsWith(prefix) && !entry.getKey().equals(prefix + exceptId)
                    && entry.getValue().position > 0 && entry.getValue().checkpoints.containsKey(0))
                others.add(entry);
        }
        // most recently started playbacks are rewound first
        others.sort((a, b) -> Long.compare(b.getValue().checkpoints.get(0).takenAt,
                a.getValue().checkpoints.get(0).takenAt));
        JSONArray rewound = new JSONArray();
        for (Map.Entry<String, Playback> other : others) {
            // The playback id is the key with the space prefix removed.
            String otherId = other.getKey().substring(prefix.length());
            // restore drops their later checkpoints and sets their position to 0, so they are not
            // picked again until they take another checkpoint. The call re-enters this instance's
            // lock from checkpoint.
            restore(collaborationName, knowledgeSpaceName, otherId, 0);
            rewound.put(otherId);
        }
        return rewound;
    }
    
    /**
     * Returns "restored" false with no side effects when the playback or the step is unknown.
     * Otherwise it changes the graph and reports counts, remaining differences and, when a runtime
     * is set, the runtime results.
     */
    public synchronized JSONObject restore(String collaborationName, String knowledgeSpaceName, String playbackId,
            int step) throws Exception {
        String key = key(collaborationName, knowledgeSpaceName, playbackId);
        JSONObject result = new JSONObject();
        Playback playback = playbacks.get(key);
        Snapshot checkpoint = playback == null ? null : playback.checkpoints.get(step);
        result.put("restored", checkpoint != null);
        result.put("step", step);
        if (checkpoint == null)
            return result;
        
        MoveToResource.stopSimulationsOf(collaborationName, knowledgeSpaceName);

        // Fixpoints stay paused for the whole restore and are resumed in the finally block, even
        // when a step throws.
        LLManager.getInstance().pauseFixpoints(collaborationName, knowledgeSpaceName);
        try {
            boolean idle = LLManager.getInstance().awaitFixpointsIdle(collaborationName, knowledgeSpaceName, WAVES_TIMEOUT_MS);
            // A timeout is only logged; the restore still goes ahead.
            if (!idle)
                LOG.warn("[PLAYBACK] restore {}: 2L waves still running after {} ms", key, WAVES_TIMEOUT_MS);

            Snapshot current = read(collaborationName, knowledgeSpaceName);
            if (runtime != null) {
                // Process instances found in the current nodes but absent from the checkpoint are
                // deleted. The graph is then read again, because these deletions can change it.
                Set<String> instances = PlaybackRuntimeCleaner.processInstancesOf(current.nodes.values());
                instances.removeAll(PlaybackRuntimeCleaner.processInstancesOf(checkpoint.nodes.values()));
                result.put("deletedProcessInstances", runtime.deleteProcesses(collaborationName, knowledgeSpaceName, instances));
                current = read(collaborationName, knowledgeSpaceName);
            }

            // The later checkpoints in step order, followed by the current state, give the
            // way-back computation the node states seen since this step.
            List<Snapshot> since = new ArrayList<Snapshot>(playback.checkpoints.tailMap(step, false).values());
            since.add(current);
            int[] counts = apply(checkpoint, current, since, collaborationName, knowledgeSpaceName);
            result.put("deletedNodes", counts[0]);
            result.put("deletedEdges", counts[1]);
            result.put("restoredNodes", counts[2]);
            result.put("restoredEdges", counts[3]);

            Thread.sleep(NOTIFICATIONS_GRACE_MS);

            Snapshot after = read(collaborationName, knowledgeSpaceName);
            List<String> remaining = differences(checkpoint, after);
            // The list in the result is capped at 20 entries, like the log; the count is the full
            // number.
            result.put("remainingDifferences", remaining.size());
            if (!remaining.isEmpty()) {
                LOG.warn("[PLAYBACK] restore {}: {} differences remain: {}", key, remaining.size(),
                        remaining.subList(0, Math.min(20, remaining.size())));
                result.put("remaining", remaining.subList(0, Math.min(20, remaining.size())));
            }
            if (runtime != null)
                result.put("runtime", runtime.clean(collaborationName, knowledgeSpaceName, checkpoint.takenAt));

            // After a restore to the beginning, the rules are restarted on every CEP manager
            // instance. A failure on one instance is logged and the rest still run, and the total
            // counts only the successes.
            if (step == 0) {
                int rules = 0;
                for (CepRulesManagerCommand cep : CepRulesManagerCommand.instances()) {
                    try {
                        rules += cep.restartRules(collaborationName, knowledgeSpaceName);
                    } catch (Exception e) {
                        LOG.warn("[PLAYBACK] restore {}: CEP rules not started again: {}", key, e.getMessage());
                    }
                }
                result.put("restartedCepRules", rules);
            }

            LOG.info("[PLAYBACK] restore {} to step {}: {}", key, step, result);
            // The checkpoint of this step is kept, so it can be restored again; later steps are
            // dropped only when no earlier step has thrown.
            playback.checkpoints.tailMap(step, false).clear();
            playback.position = step;
        } finally {
            LLManager.getInstance().resumeFixpoints(collaborationName, knowledgeSpaceName);
        }
        return result;
    }
    
    // brings the knowledge space back to the checkpoint; returns deleted nodes, deleted edges, restored nodes, restored edges
    private int[] apply(Snapshot checkpoint, Snapshot current, List<Snapshot> since, String collaborationName,
            String knowledgeSpaceName) throws Exception {
        // Edges absent from the checkpoint are unpublished before the nodes absent from it.
        GJaxbGenericModel edgesToDelete = new GJaxbGenericModel();
        for (GJaxbEdge edge : current.edges.values())
            if (!checkpoint.edges.containsKey(edge.getId()))
                edgesToDelete.getEdge().add(edge);
        int deletedEdges = edgesToDelete.getEdge().size();
        unpublish(edgesToDelete, collaborationName, knowledgeSpaceName);

        GJaxbGenericModel nodesToDelete = new GJaxbGenericModel();
        for (GJaxbNode node : current.nodes.values())
            if (!checkpoint.nodes.containsKey(node.getId()))
                nodesToDelete.getNode().add(node);
        unpublish(nodesToDelete, collaborationName, knowledgeSpaceName);

        GJaxbGenericModel toPublish = new GJaxbGenericModel();
        GJaxbGenericModel walkersToPublish = new GJaxbGenericModel();
        Map<String, GJaxbNode> published = new LinkedHashMap<String, GJaxbNode>();
        // nodes that walk back along a trajectory instead of jumping to their former state
        Map<String, GJaxbNode> walkers = new LinkedHashMap<String, GJaxbNode>();
        int restoredNodes = 0;
        for (Map.Entry<String, GJaxbNode> entry : checkpoint.nodes.entrySet()) {
            // A node is skipped when its serialized state is unchanged. A node missing from the
            // current read has a null state there, so it is always restored.
            if (checkpoint.nodeStates.get(entry.getKey()).equals(current.nodeStates.get(entry.getKey())))
                continue;
            List<GJaxbNode> statesSince = new ArrayList<GJaxbNode>();
            for (Snapshot state : since)
                if (state.nodes.containsKey(entry.getKey()))
                    statesSince.add(state.nodes.get(entry.getKey()));
            // PlaybackWayBack.of receives the checkpoint node and its states in the later
            // snapshots. A non-null result is written to "presumed trajectory", and the node then
            // goes into the later walker batch instead of the main one.
            String wayBack = PlaybackWayBack.of(entry.getValue(), statesSince, collaborationName, knowledgeSpaceName);
            GJaxbNode restored = copyOf(entry.getValue());
            // The copy goes into the publish request, so the stored checkpoint node is not altered
            // by these property changes.
            blankPropertiesSetSince(restored, current.nodes.get(entry.getKey()));
            keepOperatorSettings(restored, current.nodes.get(entry.getKey()));
            if (wayBack != null) {
                GenericModelHelper.findProperty("presumed trajectory", restored.getProperty(), true).setValue(wayBack);
                walkers.put(entry.getKey(), restored);
            } else
                published.put(entry.getKey(), restored);
            restoredNodes++;
        }

        int restoredEdges = 0;
        for (Map.Entry<String, GJaxbEdge> entry : checkpoint.edges.entrySet()) {
            GJaxbEdge edge = entry.getValue();
            // Unchanged edges are skipped. Changed ones have their ends resolved from the
            // checkpoint nodes by id, and an edge with an end outside the checkpoint is logged and
            // left out.
            if (checkpoint.edgeStates.get(entry.getKey()).equals(current.edgeStates.get(entry.getKey())))
                continue;
            GJaxbNode source = checkpoint.nodes.get(idOf(edge.getSource()));
            GJaxbNode target = checkpoint.nodes.get(idOf(edge.getTarget()));
            if (source == null || target == null) {
                LOG.warn("[PLAYBACK] edge {} not restored: one of its ends is outside the knowledge space",
                        edge.getId());
                continue;
            }
            edge.setSource(source);
            edge.setTarget(target);
            // An edge goes with the walkers if either end walks, so it is published with them. Its
            // ends are added to that batch even when unchanged, and the edge is pointed at those
            // prepared copies.
            if (!walkers.containsKey(source.getId()) && !walkers.containsKey(target.getId())) {
                putPrepared(published, source, current);
                putPrepared(published, target, current);
                edge.setSource(published.get(source.getId()));
                edge.setTarget(published.get(target.getId()));
                toPublish.getEdge().add(edge);
            } else {
                putPrepared(walkers, source, current);
                putPrepared(walkers, target, current);
                edge.setSource(walkers.get(source.getId()));
                edge.setTarget(walkers.get(target.getId()));
                walkersToPublish.getEdge().add(edge);
            }
            restoredEdges++;
        }

        // Nodes that jump back, together with their edges, are published first. The walkers follow
        // after WALK_BACK_DELAY_MS, and only when there are any.
        toPublish.getNode().addAll(published.values());
        publish(toPublish, collaborationName, knowledgeSpaceName);
        walkersToPublish.getNode().addAll(walkers.values());
        if (!walkersToPublish.getNode().isEmpty()) {
            Thread.sleep(WALK_BACK_DELAY_MS);
            publish(walkersToPublish, collaborationName, knowledgeSpaceName);
        }
        // Order of the array: deleted nodes, deleted edges, restored nodes, restored edges.
        return new int[] { nodesToDelete.getNode().size(), deletedEdges, restoredNodes, restoredEdges };
    }
    
    private void publish(GJaxbGenericModel model, String collaborationName,
            String knowledgeSpaceName) throws Exception {
        // An empty model sends no request.
        if (model.getNode().isEmpty() && model.getEdge().isEmpty())
            return;
        GJaxbPublishSyncModel request = new GJaxbPublishSyncModel();
        request.setGenericModel(model);
        request.setSelectedKnowledgeSpace(space(collaborationName, knowledgeSpaceName));
        request.setPublishOptions(options());
        models.publishSyncModel(request);
    }

    private void unpublish(GJaxbGenericModel model, String collaborationName,
            String knowledgeSpaceName) throws Exception {
        // Same rule as publish: nothing to remove means no call to models.
        if (model.getNode().isEmpty() && model.getEdge().isEmpty())
            return;
        GJaxbUnpublishSyncModel request = new GJaxbUnpublishSyncModel();
        request.setGenericModel(model);
        request.setSelectedKnowledgeSpace(space(collaborationName, knowledgeSpaceName));
        request.setPublishOptions(options());
        models.unpublishSyncModel(request);
    }

    /**
     * Adds a copy of the checkpoint node, prepared like the other restored nodes, unless the id
     * is already present.
     */
    private static void putPrepared(Map<String, GJaxbNode> nodes, GJaxbNode node, Snapshot current)
            throws Exception {
        // The first entry for an id wins, so a node already prepared with a trajectory is not
        // replaced by a plain copy.
        if (nodes.containsKey(node.getId()))
            return;
        GJaxbNode restored = copyOf(node);
        blankPropertiesSetSince(restored, current.nodes.get(node.getId()));
        keepOperatorSettings(restored, current.nodes.get(node.getId()));
        nodes.put(node.getId(), restored);
    }

    /**
     * Properties that a restore clears when the current node has a value for them and the
     * checkpoint node has none.
     */
    private static final List<String> PROPERTIES_SET_BY_A_PLAYBACK = List.of(
            "3D altitude");

    /**
     * Example: the current node has "3D altitude" = "120" and the checkpoint copy has no such
     * property; the copy gets the property with an empty value, so publishing it overwrites "120".
     * A blank current value leaves the copy untouched.
     */
    private static void blankPropertiesSetSince(GJaxbNode restored, GJaxbNode current) {
        if (current == null)
            return;
        for (String name : PROPERTIES_SET_BY_A_PLAYBACK) {
            GJaxbProperty now = GenericModelHelper.findProperty(name, current.getProperty());
            if (now == null || now.getValue() == null || now.getValue().isBlank())
                continue;
            if (GenericModelHelper.findProperty(name, restored.getProperty()) == null)
                GenericModelHelper.findProperty(name, restored.getProperty(), true).setValue("");
        }
    }

    /**
     * Properties whose current value is carried into the restored node and which the node state
     * comparison ignores.
     */
    private static final List<String> OPERATOR_SETTINGS = List.of(
            "supervision configuration");

    /**
     * The current value is copied even when it is null. When the current node lacks the property,
     * the checkpoint's value stays.
     */
    private static void keepOperatorSettings(GJaxbNode restored, GJaxbNode current) {
        if (current == null)
            return;
        for (String name : OPERATOR_SETTINGS) {
            GJaxbProperty now = GenericModelHelper.findProperty(name, current.getProperty());
            if (now != null)
                GenericModelHelper.findProperty(name, restored.getProperty(), true).setValue(now.getValue());
        }
    }

    /**
     * Deep copy through a JSON round trip of a one-node model, so later changes to the copy leave
     * the checkpoint unchanged.
     */
    private static GJaxbNode copyOf(GJaxbNode node) throws Exception {
        GJaxbGenericModel model = new GJaxbGenericModel();
        model.getNode().add(node);
        return ((GJaxbGenericModel) JSONJAXBContext.getInstance().unmarshall(
                JSONJAXBContext.getInstance().marshallAnyElement(model), GJaxbGenericModel.class)).getNode().get(0);
    }
    
    private static String idOf(GJaxbNode node) {
        return node == null ? null : node.getId();
    }
    
    private static GJaxbSelectedKnowledgeSpace space(String collaborationName, String knowledgeSpaceName) {
        GJaxbSelectedKnowledgeSpace space = new GJaxbSelectedKnowledgeSpace();
        space.setCollaborationName(collaborationName);
        space.setKnowledgeName(knowledgeSpaceName);
        return space;
    }
    
    private static GJaxbPublishOptions options() {
        GJaxbPublishOptions options = new GJaxbPublishOptions();
        options.setPublishMode(GJaxbPublishMode.COMPLETE_TRANSACTION);
        options.setNotification(new GJaxbNotification());
        options.getNotification().setActivateNotification(true);
        options.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
        options.getPreAndPostTreatment().setActivatePreAndPostTreatment(false);
        return options;
    }
    
    
    private Snapshot read(String collaborationName, String knowledgeSpaceName) throws Exception {
        // The collaboration and the knowledge space together form the backquoted label that every
        // node of the space carries in the queries.
        String label = "`" + RegExpHelper.toRegexFriendlyName(collaborationName) + "`:`"
                + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName) + "`";
        Snapshot snapshot = new Snapshot();
        for (GJaxbGenericModel model : query("match (n:" + label + ") return distinct n",
                collaborationName, knowledgeSpaceName)) {
            for (GJaxbNode node : model.getNode()) {
                snapshot.nodes.put(node.getId(), node);
                snapshot.nodeStates.put(node.getId(), stateOf(node));
            }
        }
        // Only edges with both ends labelled for this space are read. An id repeated across result
        // models keeps the last one.
        for (GJaxbGenericModel model : query("match (n:" + label + ")-[r]->(m:" + label + ") return distinct r, n, m",
                collaborationName, knowledgeSpaceName)) {
            for (GJaxbEdge edge : model.getEdge()) {
                snapshot.edges.put(edge.getId(), edge);
                snapshot.edgeStates.put(edge.getId(), stateOf(edge));
            }
        }
        return snapshot;
    }
    
    private List<GJaxbGenericModel> query(String query, String collaborationName,
            String knowledgeSpaceName) throws Exception {
        List<GJaxbGenericModel> models = CoreGovClient.multipleQuery(core, query, collaborationName, knowledgeSpaceName);
        // A null answer is treated as no results, so an empty space gives an empty snapshot.
        return models == null ? new ArrayList<GJaxbGenericModel>() : models;
    }
    
    /**
     * Serializes the node without "presumed trajectory" and the operator settings, so two nodes
     * that differ only in those compare equal. The original property list is put back in the
     * finally block, in its original order.
     */
    private static String stateOf(GJaxbNode node) throws Exception {
        List<GJaxbProperty> properties = new ArrayList<GJaxbProperty>(node.getProperty());
        try {
            node.getProperty().removeIf(p -> "presumed trajectory".equals(p.getName())
                    || OPERATOR_SETTINGS.contains(p.getName()));
            GJaxbGenericModel model = new GJaxbGenericModel();
            model.getNode().add(node);
            return JSONJAXBContext.getInstance().marshallAnyElement(model);
        } finally {
            node.getProperty().clear();
            node.getProperty().addAll(properties);
        }
    }
    
    /**
     * Properties are sorted by name, so their order does not matter, and a repeated name keeps its
     * last value. The result takes the form type|mode|sourceId->targetId|{name=value, ...}.
     */
    private static String stateOf(GJaxbEdge edge) {
        Map<String, String> properties = new TreeMap<String, String>();
        for (GJaxbProperty property : edge.getProperty())
            properties.put(String.valueOf(property.getName()), String.valueOf(property.getValue()));
        return edge.getType() + "|" + edge.getMode() + "|" + idOf(edge.getSource()) + "->" + idOf(edge.getTarget())
                + "|" + properties;
    }
    
    /**
     * Drops from the current node the properties whose names the checkpoint node lacks, then
     * compares. Properties added since the checkpoint therefore do not count as a change. Any
     * exception counts as not the same, and the current list is restored afterwards.
     */
    private static boolean sameButNewProperties(GJaxbNode checkpoint, GJaxbNode current) {
        List<GJaxbProperty> properties = new ArrayList<GJaxbProperty>(current.getProperty());
        try {
            current.getProperty().removeIf(p -> checkpoint.getProperty().stream()
                    .noneMatch(c -> String.valueOf(c.getName()).equals(String.valueOf(p.getName()))));
            return stateOf(checkpoint).equals(stateOf(current));
        } catch (Exception e) {
            return false;
        } finally {
            current.getProperty().clear();
            current.getProperty().addAll(properties);
        }
    }
    
    /**
     * Entries come in a fixed order: extra nodes, missing or changed nodes, extra edges, then
     * missing or changed edges. An empty list means the current graph matches the checkpoint.
     */
    private static List<String> differences(Snapshot checkpoint, Snapshot current) {
        List<String> differences = new ArrayList<String>();
        for (String id : current.nodes.keySet())
            if (!checkpoint.nodes.containsKey(id))
                differences.add("node not deleted: " + id);
        for (Map.Entry<String, String> entry : checkpoint.nodeStates.entrySet()) {
            if (!current.nodeStates.containsKey(entry.getKey()))
                differences.add("node missing: " + entry.getKey());
            else if (!entry.getValue().equals(current.nodeStates.get(entry.getKey()))
                    && !sameButNewProperties(checkpoint.nodes.get(entry.getKey()), current.nodes.get(entry.getKey())))
                differences.add("node different: " + entry.getKey());
        }
        for (String id : current.edges.keySet())
            if (!checkpoint.edges.containsKey(id))
                differences.add("edge not deleted: " + id);
        // Edges get no allowance for new properties: any change to the type, mode, ends or
        // properties is reported.
        for (Map.Entry<String, String> entry : checkpoint.edgeStates.entrySet()) {
            if (!current.edgeStates.containsKey(entry.getKey()))
                differences.add("edge missing: " + entry.getKey());
            else if (!entry.getValue().equals(current.edgeStates.get(entry.getKey())))
                differences.add("edge different: " + entry.getKey());
        }
        return differences;
    }
}
