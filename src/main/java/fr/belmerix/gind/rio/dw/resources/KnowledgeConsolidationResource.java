/*
 * Exposes knowledge-base consolidation over HTTP through a KnowledgeConsolidationService built
 * from the models resource's clients. It lists mechanisms, reports functions and objectives
 * without links, proposes links using chosen mechanisms, creates accepted links, and asks the AI
 * chatbot to score one function-objective pair. Every request works in the caller's current
 * collaboration and knowledge space. The JSON shapes chain together: each proposed link carries
 * functionId, objectiveId and pertinence, which is exactly what apply reads, and
 * semantic-pertinence reads the same two ids.
 */
package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQuery;
import fr.belmerix.gind.governance.consolidation.ConsolidationMechanism;
import fr.belmerix.gind.governance.consolidation.ConsolidationReport;
import fr.belmerix.gind.governance.consolidation.KnowledgeConsolidationService;
import fr.belmerix.gind.governance.consolidation.KnowledgeGraph;
import fr.belmerix.gind.governance.consolidation.ProposedLink;
import fr.belmerix.gind.rio.dw.resources.gov.AIChatbotResource;
import fr.belmerix.gind.rio.dw.resources.gov.ModelsResource;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Knowledge base consolidation: isolated element report, candidate link proposals. */
@Path("/{app}/generic-application/knowledge-consolidation")
public class KnowledgeConsolidationResource {

	// Instruction given to the model estimating, on their names and
	// descriptions alone, how much a function reaches an objective, on an
	// explained anchored scale.
	private static final String SEMANTIC_PERTINENCE_INSTRUCTIONS =
			"You estimate how much a function of a collaboration satisfies an objective, from what their names "
					+ "and their descriptions mean. Judge the function alone, as if no other function were available, "
					+ "and be demanding: most functions only partly reach an objective. Use this scale, and any "
					+ "decimal between its levels:\n"
					+ "0: the function does nothing for the objective.\n"
					+ "0.2: it helps only indirectly, or only prepares what reaches the objective.\n"
					+ "0.4: it reaches a part of the objective, other functions are needed for the rest.\n"
					+ "0.6: it reaches the objective in the usual cases, and fails in some common ones.\n"
					+ "0.8: it reaches the objective in nearly every case, with a minor limit.\n"
					+ "1: on its own it always fully reaches the objective, without any limit.\n"
					+ "Check in this order:\n"
					+ "1. Does the function act on the very thing the objective is about? If not, the answer is 0.\n"
					+ "2. Does it act at the right moment? An objective which prevents something is reached before it "
					+ "happens, one which treats it after it happened. A function which only acts at the other moment "
					+ "gets at most 0.2.\n"
					+ "3. Otherwise find what the function leaves undone or when it fails, and choose the level this "
					+ "limit leads to. Answer with a JSON object only: "
					+ "{\"explanation\": one short sentence giving the reason of this level, "
					+ "\"pertinence\": a decimal between 0 and 1}.";

	/**
	 * A single service per resource instance, created in the constructor and shared by every
	 * request.
	 */
	private final KnowledgeConsolidationService service;
	private final AIChatbotResource chatbot;

	public KnowledgeConsolidationResource(ModelsResource modelsResource, AIChatbotResource chatbot) {
		this.service = new KnowledgeConsolidationService(modelsResource.getCoreClient(),
				modelsResource.getModelsClient());
		this.chatbot = chatbot;
	}

	/**
	 * Returns the id, name and description of each mechanism, in the order the service's manager
	 * lists them.
	 */
	@GET
	@Path("/mechanisms")
	@Produces(MediaType.APPLICATION_JSON)
	public String mechanisms(@Auth DWUser user) {
		JSONArray mechanisms = new JSONArray();
		for (ConsolidationMechanism mechanism : service.getManager().getMechanisms()) {
			mechanisms.put(new JSONObject()
					.put("id", mechanism.getId())
					.put("name", mechanism.getName())
					.put("description", mechanism.getDescription()));
		}
		return mechanisms.toString();
	}

	@GET
	@Path("/report")
	@Produces(MediaType.APPLICATION_JSON)
	public String report(@Auth DWUser user) throws Exception {
		// Both arrays are put first, empty, so the response always has them; putIsolated then
		// appends through getJSONArray, which throws if a key is missing.
		JSONObject result = new JSONObject().put("isolatedFunctions", new JSONArray())
				.put("isolatedObjectives", new JSONArray());
		putIsolated(result, service.isolated(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName()));
		return result.toString();
	}

	/**
	 * Precondition: result already holds the "isolatedFunctions" and "isolatedObjectives" arrays.
	 */
	private static void putIsolated(JSONObject result, ConsolidationReport report) {
		for (KnowledgeGraph.Node function : report.isolatedFunctions()) {
			result.getJSONArray("isolatedFunctions").put(
					new JSONObject().put("id", function.id()).put("name", function.name()));
		}
		for (KnowledgeGraph.Node objective : report.isolatedObjectives()) {
			result.getJSONArray("isolatedObjectives").put(
					new JSONObject().put("id", objective.id()).put("name", objective.name()));
		}
	}

