package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hot modification of a knowledge space: erase the removed elements, then publish the added tasks and
 * edges of the incoming model, joined back to the existing graph. A new task gets its Compose and Plans
 * edges from its container in the model or from its neighbour in the graph. When the touched elements
 * belong to a solution, its expected twins are updated as well.
 */
final class HotModificationPublisher {
  private static final Logger LOG = LoggerFactory.getLogger(HotModificationPublisher.class.getName());

  private static final QName TASK = GenericModelHelper.collab("Task");
  private static final QName SEQUENCE_FLOW = GenericModelHelper.collab("Sequence_Flow");
  private static final QName PLANS = GenericModelHelper.collab("Plans");
  private static final QName COMPOSE = new QName("http://fr.belmerix.gind/uml-model", "Compose");
  private static final QName EVENT_FLOW = GenericModelHelper.collab("Event_Flow");
  private final ModelsResource models;
  private final CoreResource core;
  private final String collaborationName;
  private final String knowledgeSpaceName;

  HotModificationPublisher(ModelsResource models, CoreResource core, String collaborationName,
      String knowledgeSpaceName) {
    this.models = models;
    this.core = core;
    this.collaborationName = collaborationName;
    this.knowledgeSpaceName = knowledgeSpaceName;
  }

  /**
   * Set by publish; null before any call and when no touched element has an expected twin.
   */
  private String solutionId = null;

  String getSolutionId() {
    return solutionId;
  }

