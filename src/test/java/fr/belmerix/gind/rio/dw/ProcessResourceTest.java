/*
 * Exercises the process endpoints on one registered user's imported project: publishing process
 * models, deploying and undeploying them, running instances synchronously and asynchronously,
 * controlling their lifecycle, and checking the events pushed on websocket topics. The @BeforeAll
 * step registers the user and imports a project, and the static login, collab and space it sets
 * are read by every test and by helpers such as in and topic. publishProcess builds a Process node
 * composed of Task nodes and synchronizes it into the current space. listen opens a websocket and
 * waits until the server holds the subscription, and next then polls its queue for a matching
 * message. Each socket opened is kept and closed after all tests.
 */
package fr.belmerix.gind.rio.dw;

import static fr.belmerix.gind.rio.dw.ProjectResourceTest.C;
import static fr.belmerix.gind.rio.dw.ProjectResourceTest.RIOGA;
import static fr.belmerix.gind.rio.dw.ProjectResourceTest.friendly;
import static fr.belmerix.gind.rio.dw.ProjectResourceTest.importProject;
import static fr.belmerix.gind.rio.dw.ProjectResourceTest.projectZip;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.as;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.node;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.prop;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.register;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import fr.belmerix.gind.eventtype.GJaxbTopicDefinition;
import fr.belmerix.gind.generic.application.websocket.pubsub.TopicManager;

import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The processes of a project of a registered user: deployment, runs, instances, and what the handlers push to the websocket topics. */
class ProcessResourceTest {

    /**
     * Deployed services are named in INSTANCE_NS, so deploying under name X yields the
     * serviceQName INSTANCE_NS + X.
     */
    static final String PROCESS = RIOGA + "/process", INSTANCE_NS = "{http://www.gind.belmerix.fr/process/instance}";

    /**
     * A copy-on-write list, so the closing loop walks a snapshot even if a socket is added
     * meanwhile.
     */
    static final List<WebSocket> SOCKETS = new CopyOnWriteArrayList<>();

    /**
     * Set once by project() before any test; every test and helper reads them, so no test may
     * reassign them.
     */
    static String login, collab, space;

    @BeforeAll
    static void project() throws Exception {
        login = unique("proc");
        // collab is the name of the collaboration the registration makes current; space is the
        // knowledge space name given to the imported project.
        collab = prop(register(login), "currentCollaborationName");
        space = unique("Proc");
        importProject(login, space + ".zip", projectZip(unique("proj_"), space, unique("goal_"), "Goal"));
    }

    @AfterAll
    static void close() {
        // Each socket opened by listen gets a normal closure once all tests end.
        SOCKETS.forEach(ws -> ws.sendClose(WebSocket.NORMAL_CLOSURE, ""));
    }

    static String in(String id) {
        // Qualifies a bare node id the way it appears in this user's collab and space, so it can
        // be compared with ids the server returns.
        return ProjectResourceTest.in(id, collab, space);
    }

    /**
     * Requires status 200, showing the body on failure, then parses the body as a JSON object; get
     * below does the same for GET with no body.
     */
    static JSONObject post(String user, String path, Object json) throws Exception {
        HttpResponse<String> r = as(user, "POST", path, json.toString());
        assertEquals(200, r.statusCode(), r.body());
        return new JSONObject(r.body());
    }

    static JSONObject get(String user, String path) throws Exception {
        HttpResponse<String> r = as(user, "GET", path, null);
        assertEquals(200, r.statusCode(), r.body());
        return new JSONObject(r.body());
    }

    /**
     * Edge JSON whose source and target are given only by their ids.
     */
    static JSONObject edge(String id, String type, String source, String target) {
        return new JSONObject().put("id", id).put("type", type).put("source", new JSONObject().put("id", source)).put("target", new JSONObject().put("id", target));
    }

    /** Publishes the nodes and edges in the user's current space. */
    static void publish(String user, List<JSONObject> nodes, List<JSONObject> edges) throws Exception {
        // The model goes as a JSON string inside jsonModel, not as a nested object, with publish
        // set to true.
        String model = new JSONObject().put("genericModel", new JSONObject().put("node", new JSONArray(nodes)).put("edge", new JSONArray(edges))).toString();
        post(user, RunningApplication.APP + "/models/synchronize", new JSONObject().put("jsonModel", model).put("publish", true));
    }

