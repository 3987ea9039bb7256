/*
 * Serves the forecasting REST endpoints under /{app}/generic-application/forecast. Each endpoint
 * takes the current collaboration and knowledge space from the authenticated user, delegates to
 * ForecastProjectionService or ProjectionSpaceService, and returns the result serialised as a JSON
 * string. Failures go to GindWebApplicationException.manageError. The six-argument constructor
 * also registers static hooks so that prospective retries, wait-task condition forecasts and live
 * wait refreshes are routed through the same services. The projection-space and proposal endpoints
 * use projectionSpaces, which only that constructor sets.
 */
package fr.belmerix.gind.rio.dw.resources.forecast;

import fr.belmerix.gind.event.interpretation.forecast.ForecastSnapshot;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.rio.dw.resources.gov.CoreResource;
import fr.belmerix.gind.rio.dw.resources.gov.DataSourceConnectionStates;
import fr.belmerix.gind.rio.dw.resources.gov.MetaModelsResource;
import fr.belmerix.gind.rio.dw.resources.gov.ModelsResource;
import fr.belmerix.gind.rio.dw.resources.gov.SystemResource;
import fr.belmerix.gind.websocket.command.WebsocketCommand;
import fr.belmerix.gind.workflow.deduction.ProspectiveRetry;
import fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.WaitTasks;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Forecasting REST API for the generic-application.
 *
 * Exposes the forecast projections ({@link ForecastProjectionService}) and the
 * projection spaces and their proposals ({@link ProjectionSpaceService}).
 */
@Path("/{app}/generic-application/forecast")
@Consumes("application/json")
@Produces("application/json")
public class ForecastProjectionResource {

    /**
     * Comes from ForecastProjectionService.getInstance in both constructors and is shared by every
     * endpoint and every hook registered here.
     */
    private final ForecastProjectionService service;

    /**
     * Stays null unless the six-argument constructor ran; every projection-space and proposal
     * endpoint dereferences it.
     */
    private ProjectionSpaceService projectionSpaces = null;

	/**
     * Only sets up the forecast projection service and the connection states;
     * projection spaces are not available with this constructor.
     */
	public ForecastProjectionResource(Configuration conf, CoreResource core, WebsocketCommand websocket) {
		// The core client is taken from the CoreResource, and the websocket is passed so the
		// service can push to clients.
		this.service = ForecastProjectionService.getInstance(conf, core.getCoreClient(), websocket);
		// Connection state changes are pushed through the websocket.
		DataSourceConnectionStates.setWebsocket(websocket);
	}

	/**
	 * Also sets up the projection spaces, and registers the prospective retry,
	 * the live waits refresh and the condition forecaster of the {@link WaitTasks}.
	 */
    public ForecastProjectionResource(Configuration conf, CoreResource core, ModelsResource models, SystemResource system, MetaModelsResource metaModels, WebsocketCommand websocket) {
        // Chains to the three-argument constructor first, so service exists before it is handed to
        // ProjectionSpaceService.getInstance and ProjectedConditions below.
        this(conf, core, websocket);
        this.projectionSpaces = ProjectionSpaceService.getInstance(conf, core.getCoreClient(), models.getModelsClient(), system.getSystemClient(), metaModels.getMetaModelsClient(), service);
        // The lambdas below capture this local rather than the field, so they always use the
        // instance assigned on the previous line.
        ProjectionSpaceService spaces = this.projectionSpaces;
        // A single ProjectedConditions is shared by LiveWaits and the WaitTasks condition
        // forecaster.
        ProjectedConditions conditions = new ProjectedConditions(service.getCoreClient(), service);
        // Prospective retries are resolved against the objectives manager model of the projection.
        ProspectiveRetry.set((collaboration, model, excluded) ->
            spaces.objectivesManagerModel(collaboration, model, excluded));
        // The "humantask" property is cast to String, so a non-String value fails construction
        // here. The full property map is passed alongside it.
        LiveWaits liveWaits = new LiveWaits(service.getCoreClient(), conditions,
            (String) conf.getProperties().get("humantask"), conf.getProperties());
        // Registers refreshLater as the callback the service runs after projecting, which keeps
        // live waits in step with new projections.
        service.setOnProjected(liveWaits::refreshLater);
        // Before forecasting, the requested knowledge space is resolved through
        // spaces.realKnowledgeSpace, and conditions.forecast receives both the requested and the
        // resolved space.
        WaitTasks.setConditionForecaster((collaboration, knowledgeSpace, condition, source, target) -> conditions.forecast(collaboration, knowledgeSpace,
            spaces.realKnowledgeSpace(collaboration, knowledgeSpace), condition, source, target));
    }

