/* Stand-in for the engine's objective/task graph: for each running process instance, its tasks and the objectives each one serves
   (read from the "satisfies" and "concerned_by" properties of the task's created_by edge), and the tasks skipped so far. */
package fr.belmerix.gind.workflow.engine.prio.boundary;

import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

public final class ObjectiveTaskGraph {

    /** Told when tasks of an instance are skipped: (process instance id, collaboration, knowledge space). */
    public interface Listener {
        void onTasksSkipped(String processInstanceId, String collaborationName, String knowledgeSpaceName);
    }

    public static final class GraphTask {
        public final String id;
        public final String name;
        /** objective id -> true when the task satisfies it, false when the task is only concerned by it */
        public final Map<String, Boolean> objectives;

        GraphTask(String id, String name, Map<String, Boolean> objectives) {
            this.id = id;
            this.name = name;
            this.objectives = objectives;
        }
    }

    private record Instance(String collaborationName, String knowledgeSpaceName, List<GraphTask> tasks, Set<String> skipped) {
    }

    private static final QName CREATED_BY = GenericModelHelper.collab("Created_By");

    private static final Pattern OBJECTIVE_ID = Pattern.compile("\"name\"\\s*:\\s*\"id\"\\s*,\\s*\"value\"\\s*:\\s*\"([^\"]+)\"");

    private static final Map<String, Instance> INSTANCES = new ConcurrentHashMap<String, Instance>();

    private static volatile Listener listener;

    private ObjectiveTaskGraph() {
    }

    public static void setListener(Listener l) {
        listener = l;
    }

    /** Called by the engine when an instance starts: the tasks that serve at least one objective form its graph. */
    public static void register(String processInstanceId, String collaborationName, String knowledgeSpaceName, Collection<GJaxbNode> tasks) {
        List<GraphTask> graph = new ArrayList<GraphTask>();
        for (GJaxbNode task : tasks) {
            Map<String, Boolean> objectives = objectivesOf(task);
            if (!objectives.isEmpty()) {
                graph.add(new GraphTask(task.getId(), GenericModelHelper.getName(task), objectives));
            }
        }
        INSTANCES.put(processInstanceId, new Instance(collaborationName, knowledgeSpaceName, graph, ConcurrentHashMap.newKeySet()));
    }

    /** Called by the engine when an instance is deleted. */
    public static void forget(String processInstanceId) {
        INSTANCES.remove(processInstanceId);
    }

    /** Called by the engine when a task of the instance is skipped; the listener is told. */
    public static void skip(String processInstanceId, String taskId) {
        Instance i = INSTANCES.get(processInstanceId);
        if (i != null && i.skipped().add(taskId) && listener != null) {
            listener.onTasksSkipped(processInstanceId, i.collaborationName(), i.knowledgeSpaceName());
        }
    }

    public static Collection<GraphTask> tasksOf(String processInstanceId) {
        Instance i = processInstanceId == null ? null : INSTANCES.get(processInstanceId);
        return i == null ? Collections.emptyList() : Collections.unmodifiableList(i.tasks());
    }

    public static boolean isSkipped(String processInstanceId, String taskId, String taskName) {
        Instance i = processInstanceId == null ? null : INSTANCES.get(processInstanceId);
        return i != null && (i.skipped().contains(taskId) || (taskName != null && i.skipped().contains(taskName)));
    }

    /** The objectives of the task, in the order given: those it satisfies (true), then those it is only concerned by (false). */
    public static Map<String, Boolean> objectivesOf(GJaxbNode task) {
        Map<String, Boolean> res = new LinkedHashMap<String, Boolean>();
        if (task == null || !task.isSetBrokenEdges()) {
            return res;
        }
        GJaxbNode.BrokenEdges.BrokenEdge createdBy = GenericModelHelper.findFirstBrokenEdgeOfType(CREATED_BY, task.getBrokenEdges().getBrokenEdge());
        if (createdBy == null || createdBy.getEdge() == null) {
            return res;
        }
        for (String property : List.of("satisfies", "concerned_by")) {
            GJaxbProperty value = GenericModelHelper.findProperty(property, createdBy.getEdge().getProperty());
            if (value != null && value.getValue() != null) {
                for (String id : ids(value.getValue())) {
                    res.putIfAbsent(id, "satisfies".equals(property));
                }
            }
        }
        return res;
    }

    /** The ids of a JSON list of {"name":"id","value":"..."} pairs, or of a plain list. */
    private static List<String> ids(String value) {
        List<String> ids = new ArrayList<String>();
        Matcher m = OBJECTIVE_ID.matcher(value);
        while (m.find()) {
            ids.add(m.group(1));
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
}
