/*
 * Drives the solution operations of a project end to end: one user is registered for the whole
 * class and a new project, that is a new knowledge space, is imported before each test. Tests
 * publish solution, process and task nodes with Compose edges, then select, deduce, deploy, run,
 * supervise, cancel and undeploy them over HTTP, checking the answers and the events read from
 * topic queues opened with listen before the triggering call. Ids given to the server are
 * qualified with in(), as the client holds them. The supervision tests complete the single task,
 * wait for ENDED on the instance's monitoring topic, then check what findSelectedSolution answers.
 */
package fr.belmerix.gind.rio.dw;

import static fr.belmerix.gind.rio.dw.ProcessResourceTest.INSTANCE_NS;
import static fr.belmerix.gind.rio.dw.ProcessResourceTest.PROCESS;
import static fr.belmerix.gind.rio.dw.ProcessResourceTest.complete;
import static fr.belmerix.gind.rio.dw.ProcessResourceTest.deployed;
import static fr.belmerix.gind.rio.dw.ProcessResourceTest.edge;
import static fr.belmerix.gind.rio.dw.ProcessResourceTest.get;
import static fr.belmerix.gind.rio.dw.ProcessResourceTest.instance;
import static fr.belmerix.gind.rio.dw.ProcessResourceTest.listen;
import static fr.belmerix.gind.rio.dw.ProcessResourceTest.next;
import static fr.belmerix.gind.rio.dw.ProcessResourceTest.only;
import static fr.belmerix.gind.rio.dw.ProcessResourceTest.post;
import static fr.belmerix.gind.rio.dw.ProcessResourceTest.publish;
import static fr.belmerix.gind.rio.dw.ProjectResourceTest.C;
import static fr.belmerix.gind.rio.dw.ProjectResourceTest.RIOGA;
import static fr.belmerix.gind.rio.dw.ProjectResourceTest.archive;
import static fr.belmerix.gind.rio.dw.ProjectResourceTest.importProject;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.as;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.node;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.prop;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.register;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import fr.belmerix.gind.eventtype.GJaxbTopicDefinition;
import fr.belmerix.gind.generic.application.websocket.pubsub.TopicManager;

import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The solutions of a project of a registered user (a new project for each test): deduction, selection, deployment, runs and supervision. */
class SolutionResourceTest {

    /**
     * Base path of every solution operation under RIOGA.
     */
    static final String SOLUTION = RIOGA + "/solution";

    static String login, collab;

    String space;

    @BeforeAll
    static void user() throws Exception {
        login = unique("sol");
        collab = prop(register(login), "currentCollaborationName");
    }

    /** A project without objectives: nothing is expected from its solutions' supervision. */
    @BeforeEach
    void project() throws Exception {
        space = unique("Sol");
        importProject(login, space + ".zip", archive(unique("proj_"), space, ""));
    }

    /**
     * Qualifies a local node id with this test's collaboration and space.
     */
    String in(String id) {
        return ProjectResourceTest.in(id, collab, space);
    }

    String topic(GJaxbTopicDefinition kind, String instanceId) {
        // Fills the topic's "${processInstanceId}?" placeholder with the instance id; passing ""
        // simply removes it.
        return TopicManager.getTopic(kind, collab, space).replace("${processInstanceId}?", instanceId);
    }

    /** A solution (as its client has it: with its id in the space) composed by a process of one task "Check"; answers {solution, process, task}. */
    String[] solutionWithProcess(String processName) throws Exception {
        // Both Compose edges start at the process: one to the task and one to the solution, which
        // is how the solution finds its process.
        String s = unique("s_"), p = unique("p_"), t = unique("t_"), compose = "{http://fr.belmerix.gind/uml-model}Compose";
        publish(login, List.of(node(s, "{" + C + "}Solution", "name", "Plan A"), node(p, "{" + C + "}Process", "name", processName), node(t, "{" + C + "}Task", "name", "Check")),
                List.of(edge(unique("e_"), compose, p, t), edge(unique("e_"), compose, p, s)));
        // Answers qualified ids in the order {solution, process, task}, which tests read as
        // ids[0], ids[1], ids[2].
        return new String[] { in(s), in(p), in(t) };
    }

