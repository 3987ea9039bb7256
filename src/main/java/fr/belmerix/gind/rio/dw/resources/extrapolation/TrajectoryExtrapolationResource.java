/*
 * Serves the trajectory extrapolation of the caller's current collaboration and knowledge space as
 * JSON over HTTP, and lets the caller switch it on or off or restart it. Every endpoint passes the
 * authenticated user's current collaboration and knowledge space names to the one shared service
 * instance. The GET answer also gives the WebSocket topic on which later extrapolations are
 * pushed, so a client can load a snapshot and then follow updates.
 */
package fr.belmerix.gind.rio.dw.resources.extrapolation;

import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.websocket.command.WebsocketCommand;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.json.JSONObject;

/** REST surface of the trajectory extrapolation: the current extrapolations, and the switches of the extrapolation. */
@Path("/{app}/generic-application/extrapolation")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class TrajectoryExtrapolationResource {

    private final TrajectoryExtrapolationService service;

    public TrajectoryExtrapolationResource(CoreGov coreClient, WebsocketCommand websocket) {
        // getInstance builds the service only on its first call, so the coreClient and websocket
        // given to any later resource are ignored.
        this.service = TrajectoryExtrapolationService.getInstance(coreClient, websocket);
    }

    @GET
    public String extrapolations(@Auth DWUser user) {
        // Snapshot for the user's knowledge space: the push topic, the fixed horizon, whether
        // extrapolation is on, and the latest stored extrapolation of each carrier. The service
        // builds the topic from the same two names.
        return new JSONObject()
                .put("topic", TrajectoryExtrapolationService.topic(user.getCurrentCollaborationName(),
                        user.getCurrentKnowledgeSpaceName()))
                .put("horizon", TrajectoryExtrapolationService.HORIZON)
                .put("enabled", service.isEnabled(user.getCurrentCollaborationName(),
                        user.getCurrentKnowledgeSpaceName()))
                .put("extrapolations", service.extrapolations(user.getCurrentCollaborationName(),
                        user.getCurrentKnowledgeSpaceName()))
                .toString();
    }

    /** {enabled:true|false}: switches the extrapolation of the user's knowledge space on or off. */
    @POST
    @Path("/enabled")
    public String enabled(@Auth DWUser user, String body) {
        // A missing "enabled" key counts as true, so a body of {} switches extrapolation on. A
        // body that is not a JSON object makes the JSONObject constructor throw.
        boolean enabled = new JSONObject(body).optBoolean("enabled", true);
        service.setEnabled(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), enabled);
        // Echoes the value that was applied, including the default.
        return new JSONObject().put("enabled", enabled).toString();
    }

    /** Restarts the trajectories (position history, current extrapolations, territories reading). */
    @POST
    @Path("/reset")
    public String reset(@Auth DWUser user, String body) {
        // The request body is not read. Any body, or none, resets the space.
        service.reset(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName());
        return new JSONObject().put("reset", true).toString();
    }
}
