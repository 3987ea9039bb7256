package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.generic.application.users.DWUser;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Indoor pedestrian network generation for a building drawn on the map
 * (footprint), from its indoor 2D plans and/or its indoor 3D model sections.
 */
@Path("/{app}/generic-application/indoor-pedestrian-network")
public class IndoorPedestrianNetworkResource {

	private static final Logger LOG = LoggerFactory.getLogger(IndoorPedestrianNetworkResource.class);

	/**
	 * Generates the indoor pedestrian network of a building and returns the
	 * graph as JSON (nodes, edges and levels). Answers 422 when the building has
	 * no footprint, no usable plan or model, or when no path could be read.
	 */
	@POST
	@Path("/generate")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String generate(@Auth DWUser user, String request) throws Exception {
		JSONObject body = new JSONObject(request);
		JSONArray footprint = body.optJSONArray("points");
		// At least three points are needed to enclose an area.
		if (footprint == null || footprint.length() < 3) {
			throw failure("The building has no footprint: draw it on the map first.");
		}
		JSONArray imagePlans = body.optJSONArray("plans");
		List<IndoorPlanReader.PlanInput> planInputs = new ArrayList<>();
		for (int i = 0; imagePlans != null && i < imagePlans.length(); i++) {
			JSONObject planIn = imagePlans.optJSONObject(i);
			// A missing plan object or image gives "", which the comma test below skips.
			String dataUrl = planIn != null ? planIn.optString("image", "") : "";
			// data URL: the base64 payload follows the first comma
			int comma = dataUrl.indexOf(',');
			// No comma, or a comma in first position, means there is no data URL header; the plan
			// is skipped.
			if (comma <= 0) continue;
			BufferedImage image = ImageIO
					.read(new ByteArrayInputStream(Base64.getDecoder().decode(dataUrl.substring(comma + 1))));
			// ImageIO returns null for unknown formats, so such plans are dropped silently. An
			// invalid base64 payload is not caught and fails the whole request.
			if (image != null) {
				// Default name uses the position in the request, starting at 1, so "Level 3" is
				// the third entry even when earlier ones were skipped.
				planInputs.add(new IndoorPlanReader.PlanInput(planIn.optString("name", "Level " + (i + 1)),
						planIn.optDouble("altitude", 0), image, null));
			}
		}
		JSONArray sections = body.optJSONArray("sections");
		if (planInputs.isEmpty() && (sections == null || sections.isEmpty())) {
			throw failure("The building has neither a readable indoor 2D plan nor an indoor 3D model.");
		}

		String entityId = body.optString("id", body.optString("name", "building"));
		// Each run of non-alphanumeric characters becomes one underscore, e.g. "Bât. A-1" gives
		// "indoor_B_t_A_1".
		String idPrefix = "indoor_" + entityId.replaceAll("[^A-Za-z0-9]+", "_");
		JSONObject network = IndoorPedestrianNetwork.build(planInputs, sections, body.optJSONArray("stairs"), footprint,
				body.optJSONObject("config2D"), idPrefix);
		// Nodes without edges count as a failure: a network with no path is not returned.
		if (network.getJSONArray("edges").isEmpty()) {
			throw failure("No path could be read from the indoor 2D plans or the 3D model of the building.");
		}
		LOG.info("Indoor pedestrian network of '{}': {} node(s), {} path(s) on {} level(s)",
				body.optString("name"), network.getJSONArray("nodes").length(),
				network.getJSONArray("edges").length(), network.getJSONArray("levels").length());
		return network.toString();
	}

	/**
	 * 422 with a plain-text message shown as it is to the user; it is returned so callers write
	 * "throw failure(...)".
	 */
	private static WebApplicationException failure(String message) {
		return new WebApplicationException(Response.status(422).type(MediaType.TEXT_PLAIN).entity(message).build());
	}
}