    JSONObject selected() throws Exception {
        JSONObject found = get(login, SOLUTION + "/findSelectedSolution");
        // The "selected" entry is itself a JSON string holding a model whose node is the solution;
        // when the key is absent no solution is selected and null is answered.
        return found.has("selected") ? new JSONObject(found.getString("selected")).getJSONObject("node") : null;
    }

    static JSONObject processInstance(JSONObject solution) {
        // The processInstances property is a JSON array serialized as a string; only its first
        // entry is used, as each solution here has one process.
        return new JSONArray(prop(solution, "processInstances")).getJSONObject(0);
    }

    @Test
    void deducesASolutionAndTellsItOnTheSolutionTopic() throws Exception {
        // Listening starts before the deduction is requested so its event cannot be missed.
        BlockingQueue<String> solutions = listen(topic(GJaxbTopicDefinition.SOLUTION, ""));
        // processGeneratorInstance and specificInputData are sent as JSON text inside string
        // fields, not as nested objects.
        JSONObject input = new JSONObject().put("deductionMode", "ALL_SOLUTIONS").put("processGeneratorInstance", "{\"name\":\"Planner\"}")
                .put("specificInputData", new JSONObject().put("budget", "10").put("solutionName", "Plan B").toString());
        // The deduction id begins with the ten characters "deduction_".
        assertEquals("deduction_", post(login, SOLUTION + "/deduceSolutionASync", input).getString("deductionId").substring(0, 10));
        JSONObject event = only(next(solutions, "Plan B").getJSONObject("event"));
        assertEquals(List.of(collab, space), List.of(event.getString("collaborationName"), event.getString("knowledgeSpaceName")));
        JSONObject report = event.getJSONObject("deductionProgress").getJSONObject("deductionReport");
        assertEquals("Plan B", report.getString("solutionName"));
        JSONObject solution = report.getJSONObject("genericModel").getJSONArray("node").getJSONObject(0);
        // Each specificInputData entry becomes a property of the deduced solution node, so budget
        // "10" and the name "Plan B" reappear there.
        assertEquals(List.of("{" + C + "}Solution", "10", "Plan B"), List.of(solution.getString("type"), prop(solution, "budget"), prop(solution, "name")));
        assertEquals("Solution deduced by Planner (ALL_SOLUTIONS) from 1 input data",
                report.getJSONObject("deductionAnalyticReport").getJSONArray("reportMessage").getJSONObject(0).getString("content"));
    }

    @Test
    void selectsOneSolutionOfTheSpace() throws Exception {
        String a = unique("s_"), b = unique("s_");
        publish(login, List.of(node(a, "{" + C + "}Solution", "name", "Plan A"), node(b, "{" + C + "}Solution", "name", "Plan B")), List.of());
        // A freshly imported project has no selected solution.
        assertNull(selected());
        JSONObject chosen = post(login, SOLUTION + "/selectSolution", new JSONObject().put("id", in(b)));
        // The selected flag is answered as the string "true", not a boolean.
        assertEquals(List.of(in(b), "Plan B", "true"), List.of(chosen.getString("id"), prop(chosen, "name"), prop(chosen, "selected")));
        assertEquals(in(b), selected().getString("id"));
        // Selecting a replaces b, so only one solution of the space is selected at a time.
        post(login, SOLUTION + "/selectSolution", new JSONObject().put("id", in(a)));
        assertEquals(in(a), selected().getString("id"));
        // an unknown solution: none stays selected
        String unknown = in(unique("s_"));
        // An unknown id is echoed back, yet afterwards nothing is selected.
        assertEquals(unknown, post(login, SOLUTION + "/selectSolution", new JSONObject().put("id", unknown)).getString("id"));
        assertNull(selected());
    }