  /**
   * Apply the modification: the removals first, then the additions of the model.
   */
  void publish(GJaxbGenericModel added, List<String> removedIds) throws Exception {
    // the solution whose expected twins the touched elements have, if any
    this.solutionId = solutionOf(added, removedIds);
    if (removedIds != null) {
      for (String id : removedIds) {
        remove(id);
        // the expected twin of an erased element goes too
        if (solutionId != null) {
          removeTwin(twin(id));
        }
      }
    }
    if (added == null) {
      return;
    }
    // 1. The tasks and events of the model that are not in the knowledge space yet.
    List<String> addedTaskIds = new ArrayList<>();
    for (GJaxbNode n : added.getNode()) {
      String type = n.getType().getLocalPart();
      boolean kind = TASK.equals(n.getType()) || "SubProcess_Task".equals(type)
          || "Start_Event".equals(type) || "End_Event".equals(type);
      // With a solution, newness is judged on the expected twin, so a task already live but
      // missing from the expected world still counts as added.
      boolean isNew = solutionId != null ? find(twin(n.getId())) == null : find(n.getId()) == null;
      if (kind && isNew) {
        addedTaskIds.add(n.getId());
      }
    }
    // 2. The Compose edges of the model, by their source.
    Map<String, GJaxbEdge> composeOf = new HashMap<>();
    for (GJaxbEdge e : added.getEdge()) {
      if (COMPOSE.equals(e.getType()) && e.getSource() != null && e.getTarget() != null) {
        // One entry per source: if the model holds several Compose edges from the same task, the
        // last one read wins.
        composeOf.put(e.getSource().getId(), e);
      }
    }
    // 3. The published sub-model: the added tasks as they are modelled, their broken edges, and the
    //    Compose and Plans edges recovered from their container or their neighbour.
    GJaxbGenericModel model = new GJaxbGenericModel();
    for (GJaxbNode n : added.getNode()) {
      if (!addedTaskIds.contains(n.getId())) {
        continue;
      }
      GJaxbNode task = GenericModelHelper.cloneNode(n);
      // Whatever status the modelled task carried, it is published as ACTIVE only.
      task.getStatus().clear();
      task.getStatus().add(GJaxbStatusType.ACTIVE);
      List<GJaxbNode.BrokenEdges.BrokenEdge> brokenEdges = task.isSetBrokenEdges()
          ? new ArrayList<>(task.getBrokenEdges().getBrokenEdge()) : List.of();
      // The broken edges are turned into real edges below and are not published on the node
      // itself.
      task.setBrokenEdges(null);
      model.getNode().add(task);
      // its own broken edges, joined to the existing graph (Sequence_Flow, Plans and Compose excepted)
      for (GJaxbNode.BrokenEdges.BrokenEdge be : brokenEdges) {
        if (be.getEdge() == null || SEQUENCE_FLOW.equals(be.getEdge().getType())
            || PLANS.equals(be.getEdge().getType()) || COMPOSE.equals(be.getEdge().getType())) {
          continue;
        }
        // The task is the source unless it is the edge's target; for an edge {sourceId: t1,
        // targetId: x} seen from t1, out is true.
        boolean out = !n.getId().equals(be.getTargetId());
        // Ids are cleaned first, so an end such as "x_c__k" is looked up as "x".
        GJaxbNode other = endOf(model, clean(out ? be.getTargetId() : be.getSourceId()));
        // never an edge from the task to itself
        if (other == null || other.getId().equals(task.getId())) {
          continue;
        }
        GJaxbEdge edge = GenericModelHelper.cloneEdge(be.getEdge());
        // The modelled edge id is kept when present, so a later removal by that id can reach it.
        edge.setId(be.getEdge().getId() != null ? be.getEdge().getId() : "edge_" + UUID.randomUUID());
        edge.setSource(out ? task : other);
        edge.setTarget(out ? other : task);
        model.getEdge().add(edge);
      }
      if (composeOf.containsKey(n.getId())) {
        // a task composed in the model is planned by its container; an added container is resolved below
        if (TASK.equals(n.getType())) {
          String containerId = composeOf.get(n.getId()).getTarget().getId();
          // A container added with this same model is not in the graph yet; the source stays null
          // and the container id rides in user data until the fix-up pass after this loop.
          GJaxbNode planner = addedTaskIds.contains(containerId) ? null : endOf(model, containerId);
          GJaxbEdge plans = edge(PLANS, "plans_process_" + task.getId());
          plans.setTarget(task);
          plans.setSource(planner);
          plans.setUserData("container", containerId);
          model.getEdge().add(plans);
        }
        // Any node with a Compose edge in the model skips the neighbour lookup, even if it is not
        // a Task and got no Plans edge here.
        continue;
      }
      // The neighbour is the first flow end outside the added tasks, in edge order; with none, the
      // task gets no recovered Compose or Plans edge.
      String neighbourId = neighbourOf(added, n.getId(), addedTaskIds);
      if (neighbourId != null) {
        // the new task runs inside the composition of its neighbour
        GJaxbNode container = single("match (t { modelNodeId: '" + neo(neighbourId) + "'})-[:`"
            + COMPOSE + "`]->(c) return c");
        if (container != null) {
          // The graph node is swapped for the one in the model, or added to it with a cleaned id,
          // so both edge ends point into the published model.
          container = endOf(model, clean(container.getId()));
          GJaxbEdge compose = edge(COMPOSE, "edge_compose_" + UUID.randomUUID());
          compose.setSource(task);
          compose.setTarget(container);
          model.getEdge().add(compose);
        }
        // and it is handled by the planner of its neighbour
        GJaxbNode planner = single("match (p)-[:`" + PLANS + "`]->(t { modelNodeId: '" + neo(neighbourId)
            + "'}) return p");
        if (planner != null) {
          planner = endOf(model, clean(planner.getId()));
          GJaxbEdge plans = edge(PLANS, "plans_process_" + task.getId());
          plans.setSource(planner);
          plans.setTarget(task);
          model.getEdge().add(plans);
        }
      }
    }
    // Plans edges whose container was added with the model
    for (GJaxbEdge plans : model.getEdge()) {
      // This must run before the removeIf below, which would otherwise drop every Plans edge still
      // waiting on an added container.
      if (plans.getSource() == null && plans.getUserData("container") != null) {
        plans.setSource(GenericModelHelper.findNodeById((String) plans.getUserData("container"), model.getNode()));
      }
    }
    // Edges left with an unknown end are dropped rather than published half-attached.
    model.getEdge().removeIf(e -> e.getSource() == null || e.getTarget() == null);
    // 4. The Sequence_Flow, Compose and Event_Flow edges of the model whose ends are known.
    for (GJaxbEdge flow : added.getEdge()) {
      boolean kept = SEQUENCE_FLOW.equals(flow.getType()) || COMPOSE.equals(flow.getType())
          || EVENT_FLOW.equals(flow.getType());
      if (!kept || flow.getSource() == null || flow.getTarget() == null) {
        continue;
      }
      GJaxbEdge edge = GenericModelHelper.cloneEdge(flow);
      // endOf may pull live nodes into the model, so step 4 can add existing neighbours as edge
      // ends.
      edge.setSource(endOf(model, flow.getSource().getId()));
      edge.setTarget(endOf(model, flow.getTarget().getId()));
      if (edge.getSource() != null && edge.getTarget() != null) {
        model.getEdge().add(edge);
      }
    }
    // 5. Publish in the knowledge space.
    if (!model.getNode().isEmpty() || !model.getEdge().isEmpty()) {
      models.publish(collaborationName, knowledgeSpaceName, model, null, null);
      LOG.info("[HOT-MODIFY] published in the knowledge space: tasks={} edges={}", addedTaskIds,
          model.getEdge().stream().map(e -> e.getType().getLocalPart()).toList());
      // the same additions, in the expected twins of the solution
      if (solutionId != null) {
        publishTwins(model, addedTaskIds);
      }
    }
  }

