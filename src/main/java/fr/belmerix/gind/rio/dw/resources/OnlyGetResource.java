package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.commons.utils.date.LocalDateTimeHelper;
import fr.belmerix.gind.commons.utils.date.UseCaseClock;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.system_gov.GJaxbGetAllCollaborations;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpacesInCollaboration;
import fr.belmerix.gind.humantask.GJaxbGetTodoListResponse;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.humantask.GJaxbUpdateTask;
import fr.belmerix.gind.humantask.GJaxbUpdateTaskResponse;
import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.rio.dw.resources.gov.ModelsResource;
import fr.belmerix.gind.rio.dw.resources.gov.SystemResource;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/{app}/generic-application/onlyget")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class OnlyGetResource {
    private static Logger LOG = LoggerFactory.getLogger(OnlyGetResource.class.getName());
    /**
     * Property that holds the output variables as serialized JSON.
     */
    private static final String OUTPUT_PROPERTIES = "Output Properties";
    private Configuration conf = null;
    private Humantask htClient = null;
    private ModelsResource modelsResource = null;
    private HumanTaskResource humanResource = null;
    /**
     * Its system client lists the collaborations and their knowledge spaces during parameter
     * checks.
     */
    private SystemResource systemResource = null;

    public OnlyGetResource(Configuration conf, ModelsResource modelsResource, HumanTaskResource humanResource, SystemResource systemResource) throws Exception {
        this.conf = conf;
        this.modelsResource = modelsResource;
        this.humanResource = humanResource;
        this.systemResource = systemResource;
    }

    @GET
    @Path("/checkTaskDone")
    public String checkTaskDone(@Auth DWUser user, @QueryParam("personId") String personId, @QueryParam("taskName") String taskName, @QueryParam("collaborationName") String collaborationName, @QueryParam("knowledgeSpaceName") String knowledgeSpaceName,
            @QueryParam("outputName") List<String> outputNames, @QueryParam("outputValue") List<String> outputValues) throws Exception {

        // Parameters check
        checkCollaborationAndKnowledgeSpace(collaborationName, knowledgeSpaceName);
        // The earlier check has already rejected a null or blank collaborationName, so this equals
        // call cannot see null; admins may act on any collaboration.
        if (!user.isAdmin() && !collaborationName.equals(user.getCurrentCollaborationName())) {
            throw new Exception("Insufficient rights on collaboration '" + collaborationName + "'");
        }

        DWUser defaultAdmin = new DWUser(SystemResource.getDEFAULT_ADMIN(), true, null);
        defaultAdmin.setCurrentCollaborationName(collaborationName);
        defaultAdmin.setCurrentKnowledgeSpaceName(knowledgeSpaceName);
        GJaxbGetTodoListResponse todoListResponse = this.humanResource.todoList(defaultAdmin, personId, personId, false);

        // Find the task
        GJaxbTask taskFound = null;
        for (GJaxbTask task : todoListResponse.getTodoList().getTask()) {
            String name = GenericModelHelper.getName(task.getNode());
            // A null taskName never matches, so it ends in the "No task" exception below.
            if (name != null && taskName != null && name.trim().equals(taskName.trim())) {
                taskFound = task;
                break;
            }
        }
        if (taskFound == null) {
            throw new Exception("No task with name '" + taskName + "' found");
        }

        // Apply the output variables on the task node
        setOutputVariables(taskFound.getNode(), taskName, outputNames, outputValues);

        // Mark the task as accepted and done
        GenericModelHelper.findProperty("Acceptance", taskFound.getNode().getProperty(), true).setValue("ACCEPT");
        GenericModelHelper.findProperty("Achieved", taskFound.getNode().getProperty(), true).setValue("DONE");
        // The end time comes from the use-case clock of this collaboration and knowledge space,
        // written as an ISO string.
        GenericModelHelper.findProperty("end", taskFound.getNode().getProperty(), true).setValue(LocalDateTimeHelper.isoString(UseCaseClock.localDateTime(collaborationName, knowledgeSpaceName)));

        GJaxbUpdateTask request = new GJaxbUpdateTask();
        request.setCollaborationName(collaborationName);
        request.setKnowledgeSpaceName(knowledgeSpaceName);
        request.setTask(taskFound);
        request.setDeployedTaskId(taskFound.getDeployedTaskId());

        // The task node with its edited properties, together with its deployed task id, is what
        // the update carries.
        GJaxbUpdateTaskResponse response = this.humanResource.updateTask(defaultAdmin, request);

        return JSONJAXBContext.getInstance().marshallAnyElement(response);
    }

    /**
     * Names are matched exactly and case-sensitively; each failure message lists the names that
     * exist to help the caller.
     */
    private void checkCollaborationAndKnowledgeSpace(String collaborationName, String knowledgeSpaceName) throws Exception {
        if (collaborationName == null || collaborationName.isBlank()) {
            throw new Exception("Parameter 'collaborationName' is required");
        }
        if (knowledgeSpaceName == null || knowledgeSpaceName.isBlank()) {
            throw new Exception("Parameter 'knowledgeSpaceName' is required");
        }

        // Check and find the collaboration by its name (exact match)
        GJaxbNode collaboration = null;
        List<String> collaborationNames = new ArrayList<>();
        // The loop does not stop at a match, so if several collaborations share the name, the last
        // one listed is used.
        for (GJaxbNode node : (List<GJaxbNode>) (List) this.systemResource.getSystemClient().getAllCollaborations(new GJaxbGetAllCollaborations()).getNode()) {
            String name = GenericModelHelper.getName(node);
            collaborationNames.add(name);
            if (collaborationName.equals(name)) {
                collaboration = node;
            }
        }
        if (collaboration == null) {
            throw new Exception("No collaboration named '" + collaborationName + "' (exact name expected). Available: " + collaborationNames);
        }

        // Check the knowledge space in that collaboration
        GJaxbGetKnowledgeSpacesInCollaboration ksReq = new GJaxbGetKnowledgeSpacesInCollaboration();
        ksReq.setCollaborationId(collaboration.getId());
        List<String> knowledgeSpaceNames = new ArrayList<>();
        // Returns as soon as one knowledge space of the found collaboration has the exact name;
        // otherwise the exception after the loop is thrown.
        for (GJaxbNode node : this.systemResource.getSystemClient().getKnowledgeSpacesInCollaboration(ksReq).getNode()) {
            String name = GenericModelHelper.getName(node);
            knowledgeSpaceNames.add(name);
            if (knowledgeSpaceName.equals(name)) {
                return;
            }
        }
        throw new Exception("No knowledge space named '" + knowledgeSpaceName + "' in collaboration '" + collaborationName + "' (exact name expected). Available: " + knowledgeSpaceNames);
    }

    /**
     * Sets the output variables declared by the task on its node: out of the "outputName"/"outputValue" query
     * parameters, sets the "value" of the output variables whose "name" is one of the provided output names.
     */
    private void setOutputVariables(GJaxbNode taskNode, String taskName, List<String> outputNames, List<String> outputValues) throws Exception {
        // A missing list counts as zero. Two names with one value throw "2 outputName for 1
        // outputValue"; no pairs at all leaves the node untouched.
        int nbNames = outputNames == null ? 0 : outputNames.size();
        int nbValues = outputValues == null ? 0 : outputValues.size();
        if (nbNames != nbValues) {
            throw new Exception("Task '" + taskName + "': " + nbNames + " outputName for " + nbValues + " outputValue, they must go by pairs");
        }
        if (nbNames == 0) {
            return;
        }

        GJaxbProperty outputProperties = GenericModelHelper.findProperty(OUTPUT_PROPERTIES, taskNode.getProperty());

        JSONArray variables = new JSONArray();
        // A missing or blank property gives an empty array. Any requested name then fails the
        // lookup below, because at least one pair is present at this point.
        if (outputProperties != null && outputProperties.getValue() != null && !outputProperties.getValue().trim().isEmpty()) {
            variables = new JSONArray(outputProperties.getValue());
        }

        for (int o = 0; o < nbNames; o++) {
            // Names are trimmed but values are not; a null entry becomes the empty string.
            String varName = outputNames.get(o) == null ? "" : outputNames.get(o).trim();
            String varValue = outputValues.get(o) == null ? "" : outputValues.get(o);
            JSONArray variable = null;
            for (int i = 0; i < variables.length(); i++) {
                // First variable whose "name" field equals the requested name. Entries that are
                // not arrays make getJSONArray throw a JSONException.
                if (varName.equals(findField(variables.getJSONArray(i), "name"))) {
                    variable = variables.getJSONArray(i);
                    break;
                }
            }
            if (variable == null) {
                throw new Exception("No output variable '" + varName + "' in task '" + taskName + "'. Available: " + getVariableNames(variables));
            }
            // Overwrites the variable's "value" field, or appends one if the variable has none.
            setField(variable, "value", varValue);
            LOG.debug("checkTaskDone: task '{}' output '{}' = '{}'", taskName, varName, varValue);
        }

        if (outputProperties == null) {
            outputProperties = new GJaxbProperty();
            outputProperties.setName(OUTPUT_PROPERTIES);
            taskNode.getProperty().add(outputProperties);
        }
        // The whole array is written back as text, replacing the property's previous value.
        outputProperties.setValue(variables.toString());
    }

    /**
     * Returns the "value" of the first object whose "name" equals the given name, skipping entries
     * that are not objects; null if there is no such object or it has no value. For
     * [{"name":"name","value":"score"},{"name":"value","value":"3"}], asking for "name" gives
     * "score".
     */
    private static String findField(JSONArray entry, String name) {
        for (int i = 0; i < entry.length(); i++) {
            JSONObject p = entry.optJSONObject(i);
            if (p != null && name.equals(p.optString("name"))) {
                return p.optString("value", null);
            }
        }
        return null;
    }

    /**
     * With the example above, setting "value" to "5" replaces "3" in place; an entry without a
     * "value" object gets {"name":"value","value":"5"} appended.
     */
    private static void setField(JSONArray entry, String name, String value) {
        for (int i = 0; i < entry.length(); i++) {
            JSONObject p = entry.optJSONObject(i);
            if (p != null && name.equals(p.optString("name"))) {
                p.put("value", value);
                return;
            }
        }
        entry.put(new JSONObject().put("name", name).put("value", value));
    }

    /**
     * Used only for the error message; a variable without a name field adds null to the list.
     */
    private static List<String> getVariableNames(JSONArray variables) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < variables.length(); i++) {
            names.add(findField(variables.getJSONArray(i), "name"));
        }
        return names;
    }
}