    /**
     * Exposes the shared projection service to the code that builds this resource.
     */
    public ForecastProjectionService getService() {
        return this.service;
    }

    // --- snapshots ----------------------------------------------------------
    @POST
    @Path("/snapshots")
    public String publishSnapshot(@Auth DWUser user, String snapshotJson) throws Exception {
        // The body is parsed with ForecastSnapshot.fromJson, published for the user's
        // collaboration and knowledge space, and the published result is returned through its
        // toJson.
        try {
            return this.service.publishSnapshot(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), ForecastSnapshot.fromJson(snapshotJson)).toJson().toString();
        } catch (Exception e) {
            // If manageError returns instead of throwing, the endpoint returns null. Every handler
            // below follows the same pattern.
            GindWebApplicationException.manageError(e, this);
            return null;
        }
    }

    /**
     * A null, blank or empty-object body restores with a null snapshot; for example " {} " trims
     * to "{}" and is treated as no snapshot. On success the endpoint always answers "{}".
     */
    @POST
    @Path("/snapshots/{forecastId}/restore")
    public String restoreSnapshot(@Auth DWUser user, @PathParam("forecastId") String forecastId,
                                  String snapshotJson) throws Exception {
        try {
            this.service.restoreSnapshot(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), forecastId,
                snapshotJson == null || snapshotJson.isBlank() || snapshotJson.trim().equals("{}")
                    ? null : ForecastSnapshot.fromJson(snapshotJson));
            return "{}";
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
            return null;
        }
    }

    // --- projected conditions: which of them becomes true first ------------
    @POST
    @Path("/projected-conditions")
    public String projectedConditions(@Auth DWUser user, String conditions) throws Exception {
        // A new ProjectedConditions is built per request. The body must be a JSON array, otherwise
        // the JSONArray constructor throws and the error goes to manageError.
        try {
            return new ProjectedConditions(this.service.getCoreClient(), this.service)
                .firstTrue(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), new JSONArray(conditions)).toString();
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
            return null;
        }
    }

    // --- projections: synthesis and history --------------------------------
    @GET
    @Path("/projections")
    public String projections(@Auth DWUser user) throws Exception {
        try {
            // Returns the service's projection synthesis for the user's current collaboration and
            // knowledge space.
            return this.service.projections(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName()).toString();
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
            return null;
        }
    }

    @GET
    @Path("/connections")
    public String connections(@Auth DWUser user) throws Exception {
        try {
            // Connection states are read from the static DataSourceConnectionStates rather than
            // from the projection service.
            return DataSourceConnectionStates.states(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName()).toString();
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
            return null;
        }
    }

    @GET
    @Path("/sensors/{sensorId}/forecasts")
    public String forecastsOfSensor(@Auth DWUser user, @PathParam("sensorId") String sensorId) throws Exception {
        try {
            // The service result is wrapped in a JSONArray, which accepts a collection or an
            // array.
            return new JSONArray(this.service.forecastsOfSensor(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), sensorId)).toString();
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
            return null;
        }
    }

    @GET
    @Path("/sensors/{sensorId}/projections")
    public String lastProjectionsOfSensor(@Auth DWUser user, @PathParam("sensorId") String sensorId) throws Exception {
        try {
            // Same wrapping as for sensor forecasts, applied to the sensor's latest projections.
            return new JSONArray(this.service.lastProjectionsOfSensor(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), sensorId)).toString();
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
            return null;
        }
    }

    @GET
    @Path("/projections/{forecastId}/last")
    public String lastProjection(@Auth DWUser user, @PathParam("forecastId") String forecastId) throws Exception {
        try {
            JSONObject last = this.service.lastProjection(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), forecastId);
            // When there is no last projection the client receives "{}" instead of the text
            // "null".
            return last == null ? "{}" : last.toString();
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
            return null;
        }
    }

    /**
     * limit defaults to 20 when the query parameter is absent and is passed on without bounds
     * checks.
     */
    @GET
    @Path("/projections/{forecastId}")
    public String history(@Auth DWUser user, @PathParam("forecastId") String forecastId, @QueryParam("limit") @DefaultValue("20") int limit) throws Exception {
        try {
            return new JSONArray(this.service.history(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), forecastId, limit)).toString();
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
            return null;
        }
    }

    // --- projection spaces and their proposals -----------------------------
    @POST
    @Path("/projection-spaces")
    public String createProjectionSpace(@Auth DWUser user, String body) throws Exception {
        try {
            // "date" is required because getString throws when it is missing. "threshold" is
            // optional and defaults to 0.5.
            JSONObject json = new JSONObject(body);
            return this.projectionSpaces.create(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(),
                json.getString("date"), json.optDouble("threshold", 0.5)).toString();
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
            return null;
        }
    }

    /**
     * Lists the projection spaces of the user's current collaboration and knowledge space.
     */
    @GET
    @Path("/projection-spaces")
    public String projectionSpaces(@Auth DWUser user) throws Exception {
        try {
            return this.projectionSpaces.list(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName()).toString();
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
            return null;
        }
    }

    /**
     * Returns the proposals produced by the projection spaces for the current collaboration and
     * knowledge space.
     */
    @GET
    @Path("/proposals")
    public String proposals(@Auth DWUser user) throws Exception {
        try {
            return this.projectionSpaces.proposals(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName()).toString();
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
            return null;
        }
    }

    // --- transfer of a proposal's model -------------------------------------
    @POST
    @Path("/proposals/{id}/transfer-model")
    public String transferModel(@Auth DWUser user, @PathParam("id") String proposalId,
                                String modelJson) throws Exception {
        // The model body is forwarded unparsed, and the service's string result is returned as is.
        try {
            return this.projectionSpaces.transferModel(user.getCurrentCollaborationName(),
                user.getCurrentKnowledgeSpaceName(), proposalId, modelJson);
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
            return null;
        }
    }

    // --- notification of a transferred model's deployment ------------------
    @POST
    @Path("/proposals/{id}/deployed")
    public String deployed(@Auth DWUser user, @PathParam("id") String proposalId,
                           String body) throws Exception {
        try {
            // An empty or blank body becomes an empty object, so both solutionId and error reach
            // the service as null.
            JSONObject json = body == null || body.isBlank() ? new JSONObject() : new JSONObject(body);
            return this.projectionSpaces.deployed(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), proposalId,
                json.optString("solutionId", null), json.optString("error", null)).toString();
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
            return null;
        }
    }

    /**
     * This two-variable path also matches /proposals/{id}/transfer-model and
     * /proposals/{id}/deployed. JAX-RS prefers the templates with more literal characters, so
     * those requests go to their own methods. Any other segment is passed through as the decision.
     */
    @POST
    @Path("/proposals/{id}/{decision}")
    public String decide(@Auth DWUser user, @PathParam("id") String id,
                         @PathParam("decision") String decision, String body) throws Exception {
        try {
            // The justification is optional and defaults to null; the deciding user's id is passed
            // along with the decision.
            JSONObject json = body == null || body.isBlank() ? new JSONObject() : new JSONObject(body);
            return this.projectionSpaces.decide(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), id, decision,
                json.optString("justification", null), user.getUserId()).toString();
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
            return null;
        }
    }

    @DELETE
    @Path("/projection-spaces/{id}")
    public String deleteProjectionSpace(@Auth DWUser user, @PathParam("id") String id) throws Exception {
        try {
            // Deletion passes the fixed status "DELETED" and a reason built from the user id, for
            // example "deleted by u42".
            return this.projectionSpaces.delete(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), id,
                "DELETED", "deleted by " + user.getUserId()).toString();
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
            return null;
        }
    }

}
