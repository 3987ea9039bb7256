package fr.belmerix.gind.rio.dw;

import static fr.belmerix.gind.rio.dw.RunningApplication.APP;
import static fr.belmerix.gind.rio.dw.RunningApplication.admin;
import static fr.belmerix.gind.rio.dw.RunningApplication.send;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.SYS;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.SYSTEM_NS;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.as;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.node;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.prop;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.register;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The human tasks that the in-process workflow engine creates when a process of the user's space runs. */
class OnlyGetAndHumanTaskTest {

    /**
     * C is the braced namespace prefix that turns a short type such as "Task" into the qualified
     * type carried by model nodes and edges; HT is the human-task base path and CHECK the link
     * that marks a task done.
     */
    static final String C = "{http://fr.belmerix.gind/collaborative-model}", HT = APP + "/humantask", CHECK = APP + "/onlyget/checkTaskDone";

    /** A new user working in a new collaboration and knowledge space: {login, collaboration, space, collaboration id}. */
    static String[] ownSpace(String prefix) throws Exception {
        // The prefixes keep names readable in failure messages, and unique keeps them distinct
        // between tests; ids and names are kept apart because later calls take sometimes the id
        // and sometimes the name.
        String login = unique(prefix), collab = unique(prefix + "C_"), space = unique(prefix + "K_"), collabId = unique("collab_"), spaceId = unique("ks_");
        register(login);
        // The administrator creates the collaboration, and the new user then selects it before
        // creating the space and attaching it.
        admin("POST", SYS + "/collaboration/collaborations", node(collabId, SYSTEM_NS + "Collaboration", "name", collab).toString());
        as(login, "GET", SYS + "/collaboration/collaboration/select/" + collabId, null);
        as(login, "POST", APP + "/core/nodes", node(spaceId, SYSTEM_NS + "Knowledge_Space", "name", space).put("role", new JSONArray().put("knowledge_space")).toString());
        // Only this attach step has its status checked. It links the space to the collaboration by
        // id and by name. The returned order {login, collaboration name, space name, collaboration
        // id} is what callers index as s[0], s[1] and s[2].
        HttpResponse<String> attached = as(login, "GET", SYS + "/collaboration/attachKnowledgeSpaceToCollaboration?knowledgeSpaceId=" + spaceId
                + "&knowledgeSpaceName=" + space + "&collaborationName=" + collab, null);
        assertEquals(200, attached.statusCode(), attached.body());
        return new String[] {login, collab, space, collabId};
    }

    /**
     * Qualifies the edge type with C and gives each end as an object that holds only an id.
     */
    static JSONObject edge(String id, String type, String source, String target) {
        return new JSONObject().put("id", id).put("type", C + type).put("source", new JSONObject().put("id", source)).put("target", new JSONObject().put("id", target));
    }

    /** Publishes a process (tasks "Fill form", with the output variable "answer", then "Sign", both planned for the person) and runs it. */
    static String runProcess(String login, String person) throws Exception {
        String p = unique("proc_"), t1 = unique("t_"), t2 = unique("t_");
        // "Output Properties" is a JSON string of rows of name/value pairs: one variable named
        // answer with an empty value, which checkTaskDone fills later. Compose links the process
        // to Fill form, Sequence_Flow puts Fill form before Sign, and each Plans edge assigns a
        // task to the person.
        JSONObject model = new JSONObject()
                .put("node", new JSONArray().put(node(p, C + "Process", "name", "Proc")).put(node(person, C + "Person", "name", "Bob"))
                        .put(node(t1, C + "Task", "name", "Fill form", "Output Properties", "[[{\"name\":\"name\",\"value\":\"answer\"},{\"name\":\"value\",\"value\":\"\"}]]"))
                        .put(node(t2, C + "Task", "name", "Sign")))
                .put("edge", new JSONArray().put(edge(unique("e_"), "Compose", p, t1)).put(edge(unique("e_"), "Sequence_Flow", t1, t2))
                        .put(edge(unique("e_"), "Plans", person, t1)).put(edge(unique("e_"), "Plans", person, t2)));
        // The generic model travels as a JSON string inside jsonModel, so it is serialized twice;
        // publish is set so the model is published as it is synchronized.
        HttpResponse<String> r = as(login, "POST", APP + "/models/synchronize",
                new JSONObject().put("jsonModel", new JSONObject().put("genericModel", model).toString()).put("publish", true).toString());
        assertEquals(200, r.statusCode(), r.body());
        // processName is unique so each run deploys under its own name; inputData is empty because
        // the model declares no input.
        JSONObject run = new JSONObject().put("processToDeploy",
                new JSONObject().put("processId", p).put("processName", unique("P")).put("inputRequest", new JSONObject().put("inputData", new JSONArray())));
        r = as(login, "POST", "/rio/r-ioga/process/runSync", run.toString());
        assertEquals(200, r.statusCode(), r.body());
        // The instance id returned by the synchronous run is what each task later shows in
        // processInstanceId and in deployedTaskId.
        return new JSONObject(r.body()).getString("instanceId");
    }