  /**
   * The model just applied, rewritten on the solution's twins, carrying the EXPECTED_FREEZE status.
   */
  private void publishTwins(GJaxbGenericModel model, List<String> addedTaskIds) throws Exception {
    GJaxbGenericModel twins = new GJaxbGenericModel();
    for (String id : addedTaskIds) {
      GJaxbNode twin = GenericModelHelper.cloneNode(GenericModelHelper.findNodeById(id, model.getNode()));
      // Twin ids take the form "expected_freeze##<solution>##<id>", e.g. solution S1 and task t3
      // give "expected_freeze##S1##t3".
      twin.setId(twin(id));
      twin.getStatus().clear();
      twin.getStatus().add(GJaxbStatusType.EXPECTED_FREEZE);
      twins.getNode().add(twin);
    }
    for (GJaxbEdge edge : model.getEdge()) {
      GJaxbNode source = twinEnd(twins, edge.getSource().getId());
      GJaxbNode target = twinEnd(twins, edge.getTarget().getId());
      // An edge whose end has no twin, in the model or in the graph, is left out of the expected
      // world and only logged.
      if (source == null || target == null) {
        LOG.warn("[HOT-MODIFY] no expected twin for an end of {} ({} -> {})", edge.getId(),
            edge.getSource().getId(), edge.getTarget().getId());
        continue;
      }
      GJaxbEdge twin = GenericModelHelper.cloneEdge(edge);
      twin.setId(twin(edge.getId()));
      twin.setSource(source);
      twin.setTarget(target);
      twins.getEdge().add(twin);
    }
    // Unlike the live publication, the solution id is passed here.
    models.publish(collaborationName, knowledgeSpaceName, twins, List.of(solutionId), null);
    LOG.info("[HOT-MODIFY] expected world of {}: {} task(s), {} edge(s) added", solutionId,
        addedTaskIds.size(), twins.getEdge().size());
  }

  /** An end of an added edge in the expected world: an element added by the model, or an existing twin. */
  private GJaxbNode twinEnd(GJaxbGenericModel twins, String id) throws Exception {
    GJaxbNode inModel = GenericModelHelper.findNodeById(twin(id), twins.getNode());
    if (inModel != null) {
      return inModel;
    }
    GJaxbNode found = find(twin(id));
    if (found != null) {
      // The fetched twin is renamed to its cleaned id and cached in the twin model, so the next
      // edge on the same end finds it there.
      found.setId(clean(found.getId()));
      twins.getNode().add(found);
    }
    return found;
  }

  private String twin(String id) {
    return "expected_freeze##" + solutionId + "##" + id;
  }

  /**
   * The solution of the modification: the one of the first EXPECTED_FREEZE twin found for a touched id,
   * null if there is none.
   */
  private String solutionOf(GJaxbGenericModel added, List<String> removedIds) throws Exception {
    List<String> ids = new ArrayList<>();
    if (added != null) {
      added.getNode().forEach(n -> ids.add(n.getId()));
    }
    if (removedIds != null) {
      ids.addAll(removedIds);
    }
    for (String id : ids) {
      // The match is on the id suffix, so a twin of any solution can be found; the first touched
      // id with a twin decides.
      GJaxbNode twin = single("match (n:EXPECTED_FREEZE) where n.modelNodeId ends with '##" + neo(id)
          + "' return n");
      if (twin != null && twin.getId() != null && twin.getId().startsWith("expected_freeze##")) {
        // "expected_freeze##S1##t3" splits into [expected_freeze, S1, t3], giving S1; an id with
        // fewer than three parts is passed over.
        String[] parts = twin.getId().split("##");
        if (parts.length >= 3) {
          return parts[1];
        }
      }
    }
    return null;
  }

  /** The end of an added edge: the node of the model if there, the live one otherwise. */
  private GJaxbNode endOf(GJaxbGenericModel model, String id) throws Exception {
    GJaxbNode inModel = GenericModelHelper.findNodeById(id, model.getNode());
    if (inModel != null) {
      return inModel;
    }
    GJaxbNode found = find(id);
    if (found != null) {
      // The cleaned id is what later findNodeById calls on the model look for, so this rename
      // keeps the cache hit.
      found.setId(clean(found.getId()));
      model.getNode().add(found);
    }
    return found;
  }