    @Test
    void deploysRunsSupervisesCancelsAndUndeploysASolution() throws Exception {
        String name = unique("SolProc");
        String[] ids = solutionWithProcess(name);
        JSONObject solution = post(login, SOLUTION + "/selectSolution", new JSONObject().put("id", ids[0]));
        // Deployment takes the selected solution as answered by selectSolution.
        JSONObject deployed = post(login, SOLUTION + "/deploySolution", solution);
        JSONObject process = processInstance(deployed);
        // The process service QName is INSTANCE_NS followed by the process name.
        assertEquals(List.of(ids[1], name, INSTANCE_NS + name),
                List.of(process.getString("processId"), process.getString("processName"), process.getString("processServiceQName")));
        // Other tests deploy processes too, so the deployed list is filtered by this test's unique
        // name.
        assertEquals(List.of(INSTANCE_NS + name), deployed(login).stream().filter(q -> q.endsWith(name)).toList());

        BlockingQueue<String> processTopic = listen(topic(GJaxbTopicDefinition.PROCESS, ""));
        JSONObject ran = post(login, SOLUTION + "/runASyncSolution", deployed);
        String instanceId = processInstance(ran).getString("processInstanceId");
        assertEquals(instanceId, only(next(processTopic, instanceId).getJSONObject("event")).getString("instanceId"));
        assertEquals("RUNNING", instance(login, instanceId).getString("status"));

        // Supervising answers the time the solution was cloned, which the instance records as
        // supervisedAt.
        long clonedAt = post(login, SOLUTION + "/superviseSolution", ran).getLong("clonedAt");
        assertEquals(clonedAt, instance(login, instanceId).getLong("supervisedAt"));
        post(login, SOLUTION + "/cancelSolution", ran);
        assertEquals("CANCELLED", instance(login, instanceId).getString("status"));
        // Cancelling the run also clears the selection.
        assertNull(selected());

        JSONObject undeployed = post(login, SOLUTION + "/undeploySolution", ran);
        // Undeploying removes the processInstances property, and the instance can no longer be
        // fetched, giving 500.
        assertNull(prop(undeployed, "processInstances"));
        assertEquals(List.of(), deployed(login).stream().filter(q -> q.endsWith(name)).toList());
        assertEquals(500, as(login, "GET", PROCESS + "/processInstance/" + instanceId, null).statusCode());
        // run again, the undeployed solution is deployed first
        String again = processInstance(post(login, SOLUTION + "/runASyncSolution", undeployed)).getString("processInstanceId");
        assertEquals("RUNNING", instance(login, again).getString("status"));
    }

    @Test
    void endsTheSupervisionWhenTheSupervisedProcessEndsWithNothingExpected() throws Exception {
        String[] ids = solutionWithProcess(unique("SolProc"));
        JSONObject solution = post(login, SOLUTION + "/selectSolution", new JSONObject().put("id", ids[0]));
        JSONObject ran = post(login, SOLUTION + "/runASyncSolution", solution);
        String instanceId = processInstance(ran).getString("processInstanceId");
        post(login, SOLUTION + "/superviseSolution", ran);
        // While supervised and running, the solution stays selected.
        assertEquals(ids[0], selected().getString("id"));
        post(login, PROCESS + "/subscribeExchangesByInstance/", new JSONObject().put("processInstanceId", instanceId));
        BlockingQueue<String> progression = listen(topic(GJaxbTopicDefinition.MONITORING, instanceId));
        complete(login, instanceId, ids[2], "Check");
        assertEquals(instanceId, only(next(progression, "ENDED").getJSONObject("event")).getJSONObject("monitoringInstanceProgression").getString("processInstanceId"));
        // Polls up to 100 × 50 ms = 5 s for the end of supervision to clear the selection.
        for (int i = 0; i < 100 && selected() != null; i++) {
            Thread.sleep(50);
        }
        assertNull(selected());
    }

