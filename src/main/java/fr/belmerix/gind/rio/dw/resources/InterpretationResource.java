package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.commons.utils.activity.InterpretationActivity;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.ll.LLManager;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.json.JSONObject;

/**
 * Processing activity resource: {@code /quiet} lets a caller await the
 * instant where no model interpretation ({@link InterpretationActivity})
 * and no CEP fixpoint computation ({@link LLManager}) is pending or running.
 */
@Path("/{app}/generic-application/interpretation")
@Produces(MediaType.APPLICATION_JSON)
public class InterpretationResource {

	/** Silence window of the interpretation activity. */
	private static final long QUIET_MILLIS = 500L;
	/**
	 * Caps the caller's timeout so one request cannot hold a thread longer than a minute.
	 */
	private static final long MAX_TIMEOUT_MILLIS = 60_000;

	/**
	 * Waits, until the timeout (15 s by default, 60 s at most), for the
	 * interpretation to be quiet, the fixpoints to be idle, and the
	 * interpretation to be still quiet afterwards.
	 */
	@GET
	@Path("/quiet")
	public String quiet(@Auth DWUser user, @QueryParam("timeout") Long timeoutParam) throws Exception {
		String app = user.getCurrentCollaborationName();
		String instance = user.getCurrentKnowledgeSpaceName();
		long started = System.currentTimeMillis();
		// Negative timeouts become 0, which means one check is never made and the answer is false
		// at once; e.g. timeout=120000 gives 60000.
		long deadline = started + Math.min(MAX_TIMEOUT_MILLIS, Math.max(0,
				timeoutParam == null ? 15_000 : timeoutParam.longValue()));
		boolean reached = false;
		// All three conditions are checked again on each pass: a new interpretation started by a
		// fixpoint resets the wait instead of ending it.
		while (!reached && System.currentTimeMillis() < deadline) {
			long left = deadline - System.currentTimeMillis();
			// Math.max(1, …) keeps the fixpoint wait positive even when the deadline has just
			// passed.
			reached = InterpretationActivity.awaitQuiet(app, instance, QUIET_MILLIS, left)
					&& LLManager.getInstance().awaitFixpointsIdle(app, instance,
							Math.max(1, deadline - System.currentTimeMillis()))
					&& InterpretationActivity.isQuiet(app, instance, QUIET_MILLIS);
		}
		// waitedMillis is measured even on timeout, so callers can tell a quick answer from one
		// that used up the time.
		return new JSONObject().put("quiet", reached).put("waitedMillis",
				System.currentTimeMillis() - started).toString();
	}
}