    static JSONArray todo(String login, String path) throws Exception {
        HttpResponse<String> r = as(login, "GET", HT + "/todolist/" + path, null);
        assertEquals(200, r.statusCode(), r.body());
        return new JSONObject(r.body()).getJSONObject("todoList").getJSONArray("task");
    }

    /**
     * Keeps the order in which the tasks came back, so a comparison with List.of also checks their
     * order.
     */
    static List<String> names(JSONArray tasks) {
        List<String> names = new ArrayList<>();
        tasks.forEach(t -> names.add(prop(((JSONObject) t).getJSONObject("node"), "name")));
        return names;
    }

    @Test
    void listsAndUpdatesThePersonsTasks() throws Exception {
        String[] s = ownSpace("ht");
        String person = unique("bob_");
        String instance = runProcess(s[0], person);
        JSONArray tasks = todo(s[0], person);
        assertEquals(List.of("Fill form", "Sign"), names(tasks));
        JSONObject first = tasks.getJSONObject(0);
        String taskId = first.getJSONObject("node").getString("id");
        // Each task records the instance that created it, and its deployed id is the instance id,
        // an underscore and the task node id; for example, "I1" and "t_7" give "I1_t_7".
        assertEquals(List.of(instance, instance + "_" + taskId), List.of(first.getString("processInstanceId"), first.getString("deployedTaskId")));
        // the person's id in the space (qPersonId) finds the same tasks; another space (the administrator's) has none
        assertEquals(2, todo(s[0], "x?qPersonId=" + person + "_c__" + s[1] + "_k__" + s[2]).length());
        // The administrator asks for the same person id and gets an empty list.
        assertEquals(0, new JSONObject(admin("GET", HT + "/todolist/" + person, null).body()).getJSONObject("todoList").getJSONArray("task").length());
        // the task done leaves the todo list, unless the done tasks are asked for
        BlockingQueue<String> events = ProcessResourceTest.listen("generic-application__humantask");
        // Marking the task done means adding an Achieved property set to DONE to the task's node,
        // then posting the whole task back along with its deployed id.
        first.getJSONObject("node").getJSONArray("property").put(new JSONObject().put("name", "Achieved").put("value", "DONE"));
        HttpResponse<String> r = as(s[0], "POST", HT + "/task", new JSONObject().put("task", first).put("deployedTaskId", first.getString("deployedTaskId")).toString());
        assertEquals(200, r.statusCode(), r.body());
        // the update is pushed to the human-task topic
        assertTrue(ProcessResourceTest.next(events, first.getString("deployedTaskId")).toString().contains("DONE"));
        assertEquals("DONE", prop(new JSONObject(r.body()).getJSONObject("task").getJSONObject("node"), "Achieved"));
        assertEquals(List.of("Sign"), names(todo(s[0], person)));
        // withDone=true brings the done task back, in its first place, with its Achieved value.
        JSONArray all = todo(s[0], person + "?withDone=true");
        assertEquals(List.of("Fill form", "Sign"), names(all));
        assertEquals("DONE", prop(all.getJSONObject(0).getJSONObject("node"), "Achieved"));
    }

    @Test
    void refusesTheUpdateOfAnUnknownTask() throws Exception {
        HttpResponse<String> r = admin("POST", HT + "/task", new JSONObject().put("deployedTaskId", "nope").put("task", new JSONObject()).toString());
        assertEquals(500, r.statusCode());
        assertEquals("Unknown task: nope", new JSONObject(r.body()).getString("message"));
        assertEquals(401, send("GET", HT + "/todolist/x", null, null, null, null).statusCode());
    }