    @Test
    void keepsSupervisingWhileAnObjectiveIsStillExpected() throws Exception {
        String goal = unique("o_");
        publish(login, List.of(node(goal, "{" + C + "}Objective", "name", "Goal")), List.of());
        String[] ids = solutionWithProcess(unique("SolProc"));
        JSONObject solution = post(login, SOLUTION + "/selectSolution", new JSONObject().put("id", ids[0]));
        JSONObject ran = post(login, SOLUTION + "/runASyncSolution", solution);
        String instanceId = processInstance(ran).getString("processInstanceId");
        post(login, SOLUTION + "/superviseSolution", ran);
        post(login, PROCESS + "/subscribeExchangesByInstance/", new JSONObject().put("processInstanceId", instanceId));
        BlockingQueue<String> progression = listen(topic(GJaxbTopicDefinition.MONITORING, instanceId));
        // the task reaches no objective: the objective's twin, expected by the solution, stays in the space
        complete(login, instanceId, ids[2], "Check");
        next(progression, "ENDED");
        // the end check runs right after the ENDED event
        Thread.sleep(1000);
        JSONObject still = selected();
        assertEquals(ids[0], still == null ? null : still.getString("id"));
        // The space holds the objective and its twin, whose id joins "expected_freeze##", the
        // solution id, "##" and the objective id; both are named Goal.
        assertEquals(Map.of(in(goal), "Goal", "expected_freeze##" + ids[0] + "##" + in(goal), "Goal"), ProjectResourceTest.nodes(login, collab, space, "{" + C + "}Objective"));
        // a supervision in another space leaves this one's twins
        String other = unique("Sol");
        importProject(login, other + ".zip", archive(unique("proj_"), other, ""));
        // Supervising again after importing another project must leave this space's objective and
        // twin unchanged.
        post(login, SOLUTION + "/superviseSolution", ran);
        assertEquals(Map.of(in(goal), "Goal", "expected_freeze##" + ids[0] + "##" + in(goal), "Goal"), ProjectResourceTest.nodes(login, collab, space, "{" + C + "}Objective"));
    }

    @Test
    void refusesASolutionWithoutProcessAndAWrongDeductionRequest() throws Exception {
        String lonely = unique("s_");
        publish(login, List.of(node(lonely, "{" + C + "}Solution", "name", "Lonely")), List.of());
        HttpResponse<String> deploy = as(login, "POST", SOLUTION + "/deploySolution", node(in(lonely), "{" + C + "}Solution", "name", "Lonely").toString());
        assertEquals(500, deploy.statusCode());
        // A solution with no Compose edge from a process cannot be deployed.
        assertEquals("None process composes the solution: Lonely", new JSONObject(deploy.body()).getString("message"));
        // The generator is given as the text "null", which the server refuses as a missing
        // generator.
        JSONObject noGenerator = new JSONObject().put("deductionMode", "ONE_SOLUTION").put("processGeneratorInstance", "null");
        HttpResponse<String> deduce = as(login, "POST", SOLUTION + "/deduceSolutionASync", noGenerator.toString());
        assertEquals(500, deduce.statusCode());
        assertEquals("No process generator instance in the deduction request", new JSONObject(deduce.body()).getString("message"));
        HttpResponse<String> mode = as(login, "POST", SOLUTION + "/deduceSolutionASync", noGenerator.put("deductionMode", "SOME").put("processGeneratorInstance", "{}").toString());
        assertEquals(500, mode.statusCode());
        // An unknown deduction mode fails on the enum lookup, and that lookup's message is
        // returned as is.
        assertEquals("No enum constant fr.belmerix.gind.workflow.report.GJaxbDeductionModeType.SOME", new JSONObject(mode.body()).getString("message"));
    }
}
