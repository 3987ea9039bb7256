/* Stand-in for the human task service: the tasks the in-process workflow engine creates, in memory by deployed task id; each task
   added or updated is sent to the notifier clients subscribed to the service's address. */
package fr.belmerix.gind.humantask.client;

import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.humantask.GJaxbFindTasksByProcessInstanceId;
import fr.belmerix.gind.humantask.GJaxbFindTasksByProcessInstanceIdResponse;
import fr.belmerix.gind.humantask.GJaxbGetTodoList;
import fr.belmerix.gind.humantask.GJaxbGetTodoListResponse;
import fr.belmerix.gind.humantask.GJaxbRemoveTask;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.humantask.GJaxbUpdateTask;
import fr.belmerix.gind.humantask.GJaxbUpdateTaskResponse;
import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.marshaller.XMLJAXBContext;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.xml.namespace.QName;

public class HumanTaskClient implements Humantask {

    private static final HumanTaskClient INSTANCE = new HumanTaskClient();

    // deployed task id -> task, in creation order
    private final Map<String, GJaxbTask> tasks = Collections.synchronizedMap(new LinkedHashMap<String, GJaxbTask>());

    private final List<Consumer<GJaxbTask>> listeners = new CopyOnWriteArrayList<Consumer<GJaxbTask>>();

    /** The topic of the task events. */
    public static final QName TASK_EVENTS = new QName("http://fr.belmerix.gind/humantask", "taskEvent");

    // the address the service is asked at (the one its subscribers give)
    private volatile String address;

    /** The workflow engine listens to the task updates: they make its instances progress. */
    public void addListener(Consumer<GJaxbTask> listener) {
        listeners.add(listener);
    }

    public static HumanTaskClient createClient(String address) {
        if (address != null) {
            INSTANCE.address = address;
        }
        return INSTANCE;
    }

    private void notifySubscribers(GJaxbTask task) {
        if (address != null) {
            try {
                WSNHelper.getInstance().notifySubscribers(address, TASK_EVENTS, XMLJAXBContext.getInstance().marshallAnyElement(task));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public GJaxbGetTodoListResponse getTodoList(GJaxbGetTodoList request) throws Exception {
        GJaxbGetTodoListResponse res = new GJaxbGetTodoListResponse();
        res.setTodoList(new GJaxbGetTodoListResponse.TodoList());
        synchronized (tasks) {
            res.getTodoList().getTask().addAll(tasks.values());
        }
        return res;
    }

    /** Called by the workflow engine for each task of a new instance. */
    public void addTask(GJaxbTask task) {
        tasks.put(task.getDeployedTaskId(), task);
        notifySubscribers(task);
    }

    /** Replaces the task that has this deployed task id. */
    @Override
    public GJaxbUpdateTaskResponse updateTask(GJaxbUpdateTask request) throws Exception {
        String id = request.getDeployedTaskId() != null ? request.getDeployedTaskId() : request.getTask().getDeployedTaskId();
        if (id == null || !tasks.containsKey(id)) {
            throw new Exception("Unknown task: " + id);
        }
        request.getTask().setDeployedTaskId(id);
        if (request.getTask().getProcessInstanceId() == null) {
            request.getTask().setProcessInstanceId(tasks.get(id).getProcessInstanceId());
        }
        tasks.put(id, request.getTask());
        listeners.forEach(l -> l.accept(request.getTask()));
        notifySubscribers(request.getTask());
        GJaxbUpdateTaskResponse res = new GJaxbUpdateTaskResponse();
        res.setTask(request.getTask());
        return res;
    }

    @Override
    public GJaxbFindTasksByProcessInstanceIdResponse findTasksByProcessInstanceId(GJaxbFindTasksByProcessInstanceId request) throws Exception {
        GJaxbFindTasksByProcessInstanceIdResponse res = new GJaxbFindTasksByProcessInstanceIdResponse();
        synchronized (tasks) {
            tasks.values().stream().filter(t -> request.getProcessInstanceId() != null && request.getProcessInstanceId().equals(t.getProcessInstanceId()))
                    .forEach(res.getTask()::add);
        }
        return res;
    }

    @Override
    public void removeTask(GJaxbRemoveTask request) throws Exception {
        if (tasks.remove(request.getId()) == null) {
            throw new Exception("Unknown task: " + request.getId());
        }
    }
}