    /** Publishes a process (node id, named name) composed of tasks of these names; answers the ids of the tasks. */
    static List<String> publishProcess(String user, String id, String name, String... tasks) throws Exception {
        // The process node comes first, then one Task per name, each with a fresh id and a Compose
        // edge from the process; tasks Check and Report give three nodes and two edges.
        List<JSONObject> nodes = new ArrayList<>(List.of(node(id, "{" + C + "}Process", "name", name)));
        List<JSONObject> edges = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        for (String task : tasks) {
            String t = unique("t_");
            ids.add(t);
            nodes.add(node(t, "{" + C + "}Task", "name", task));
            edges.add(edge(unique("e_"), "{http://fr.belmerix.gind/uml-model}Compose", id, t));
        }
        publish(user, nodes, edges);
        // The task ids returned are bare; callers wrap them with in() before comparing with server
        // ids.
        return ids;
    }

    static JSONObject toDeploy(String id, String name) {
        // inputRequest defaults to an empty object; the run test overwrites it with its own input
        // on the returned object.
        return new JSONObject().put("processId", id).put("processName", name).put("inputRequest", new JSONObject());
    }

    static String topic(GJaxbTopicDefinition kind, String instanceId) {
        // Fills the topic template from TopicManager by replacing the literal
        // ${processInstanceId}? with the instance id; the tests pass an empty id for the topics
        // not tied to one instance.
        return TopicManager.getTopic(kind, collab, space).replace("${processInstanceId}?", instanceId);
    }

    /** Subscribes to the websocket topic, once the server knows the subscription. */
    static BlockingQueue<String> listen(String topic) throws Exception {
        // Messages from the socket land in this queue, which next later reads.
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        SOCKETS.add(WebsocketTest.open("/ws/pubsub/" + topic, received));
        // Polls up to 200 times, 25 ms apart, about 5 seconds, until the topic manager holds a
        // non-empty entry for the topic; an event sent earlier could be missed. On timeout the
        // queue is still returned and the later next call fails instead.
        for (int i = 0; i < 200 && (TopicManager.getInstance().findTopic(topic) == null || TopicManager.getInstance().findTopic(topic).isEmpty()); i++) {
            Thread.sleep(25);
        }
        return received;
    }

    /** The next message that holds the text, as JSON. */
    static JSONObject next(BlockingQueue<String> received, String text) throws Exception {
        // Each poll waits up to 10 seconds. Messages that don't contain the text are taken off the
        // queue, so a later next on the same queue can't find them; matching is by substring of
        // the raw text.
        for (String m = received.poll(10, TimeUnit.SECONDS); m != null; m = received.poll(10, TimeUnit.SECONDS)) {
            if (m.contains(text)) {
                return new JSONObject(m);
            }
        }
        // fail throws, so this return never completes; it gives the method a value of its declared
        // type.
        return fail("No message with " + text);
    }

    /** The content of the only member of the object. */
    static JSONObject only(JSONObject o) {
        // Events wrap their content under one key naming the event kind; any other key count fails
        // the test.
        assertEquals(1, o.length(), o.toString());
        return o.getJSONObject(o.keys().next());
    }

    /** Marks the human task of the instance (its node id, its name) as done. */
    static void complete(String user, String instanceId, String task, String name) throws Exception {
        // The task node is resent with Achieved set to DONE; deployedTaskId joins the instance id
        // and the task id with an underscore, so inst1 and t_9 give inst1_t_9.
        JSONObject done = node(task, "{" + C + "}Task", "name", name, "Achieved", "DONE");
        post(user, RunningApplication.APP + "/humantask/task", new JSONObject().put("deployedTaskId", instanceId + "_" + task)
                .put("task", new JSONObject().put("node", done).put("processInstanceId", instanceId)));
    }

    static JSONObject instance(String user, String instanceId) throws Exception {
        // The instanceInfo of the instance; tests read its status, and supervisedAt after
        // supervise.
        return get(user, PROCESS + "/processInstance/" + instanceId).getJSONObject("instanceInfo");
    }

