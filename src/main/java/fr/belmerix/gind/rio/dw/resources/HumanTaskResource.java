package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.humantask.GJaxbGetTodoList;
import fr.belmerix.gind.humantask.GJaxbGetTodoListResponse;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.humantask.GJaxbUpdateTask;
import fr.belmerix.gind.humantask.GJaxbUpdateTaskResponse;
import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.humantask.client.HumanTaskClient;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.rio.dw.resources.gov.ModelsResource;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

/**
 * The human tasks of the processes: the todo list of a person in the user's current space, and
 * the update of a task.
 */
@Path("/{app}/generic-application/humantask")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class HumanTaskResource {

    /**
     * Built once in the constructor and shared by every request this resource serves.
     */
    private final Humantask humanTaskClient;

    public HumanTaskResource(Configuration conf, ModelsResource models) {
        this.humanTaskClient = HumanTaskClient.createClient((String) conf.getProperties().get("humantask"));
    }

    /**
     * The tasks of the user's current space that the person (id, or qPersonId when given) is
     * planned on; done tasks only when withDone is set.
     */
    @GET
    @Path("/todolist/{personId}")
    public GJaxbGetTodoListResponse todoList(@Auth DWUser user, @PathParam("personId") String id, @QueryParam("qPersonId") String qid, @QueryParam("withDone") boolean withDone) throws Exception {
        GJaxbGetTodoListResponse response = new GJaxbGetTodoListResponse();
        response.setTodoList(new GJaxbGetTodoListResponse.TodoList());
        try {
            // The qPersonId query parameter wins over the path id, and the id is cleaned so that
            // it compares with the cleaned ends of each plans edge below.
            String personId = Neo4JId.cleanId(qid != null ? qid : id);
            // The service is asked for every task, and all selection by space, person and status
            // happens in the loop below.
            GJaxbGetTodoListResponse all = humanTaskClient.getTodoList(new GJaxbGetTodoList());
            for (GJaxbTask task : all.getTodoList() == null ? List.<GJaxbTask>of() : all.getTodoList().getTask()) {
                String taskId = task.getNode().getId();
                // A task without a plans edge gets a null plan and is skipped by the person check.
                GJaxbEdge plan = task.getPlansEdge() == null ? null : task.getPlansEdge().getEdge();
                GJaxbProperty achieved = GenericModelHelper.findProperty("Achieved", task.getNode().getProperty());
                // Space check: rebuilding the id from the cleaned task id with the user's current
                // collaboration and knowledge space must give back the task id exactly, or the
                // task belongs to another space. A user with no current collaboration skips this
                // check.
                if (user.getCurrentCollaborationName() != null
                        && !Neo4JId.createIdUsingCollaboration(Neo4JId.cleanId(taskId), user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName()).equals(taskId)) {
                    continue;
                }
                // The person may be either the source or the target of the plans edge; both ends
                // are cleaned before comparison.
                if (plan == null || !(personId.equals(Neo4JId.cleanId(plan.getSource().getId())) || personId.equals(Neo4JId.cleanId(plan.getTarget().getId())))) {
                    continue;
                }
                // Example: with withDone false, a task whose Achieved property is "DONE" is
                // dropped, while a task with no Achieved property or with any other value is kept.
                if (withDone || achieved == null || !"DONE".equals(achieved.getValue())) {
                    response.getTodoList().getTask().add(task);
                }
            }
        } catch (Exception e) {
            // If manageError returns instead of throwing, the tasks gathered so far are returned.
            GindWebApplicationException.manageError(e, this);
        }
        return response;
    }

    /** Updates a task; the user's current space is taken when the request names none. */
    @POST
    @Path("/task")
    public GJaxbUpdateTaskResponse updateTask(@Auth DWUser user, GJaxbUpdateTask request) throws Exception {
        // Stays null when the service call fails and manageError returns.
        GJaxbUpdateTaskResponse response = null;
        try {
            // Both names are filled only when the collaboration is missing; a request that names a
            // collaboration keeps its own knowledge space name, even a null one.
            if (request.getCollaborationName() == null) {
                request.setCollaborationName(user.getCurrentCollaborationName());
                request.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
            }
            response = humanTaskClient.updateTask(request);
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return response;
    }
}