	@POST
	@Path("/propose")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String propose(@Auth DWUser user, String request) throws Exception {
		List<String> mechanismIds = new ArrayList<>();
		// The "mechanisms" key is required (getJSONArray throws if it is absent); ids are
		// converted with toString, so numeric ids become strings.
		new JSONObject(request).getJSONArray("mechanisms").forEach(id -> mechanismIds.add(id.toString()));
		JSONObject result = new JSONObject().put("links", new JSONArray())
				.put("isolatedFunctions", new JSONArray()).put("isolatedObjectives", new JSONArray());
		// With no mechanism chosen, the three empty arrays are returned without calling the
		// service.
		if (mechanismIds.isEmpty()) return result.toString();
		ConsolidationReport report = service.propose(user.getCurrentCollaborationName(),
				user.getCurrentKnowledgeSpaceName(), mechanismIds);
		for (ProposedLink link : report.links()) {
			// Every proposed link is sent with a pertinence of 0.1, whatever its mechanism;
			// effects are written as enum names.
			result.getJSONArray("links").put(new JSONObject()
					.put("functionId", link.functionId()).put("functionName", link.functionName())
					.put("objectiveId", link.objectiveId()).put("objectiveName", link.objectiveName())
					.put("mechanismId", link.mechanismId()).put("pertinence", 0.1)
					.put("effects", new JSONArray(link.effects().stream()
							.map(Enum::name).toList()))
					.put("reasons", new JSONArray(link.reasons())));
		}
		// The isolated elements come from the same report and are appended after the links.
		putIsolated(result, report);
		return result.toString();
	}

	@POST
	@Path("/apply")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String apply(@Auth DWUser user, String request) throws Exception {
		List<KnowledgeConsolidationService.Link> links = new ArrayList<>();
		JSONArray jsonLinks = new JSONObject(request).getJSONArray("links");
		for (int i = 0; i < jsonLinks.length(); i++) {
			// A missing pertinence defaults to 0.1, the value propose emits, and is then clamped
			// to [0, 1]: 1.4 becomes 1 and -0.2 becomes 0. Both ids are required.
			double pertinence = jsonLinks.getJSONObject(i).optDouble("pertinence", 0.1);
			links.add(new KnowledgeConsolidationService.Link(
					jsonLinks.getJSONObject(i).getString("functionId"),
					jsonLinks.getJSONObject(i).getString("objectiveId"),
					Math.max(0, Math.min(1, pertinence))));
		}
		// The response is only the count the service reports, as {"created": n}.
		int created = service.apply(user.getCurrentCollaborationName(),
				user.getCurrentKnowledgeSpaceName(), links);
		return new JSONObject().put("created", created).toString();
	}

	/** Estimates how well a function meets an objective from what the
	 *  two mean: names and descriptions are read by the AI chatbot,
	 *  anchored to a scale of explained levels. */
	@POST
	@Path("/semantic-pertinence")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String semanticPertinence(@Auth DWUser user, String request) throws Exception {
		JSONObject link = new JSONObject(request);
		GJaxbQuery query = new GJaxbQuery();
		query.setSystemMessage(SEMANTIC_PERTINENCE_INSTRUCTIONS);
		// The scale goes in the system message; the user message sends one line per node, each
		// built by describe().
		query.getUserMessage().add("Function: " + describe(user, link.getString("functionId"))
				+ "\nObjective: " + describe(user, link.getString("objectiveId")));
		String response = chatbot.query(user, query).getResponse();
		// Keeps only the text from the first '{' to the last '}', so a reply like "Sure: {...}
		// Done." parses as "{...}". A reply with no braces makes substring throw.
		JSONObject answer = new JSONObject(response.substring(response.indexOf('{'),
				response.lastIndexOf('}') + 1));
		// Clamped, then rounded to two decimals: 0.876 becomes Math.round(87.6) / 100 = 0.88. A
		// missing explanation is sent as an empty string.
		double pertinence = Math.max(0, Math.min(1, answer.getDouble("pertinence")));
		return new JSONObject().put("pertinence", Math.round(pertinence * 100.0) / 100.0)
				.put("explanation", answer.optString("explanation")).toString();
	}

	private String describe(DWUser user, String nodeId) throws Exception {
		KnowledgeGraph.Node node = service.node(user.getCurrentCollaborationName(),
				user.getCurrentKnowledgeSpaceName(), nodeId);
		// A null or blank description leaves the name alone, e.g. "Pump", otherwise "Pump (moves
		// water)".
		String description = node.property("description");
		return node.name() + (description == null || description.isBlank() ? ""
				: " (" + description + ")");
	}
}