    static List<String> deployed(String user) throws Exception {
        List<String> names = new ArrayList<>();
        HttpResponse<String> r = as(user, "GET", PROCESS + "/list", null);
        // Each element of the list answer holds deployedProcesses.result, and the serviceQName of
        // every result of every element is collected. The status code is not checked here.
        new JSONArray(r.body()).forEach(e -> ((JSONObject) e).getJSONObject("deployedProcesses").getJSONArray("result")
                .forEach(d -> names.add(((JSONObject) d).getString("serviceQName"))));
        return names;
    }

    @Test
    void deploysListsAndUndeploysAProcessAndTellsTheDeploymentOnTheProcessTopic() throws Exception {
        String id = unique("p_"), name = unique("Deploy");
        List<String> tasks = publishProcess(login, id, "Deployed", "Check", "Report");
        // The listener is opened before deploying so the deployment event is not missed.
        BlockingQueue<String> processTopic = listen(topic(GJaxbTopicDefinition.PROCESS, ""));
        // The deployment subscription answers an id starting with subscription_.
        assertTrue(post(login, PROCESS + "/subscribeOnDeploymentService/", new JSONObject()).getString("subscriptionId").startsWith("subscription_"));
        JSONObject deployed = post(login, PROCESS + "/deploy", toDeploy(id, name));
        assertEquals(INSTANCE_NS + name, deployed.getString("serviceQName"));
        // The endpoint ends with the friendly form of the collaboration name, then the space, then
        // the process name.
        assertTrue(deployed.getString("endpointAddress").endsWith("/" + friendly(collab) + "/" + space + "/" + name), deployed.toString());

        // The deployment event is found by the process name and unwrapped from its single kind
        // key.
        JSONObject event = only(next(processTopic, name).getJSONObject("event"));
        assertEquals(List.of(collab, space, INSTANCE_NS + name),
                List.of(event.getString("collaborationName"), event.getString("knowledgeSpaceName"), event.getJSONObject("deployResult").getString("serviceQName")));
        assertTrue(deployed(login).contains(INSTANCE_NS + name));
        assertEquals(deployed.getString("endpointAddress"), get(login, PROCESS + "/getProcessDeployResult/" + name).getJSONObject("request").getString("endpointAddress"));
        JSONObject model = get(login, PROCESS + "/getProcessModels/" + name).getJSONArray("process").getJSONObject(0);
        assertEquals(List.of(name, "process"), List.of(model.getString("name"), model.getString("package")));
        List<String> nodes = new ArrayList<>();
        model.getJSONArray("node").forEach(n -> nodes.add(((JSONObject) n).getString("id")));
        // The stored model holds exactly the process and its two tasks, with qualified ids;
        // compared as sets, so order doesn't matter.
        assertEquals(Set.of(in(id), in(tasks.get(0)), in(tasks.get(1))), new HashSet<>(nodes));

        JSONObject undeployed = post(login, PROCESS + "/undeploy", new JSONObject().put("processName", name));
        // Undeploy answers the list of removed service names, and the name then leaves the
        // deployed list.
        assertEquals(List.of(INSTANCE_NS + name), undeployed.getJSONArray("undeployed").toList());
        assertFalse(deployed(login).contains(INSTANCE_NS + name));
    }