  private String neighbourOf(GJaxbGenericModel added, String taskId, List<String> addedTaskIds) {
    for (GJaxbEdge flow : added.getEdge()) {
      if (flow.getSource() == null || flow.getTarget() == null) {
        continue;
      }
      if (taskId.equals(flow.getTarget().getId()) && !addedTaskIds.contains(flow.getSource().getId())) {
        return flow.getSource().getId();
      }
      if (taskId.equals(flow.getSource().getId()) && !addedTaskIds.contains(flow.getTarget().getId())) {
        return flow.getTarget().getId();
      }
    }
    return null;
  }

  private void remove(String id) {
    try {
      // An id that matches no node is taken for an edge id.
      if (find(id) != null) {
        GJaxbRemoveNode request = new GJaxbRemoveNode();
        request.setId(id);
        request.setSelectedKnowledgeSpace(ks());
        core.getCoreClient().removeNode(request);
      } else {
        GJaxbRemoveEdge request = new GJaxbRemoveEdge();
        request.setId(id);
        request.setSelectedKnowledgeSpace(ks());
        core.getCoreClient().removeEdge(request);
      }
    } catch (Exception e) {
      // A failed removal is logged and the rest of the modification still goes on.
      LOG.warn("[HOT-MODIFY] {} not removed from the knowledge space: {}", id, e.getMessage());
    }
  }

  /** Erase an expected twin and its edges, by their EXPECTED_FREEZE id. */
  private void removeTwin(String id) {
    try {
      String neo = neo(id);
      // Edges carrying the twin id are deleted first; the detach delete then also drops any edge
      // still attached to the twin node.
      write("match ()-[r { modelEdgeId: '" + neo + "' }]-() delete r;");
      write("match (n { modelNodeId: '" + neo + "' }) detach delete n;");
    } catch (Exception e) {
      // Failures here are swallowed as well, so one missing twin does not stop the other removals.
      LOG.warn("[HOT-MODIFY] expected twin {} not removed: {}", id, e.getMessage());
    }
  }

  private GJaxbEdge edge(QName type, String id) {
    GJaxbEdge edge = null;
    try {
      // When the plugin manager throws or yields nothing, a bare edge of the given type is built
      // instead.
      edge = EffectiveMetaModelPluginManager.getInstance().createEdgeConcept(type);
    } catch (Exception e) {
      // falls back to a plain edge below
    }
    if (edge == null) {
      edge = new GJaxbEdge();
      edge.setType(type);
    }
    edge.setId(id);
    return edge;
  }

  private GJaxbNode find(String id) throws Exception {
    // Ids are scoped by collaboration and knowledge space before matching modelNodeId.
    return single("match (n { modelNodeId: '" + neo(id) + "'}) return n");
  }

  /** Runs a Cypher write query in the knowledge space. */
  private void write(String cypher) throws Exception {
    GJaxbQuery query = new GJaxbQuery();
    query.setQuery(cypher);
    query.setSelectedKnowledgeSpace(ks());
    core.getCoreClient().query(query);
  }

  private GJaxbNode single(String cypher) throws Exception {
    GJaxbQuery query = new GJaxbQuery();
    query.setQuery(cypher);
    query.setSelectedKnowledgeSpace(ks());
    GJaxbQueryResponse found = core.getCoreClient().query(query);
    List<GJaxbNode> nodes = found.getSingle() != null && found.getSingle().getGenericModel() != null
        ? found.getSingle().getGenericModel().getNode() : List.of();
    // Only the first node of the answer is returned; null when the response has no single model or
    // no node.
    return nodes.isEmpty() ? null : nodes.get(0);
  }

  private String neo(String id) throws Exception {
    return Neo4JId.createIdUsingCollaboration(id, collaborationName, knowledgeSpaceName)
        .replace("\\", "\\\\").replace("'", "\\'");
  }

  private GJaxbSelectedKnowledgeSpace ks() {
    GJaxbSelectedKnowledgeSpace ks = new GJaxbSelectedKnowledgeSpace();
    ks.setCollaborationName(collaborationName);
    ks.setKnowledgeName(knowledgeSpaceName);
    return ks;
  }

  /** The id without its suffix from the first {@code _c__} on. */
  private static String clean(String id) {
    int i = id != null ? id.indexOf("_c__") : -1;
    // Only a suffix after the first character is cut: "t1_c__x" gives "t1", while an id starting
    // with "_c__" is kept whole, and null stays null.
    return i > 0 ? id.substring(0, i) : id;
  }

}