    /**
     * Spaces become %20 because task names such as "Fill form" go into the query string. The
     * password sent is "pw-" followed by the login, and a null login sends no credentials at all.
     */
    static HttpResponse<String> check(String login, String query) throws Exception {
        return send("GET", CHECK + "?" + query.replace(" ", "%20"), null, null, login, login == null ? null : "pw-" + login);
    }

    @Test
    void marksATaskDoneWithItsOutputs() throws Exception {
        String[] s = ownSpace("og");
        String person = unique("bob_");
        runProcess(s[0], person);
        // The pair outputName=answer, outputValue=42 names the variable that runProcess declared
        // on Fill form.
        String query = "personId=" + person + "&taskName=Fill form&collaborationName=" + s[1] + "&knowledgeSpaceName=" + s[2] + "&outputName=answer&outputValue=42";
        // neither a caller without credentials nor a user of another collaboration may do it
        assertEquals(401, check(null, query).statusCode());
        HttpResponse<String> r = check(ownSpace("og")[0], query);
        assertEquals(500, r.statusCode());
        assertEquals("Insufficient rights on collaboration '" + s[1] + "'", new JSONObject(r.body()).getString("message"));
        assertEquals(List.of("Fill form", "Sign"), names(todo(s[0], person)));
        r = check(s[0], query);
        assertEquals(200, r.statusCode(), r.body());
        JSONObject node = new JSONObject(r.body()).getJSONObject("updateTaskResponse").getJSONObject("task").getJSONObject("node");
        // The output row keeps its name and gets 42 in place of its empty value.
        assertEquals("[[{\"name\":\"name\",\"value\":\"answer\"},{\"name\":\"value\",\"value\":\"42\"}]]", prop(node, "Output Properties"));
        // Going through the link sets both Acceptance and Achieved, and end gets a timestamp whose
        // text starts as yyyy-MM-ddTHH:mm.
        assertEquals(List.of("ACCEPT", "DONE"), List.of(prop(node, "Acceptance"), prop(node, "Achieved")));
        assertTrue(prop(node, "end").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d.*"), prop(node, "end"));
        assertEquals(List.of("Sign"), names(todo(s[0], person)));
    }

    @Test
    void refusesWrongCheckTaskDoneRequests() throws Exception {
        String[] s = ownSpace("og");
        String person = unique("bob_");
        runProcess(s[0], person);
        String space = "&collaborationName=" + s[1] + "&knowledgeSpaceName=" + s[2];
        String unknownCollab = unique("nocollab");
        // Each case pairs a query with the start of the expected message. The cases cover a
        // missing collaboration or space name, an unknown collaboration, a space outside the
        // collaboration, an unknown task, an output name without a value, and an unknown output
        // variable.
        String[][] cases = {
                {"personId=" + person + "&taskName=Sign&knowledgeSpaceName=" + s[2], "Parameter 'collaborationName' is required"},
                {"personId=" + person + "&taskName=Sign&collaborationName=" + s[1], "Parameter 'knowledgeSpaceName' is required"},
                {"personId=" + person + "&taskName=Sign&collaborationName=" + unknownCollab + "&knowledgeSpaceName=" + s[2], "No collaboration named '" + unknownCollab + "' (exact name expected)"},
                {"personId=" + person + "&taskName=Sign&collaborationName=" + s[1] + "&knowledgeSpaceName=other", "No knowledge space named 'other' in collaboration '" + s[1] + "' (exact name expected). Available: [" + s[2] + "]"},
                {"personId=" + person + "&taskName=Nothing" + space, "No task with name 'Nothing' found"},
                {"personId=" + person + "&taskName=Sign" + space + "&outputName=answer", "Task 'Sign': 1 outputName for 0 outputValue, they must go by pairs"},
                {"personId=" + person + "&taskName=Fill form" + space + "&outputName=nope&outputValue=1", "No output variable 'nope' in task 'Fill form'. Available: [answer]"}};
        for (String[] c : cases) {
            HttpResponse<String> r = check(s[0], c[0]);
            // The query is passed as the failure message so a failing case can be identified; only
            // the start of each message is compared.
            assertEquals(500, r.statusCode(), c[0]);
            assertTrue(new JSONObject(r.body()).getString("message").startsWith(c[1]), r.body());
        }
        // nothing was marked done
        assertEquals(List.of("Fill form", "Sign"), names(todo(s[0], person)));
    }
}