    @Test
    void runsAProcessAndFollowsItsInstanceAndExchangesOnTheMonitoringTopics() throws Exception {
        String id = unique("p_"), name = unique("Run");
        // The only task, Check, is completed later; its id is qualified so it matches the taskId
        // of the instance's exchanges.
        String task = in(publishProcess(login, id, "Run", "Check").get(0));
        post(login, PROCESS + "/subscribeOnProcessInstanceEventService/", new JSONObject());
        // The instance event subscription and this listener are both set up before the run, so the
        // add event is caught.
        BlockingQueue<String> instances = listen(topic(GJaxbTopicDefinition.MONITORING, ""));
        JSONObject amount = new JSONObject().put("property", new JSONObject().put("name", "amount").put("value", "42"));
        // One property amount = 42 sits in inputData[0].data[0].propertyWMM; the first exchange of
        // the instance must then carry >42</amount> in its text.
        JSONObject input = new JSONObject().put("inputData", new JSONArray().put(new JSONObject().put("data", new JSONArray().put(new JSONObject().put("propertyWMM", new JSONArray().put(amount))))));
        String instanceId = post(login, PROCESS + "/runSync", new JSONObject().put("processToDeploy", toDeploy(id, name).put("inputRequest", input))).getString("instanceId");

        // The first message mentioning the instance id must be an add event whose instance status
        // is RUNNING.
        JSONObject added = next(instances, instanceId);
        assertEquals("addProcessInstanceEvent", added.keys().next());
        assertEquals(List.of(collab, space, "RUNNING"), List.of(only(added).getString("collaborationName"), only(added).getString("knowledgeSpaceName"),
                only(added).getJSONObject("instanceInfo").getString("status")));
        JSONArray ofProcess = get(login, PROCESS + "/instancesByProcess/" + name).getJSONArray("instanceInfo");
        assertEquals(List.of(instanceId), List.of(ofProcess.getJSONObject(0).getString("processInstanceId")));
        JSONArray exchanges = get(login, PROCESS + "/exchangesByInstance/" + instanceId).getJSONArray("exchange");
        assertTrue(exchanges.getString(0).contains(">42</amount>"), exchanges.toString());

        // A second topic, tied to this instance, is subscribed and listened to before the task is
        // completed, so the progression to ENDED is seen.
        post(login, PROCESS + "/subscribeExchangesByInstance/", new JSONObject().put("processInstanceId", instanceId));
        BlockingQueue<String> progression = listen(topic(GJaxbTopicDefinition.MONITORING, instanceId));
        complete(login, instanceId, task, "Check");
        // ENDED arrives on the instance topic with the completed task as the last exchange, then
        // the general topic carries an update event for the same instance.
        JSONObject ended = only(next(progression, "ENDED").getJSONObject("event")).getJSONObject("monitoringInstanceProgression");
        assertEquals(List.of(instanceId, "ENDED", task), List.of(ended.getString("processInstanceId"), ended.getString("processStatus"),
                ended.getJSONObject("lastExchange").getJSONObject("exchange").getString("taskId")));
        JSONObject updated = next(instances, "ENDED");
        assertEquals("updateProcessInstanceEvent", updated.keys().next());
        assertEquals(instanceId, only(updated).getJSONObject("instanceInfo").getString("processInstanceId"));
        assertEquals("ENDED", instance(login, instanceId).getString("status"));
    }

    @Test
    void runsAProcessAsynchronouslyAndTellsTheResponseOnTheProcessTopic() throws Exception {
        String id = unique("p_"), name = unique("Async");
        publishProcess(login, id, "Async", "Check");
        BlockingQueue<String> processTopic = listen(topic(GJaxbTopicDefinition.PROCESS, ""));
        // runASync answers the instance id; the process topic then carries a response event with
        // that id, collab and space.
        String instanceId = post(login, PROCESS + "/runASync", new JSONObject().put("processToDeploy", toDeploy(id, name))).getString("instanceId");
        JSONObject response = only(next(processTopic, instanceId).getJSONObject("event"));
        assertEquals(List.of(collab, space, instanceId), List.of(response.getString("collaborationName"), response.getString("knowledgeSpaceName"), response.getString("instanceId")));
        assertEquals("RUNNING", instance(login, instanceId).getString("status"));
    }

    @Test
    void pausesResumesSupervisesCancelsAndDeletesAnInstance() throws Exception {
        String id = unique("p_"), name = unique("Control");
        publishProcess(login, id, "Control", "Check");
        String instanceId = post(login, PROCESS + "/runSync", new JSONObject().put("processToDeploy", toDeploy(id, name))).getString("instanceId");
        List<Object> one = List.of(instanceId);
        // Pause answers the ids it paused: the instance the first time, none the second because it
        // is already paused.
        assertEquals(one, get(login, PROCESS + "/pauseOrchestration/" + instanceId).getJSONArray("processInstanceId").toList());
        assertEquals(List.of(), get(login, PROCESS + "/pauseOrchestration/" + instanceId).getJSONArray("processInstanceId").toList());
        assertEquals("PAUSED", instance(login, instanceId).getString("status"));
        assertEquals(one, get(login, PROCESS + "/resumeOrchestration/" + instanceId).getJSONArray("processInstanceId").toList());
        assertEquals("RUNNING", instance(login, instanceId).getString("status"));
        HttpResponse<String> supervised = as(login, "POST", PROCESS + "/supervise", new JSONArray(one).toString());
        // supervise answers the clone time, and the instance records the same value as
        // supervisedAt.
        assertEquals(new JSONObject(supervised.body()).getLong("clonedAt"), instance(login, instanceId).getLong("supervisedAt"));
        assertEquals(one, post(login, PROCESS + "/cancelOrchestration/", new JSONObject().put("processInstanceId", instanceId)).getJSONArray("processInstanceId").toList());
        assertEquals("CANCELLED", instance(login, instanceId).getString("status"));
        // Delete answers the id; afterwards reading the instance fails with Unknown process
        // instance, and a second delete answers an empty list, not an error.
        assertEquals(one, new JSONObject(as(login, "DELETE", PROCESS + "/deleteOrchestration/" + instanceId, null).body()).getJSONArray("processInstanceId").toList());
        HttpResponse<String> gone = as(login, "GET", PROCESS + "/processInstance/" + instanceId, null);
        assertEquals("Unknown process instance: " + instanceId, new JSONObject(gone.body()).getString("message"));
        assertEquals(List.of(), new JSONObject(as(login, "DELETE", PROCESS + "/deleteOrchestration/" + instanceId, null).body()).getJSONArray("processInstanceId").toList());
    }

    @Test
    void findsTheProceduresOfTheObjectivesConcerningARisk() throws Exception {
        String risk = unique("r_"), objective = unique("o_"), treating = unique("pr_"), other = unique("pr_");
        // Only the objective concerning the risk is Treated_By a procedure; Sing has no edge, so
        // Pump must be the single procedure found.
        publish(login, List.of(node(risk, "{" + C + "}Potentiality", "name", "Flood"), node(objective, "{" + C + "}Objective", "name", "Stay dry"),
                node(treating, "{" + C + "}Procedure", "name", "Pump"), node(other, "{" + C + "}Procedure", "name", "Sing")),
                List.of(edge(unique("e_"), "{" + C + "}Concerns", objective, risk), edge(unique("e_"), "{" + C + "}Treated_By", objective, treating)));
        // The collaboration name is sent in its friendly form and the risk by its bare id; the
        // answer holds qualified node ids.
        JSONObject found = post(login, PROCESS + "/findAssociatedStrategiesToRisk",
                new JSONObject().put("collaborationName", friendly(collab)).put("knowledgeSpaceName", space).put("riskId", risk));
        assertEquals(List.of(in(treating)), List.of(found.getJSONArray("node").getJSONObject(0).getString("id")));
        assertEquals(1, found.getJSONArray("node").length());
    }

    @Test
    void refusesUnknownProcessesEndpointsAndInstances() throws Exception {
        String unknown = unique("p_"), name = unique("None");
        // Deploying a process id absent from the space fails with 500 and a message naming the
        // collaboration and space.
        HttpResponse<String> deploy = as(login, "POST", PROCESS + "/deploy", toDeploy(unknown, name).toString());
        assertEquals(500, deploy.statusCode());
        assertEquals("No process " + unknown + " in " + collab + "/" + space, new JSONObject(deploy.body()).getString("message"));
        // Undeploying a name that was never deployed answers a message naming the collaboration
        // and space as well.
        HttpResponse<String> undeploy = as(login, "POST", PROCESS + "/undeploy", new JSONObject().put("processName", name).toString());
        assertEquals("No process " + name + " is deployed in " + collab + "/" + space, new JSONObject(undeploy.body()).getString("message"));
        // A run aimed at an endpoint where nothing is published fails with 500 and a message
        // starting with that address.
        HttpResponse<String> run = as(login, "POST", PROCESS + "/runSync", new JSONObject().put("endpointAddress", "http://localhost/nowhere")
                .put("processToDeploy", toDeploy(unknown, name)).toString());
        assertEquals(500, run.statusCode());
        assertTrue(new JSONObject(run.body()).getString("message").startsWith("No service published at http://localhost/nowhere"), run.body());
        String noInstance = unique("instance_");
        assertEquals("Unknown process instance: " + noInstance, new JSONObject(as(login, "GET", PROCESS + "/processInstance/" + noInstance, null).body()).getString("message"));
        // Pause and exchange lookups on an unknown instance answer 200 with empty lists, unlike
        // the instance read, which answers a message.
        assertEquals(List.of(), get(login, PROCESS + "/pauseOrchestration/" + noInstance).getJSONArray("processInstanceId").toList());
        assertEquals(List.of(), get(login, PROCESS + "/exchangesByInstance/" + noInstance).getJSONArray("exchange").toList());
    }
}
