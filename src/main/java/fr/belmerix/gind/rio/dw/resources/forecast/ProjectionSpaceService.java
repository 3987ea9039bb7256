package fr.belmerix.gind.rio.dw.resources.forecast;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;

import fr.belmerix.gind.campaign.manager.CampaignManagerItf;
import fr.belmerix.gind.commons.utils.date.UseCaseClock;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbPublishSyncEffectiveDomain;
import fr.belmerix.gind.gov.meta_models_gov.MetaModelsGov;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishMode;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishOptions;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.gov.system_gov.GJaxbAddKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbAddKnowledgeSpaceResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpaceByNameInCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.SystemGov;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveDomain;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;
import fr.belmerix.gind.storage.mongodb.StorageImpl;
import fr.belmerix.gind.workflow.report.GJaxbDeductionProgress;
import fr.belmerix.gind.workflow.report.GJaxbDeductionReport;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>ProjectionSpaceService</code> materializes the projected situation of
 * the forecasts in a <b>projection space</b>: a new knowledge space holding a
 * copy of the data of the <i>real</i> project, in which:
 * <ul>
 * <li>every node whose forecast share reaches the threshold at the projected
 * date is activated: freezing status (<b>FREEZE</b>) removed, <b>ACTIVE</b>
 * status added plus the status telling that it comes from the projection
 * (<b>PROJECTED_ACTIVE</b>), its projected appearance recorded on it
 * (<b>projectedAt</b>);</li>
 * <li>the <b>risks</b> get the probability of the central curve, in PRECISE
 * FIXED mode, with the <b>PROJECTED_ACTIVE</b> status.</li>
 * </ul>
 * <p>
 * The real project is never touched: only the copy is.
 * <p>
 * The space and its origin link are registered in Mongo (collection
 * <b>projectionSpaces</b>), so the solutions deduced in the space can go back
 * to the real project.
 */
public class ProjectionSpaceService {
	private static final Logger LOG = LoggerFactory.getLogger(ProjectionSpaceService.class.getName());
	public static final String COLLECTION = "projectionSpaces";
	public static final String PROJECTED_AT = "projectedAt";

	public static final String TOO_LATE = "TOO_LATE";
	public static final String PENDING = "PENDING";
	public static final String DEFERRED = "DEFERRED";
	public static final String APPROVED = "APPROVED";
	public static final String REFUSED = "REFUSED";
	public static final String EXPIRED = "EXPIRED";
	public static final String REPLACED = "REPLACED";
	public static final String TRANSFERRING = "TRANSFERRING";
	public static final String DEPLOYED = "DEPLOYED";
	public static final String TRANSFERRED = "TRANSFERRED";
	public static final String ANTICIPATED = "anticipated by forecast";
	/**
	 * Short human rendering of a stored date ("2026-07-15T12:15:00" ->
	 * "07-15 12:15") for the proposal reasoning.
	 */
	private static String shortDate(String date) {
		// The start is capped at 5 and the end at 16 by the string length. A string of 5
		// characters or fewer gives an empty string.
		return date == null ? "" : date.replace('T', ' ').substring(Math.min(5, date.length()),
				Math.min(16, date.length()));
	}

	/** How long before the first deadline a deferred proposal comes back */
	private static final long DEFER_RETURN_MINUTES = 60;

	private static ProjectionSpaceService INSTANCE = null;

	private final CoreGov core;
	private final ModelsGov models;
	private final SystemGov system;
	private final MetaModelsGov metaModels;
	private final ForecastProjectionService forecasts;
	private final Map<String, Object> mongoContext;
	private MongoCollection<Document> collection = null;
	/** campaign-manager client used to record the prospective decisions */
	private CampaignManagerItf campaigns = null;
	private final ScheduledExecutorService expirations = Executors
			.newSingleThreadScheduledExecutor(r -> {
				Thread thread = new Thread(r, "projection-spaces");
				thread.setDaemon(true);
				return thread;
			});

	/**
	 * The first call fixes the dependencies. Later calls return the same instance and ignore their
	 * arguments.
	 */
	public static synchronized ProjectionSpaceService getInstance(Configuration conf, CoreGov core,
			ModelsGov models, SystemGov system, MetaModelsGov metaModels, ForecastProjectionService forecasts) {
		if (INSTANCE == null) {
			INSTANCE = new ProjectionSpaceService(conf, core, models, system, metaModels, forecasts);
		}
		return INSTANCE;
	}

	/**
	 * @param knowledgeSpaceName name of a projection space
	 * @return the real project the solutions deduced in that space ship to
	 *         (record kept at creation time); the given space itself when
	 *         unknown
	 */
	public String realKnowledgeSpace(String collaborationName, String knowledgeSpaceName) {
		try {
			org.bson.Document record = collection()
					.find(com.mongodb.client.model.Filters.and(
							com.mongodb.client.model.Filters.eq("collaborationName", collaborationName),
							com.mongodb.client.model.Filters.eq("projectionKnowledgeSpaceName", knowledgeSpaceName)))
					.first();
			// An unknown space, or any lookup failure, falls back to the given name, so a real
			// project maps to itself.
			return record != null && record.getString("knowledgeSpaceName") != null
					? record.getString("knowledgeSpaceName")
					: knowledgeSpaceName;
		} catch (Exception e) {
			return knowledgeSpaceName;
		}
	}

	/**
	 * @param knowledgeSpaceName project (or projection space) name
	 * @return last date that the latest projections of the project cover
	 */
	public String horizon(String collaborationName, String knowledgeSpaceName) throws Exception {
		String horizon = null;
		JSONArray projections = this.forecasts.projections(collaborationName, knowledgeSpaceName)
				.optJSONArray("projections");
		// The horizon is the latest last date across the central curves. Projections without a
		// snapshot or central curve are skipped.
		for (int i = 0; projections != null && i < projections.length(); i++) {
			JSONObject p = projections.getJSONObject(i);
			JSONArray curve = p.optJSONObject("snapshot") == null
					|| p.getJSONObject("snapshot").optJSONObject("curves") == null
							? null
							: p.getJSONObject("snapshot").getJSONObject("curves")
									.optJSONArray(p.optString("centralCurve"));
			if (curve != null && !curve.isEmpty()) {
				String last = curve.getJSONObject(curve.length() - 1).optString("date");
				// The dates are compared as strings. This holds only while they share one ISO
				// format.
				horizon = horizon != null && last.compareTo(horizon) <= 0 ? horizon : last;
			}
		}
		// The result is cut to 19 characters, giving seconds precision without fractions or
		// offset.
		return horizon == null ? null : horizon.substring(0, Math.min(19, horizon.length()));
	}

	/** The forecast share threshold of the alert definition of the project */
	public double shareThreshold(String collaborationName, String knowledgeSpaceName) {
		return alertDefinitionValue(collaborationName, knowledgeSpaceName, "forecastShareThreshold");
	}

	/** The risk probability threshold of the alert definition of the project */
	public double riskProbabilityThreshold(String collaborationName, String knowledgeSpaceName) {
		return alertDefinitionValue(collaborationName, knowledgeSpaceName, "riskProbabilityThreshold");
	}

	/**
	 * Restores the supervision configuration of the project from the given
	 * settings. The configuration is taken from the dedicated "configuration"
	 * branch of the settings when it exists.
	 */
	public void restoreSupervisionSettings(String collaborationName, String knowledgeSpaceName, JSONObject settings)
			throws Exception {
		GJaxbGetKnowledgeSpaceByNameInCollaboration request = new GJaxbGetKnowledgeSpaceByNameInCollaboration();
		request.setCollaborationName(collaborationName);
		request.setKnowledgeSpaceName(knowledgeSpaceName);
		GJaxbNode project = this.system.getKnowledgeSpaceByNameInCollaboration(request).getNode();
		if (project == null) {
			throw new Exception("No project in " + collaborationName + "/" + knowledgeSpaceName);
		}
		GJaxbProperty property = GenericModelHelper.findProperty("supervision configuration",
				project.getProperty());
		if (property == null) {
			property = new GJaxbProperty();
			property.setName("supervision configuration");
			project.getProperty().add(property);
		}
		// An existing value that is not a JSON object is discarded and replaced.
		JSONObject configuration = property.getValue() == null
				|| !property.getValue().trim().startsWith("{")
						? new JSONObject() : new JSONObject(property.getValue());
		// A "configuration" branch replaces the whole stored configuration. The flags below are
		// then applied on top of it.
		if (settings.optJSONObject("configuration") != null) {
			configuration = new JSONObject(settings.getJSONObject("configuration").toString());
		}
		// supervision defaults to enabled, while extrapolation and auto default to disabled
		// whenever the settings omit them.
		configuration.put("supervision", new JSONObject().put("enabled", settings.optBoolean("supervision", true)));
		configuration.put("extrapolation", new JSONObject().put("enabled", settings.optBoolean("extrapolation", false)));
		JSONObject auto = configuration.optJSONObject("autoMode") == null
				? new JSONObject() : configuration.getJSONObject("autoMode");
		auto.put("enabled", settings.optBoolean("auto", false));
		if (settings.has("insertMoves")) {
			auto.put("insertMoves", settings.getBoolean("insertMoves"));
		}
		if (settings.has("insertWaits")) {
			auto.put("insertWaits", settings.getBoolean("insertWaits"));
		}
		if (settings.has("forecasts")) {
			auto.put("includeForecast", settings.getBoolean("forecasts"));
		}
		if (settings.has("consolidation")) {
			auto.put("consolidateKnowledge", settings.getBoolean("consolidation"));
		}
		configuration.put("autoMode", auto);
		property.setValue(configuration.toString());
		GJaxbUpdateNode update = new GJaxbUpdateNode();
		update.setNode(project);
		update.setSelectedKnowledgeSpace(space(collaborationName, knowledgeSpaceName));
		update.setCreateIfNotExist(false);
		this.core.updateNode(update);
	}

	private double alertDefinitionValue(String collaborationName, String knowledgeSpaceName, String key) {
		try {
			GJaxbGetKnowledgeSpaceByNameInCollaboration request = new GJaxbGetKnowledgeSpaceByNameInCollaboration();
			request.setCollaborationName(collaborationName);
			request.setKnowledgeSpaceName(knowledgeSpaceName);
			GJaxbNode project = this.system.getKnowledgeSpaceByNameInCollaboration(request).getNode();
			GJaxbProperty configuration = project == null
					? null
					: GenericModelHelper.findProperty("supervision configuration", project.getProperty());
			if (configuration == null || configuration.getValue() == null
					|| !configuration.getValue().trim().startsWith("{")) {
				return 0.5;
			}
			JSONObject alert = new JSONObject(configuration.getValue()).optJSONObject("alertDefinition");
			double value = alert == null ? 0.5 : alert.optDouble(key, 0.5);
			// The value is clamped to [0.01, 1]. For example, 0 gives 0.01, 1.7 gives 1.0, and a
			// non-finite value gives 0.5, as does any read failure.
			return Double.isFinite(value) ? Math.max(0.01, Math.min(1.0, value)) : 0.5;
		} catch (Exception e) {
			LOG.debug("The {} of {} was not read: {}", key, knowledgeSpaceName, e.getMessage());
			return 0.5;
		}
	}

	public static synchronized ProjectionSpaceService get() {
		if (INSTANCE == null) {
			// get works only after getInstance has created the service in this JVM.
			throw new IllegalStateException("The projection spaces need r-ioga in the same JVM");
		}
		return INSTANCE;
	}

	/**
	 * Records the solution that the deduction of this projection space replaces.
	 */
	public void setReplaces(String id, String solutionId) {
		// The solution id is cleaned so that it compares with the cleaned ids of
		// checkNoSupervisedSolution.
		this.collection().updateOne(com.mongodb.client.model.Filters.eq("id", id),
				new org.bson.Document("$set",
						new org.bson.Document("replacesSolutionId", Neo4JId.cleanId(solutionId))));
	}

	/**
	 * Records the campaign tracking the deduction of this projection space: the
	 * decisions on the proposal are recorded on it too.
	 */
	public void setCampaign(String id, String campaignId) {
		this.collection().updateOne(com.mongodb.client.model.Filters.eq("id", id),
				new org.bson.Document("$set", new org.bson.Document("campaignId", campaignId)));
	}

	/**
	 * Prospective objectives manager planning the objectives that are active in
	 * the projection space.
	 */
	public String objectivesManagerModel(String collaborationName, String projectionName) throws Exception {
		return objectivesManagerModel(collaborationName, projectionName, List.of());
	}

	/**
	 * Prospective objectives manager planning the objectives that are active in
	 * the projection space, except the excluded ones (whose prevented risks are
	 * frozen).
	 * <p>
	 * A corrective objective treating an actuality created by a risk that a kept
	 * objective prevents is left out. Each plan is dated by the projected
	 * appearance of its objective, or, for a preventive objective without it, by
	 * the earliest projected appearance of what it prevents.
	 * <p>
	 * At least one objective must remain active, otherwise there is nothing to
	 * deduce: the deduction is refused.
	 */
	public String objectivesManagerModel(String collaborationName, String projectionName, List<String> excluded)
			throws Exception {
		// The ids may be bare or collaboration-prefixed: cleaned before any test
		java.util.Set<String> left = new java.util.HashSet<>();
		for (String id : (excluded == null ? java.util.List.<String>of() : excluded)) {
			left.add(Neo4JId.cleanId(id));
		}
		String label = label(collaborationName, projectionName);
		String objective = "`{http://fr.belmerix.gind/collaborative-model}Objective`";
		List<GJaxbNode> objectives = new ArrayList<>();
		for (GJaxbGenericModel m : query("match (o:" + label + ":ACTIVE:" + objective
				+ ") where not o:NOT_VALIDATED return distinct o", collaborationName, projectionName)) {
			objectives.addAll(m.getNode());
		}
		// The objectives preventing a risk
		Set<String> preventive = new HashSet<>();
		for (GJaxbGenericModel m : query("match (o:" + label + ":ACTIVE:" + objective
				+ ")-[:`{http://fr.belmerix.gind/collaborative-model}Prevents`]->() return distinct o", collaborationName,
				projectionName)) {
			// Ids are cleaned so that they can be compared with the cleaned excluded ids and the
			// objective ids below.
			m.getNode().forEach(n -> preventive.add(Neo4JId.cleanId(n.getId())));
		}
		// The excluded objectives are left out and the risks they prevent are frozen
		objectives.removeIf(o -> left.contains(Neo4JId.cleanId(o.getId())));
		for (String id : left) {
			// The id is rebuilt with the collaboration prefix and escaped, because modelNodeId is
			// stored prefixed while the excluded ids were cleaned.
			for (GJaxbGenericModel m : query("match (o:" + label + " { modelNodeId: '"
					+ literal(Neo4JId.createIdUsingCollaboration(id, collaborationName, projectionName))
					+ "' })-[:`{http://fr.belmerix.gind/collaborative-model}Prevents`]->(r:" + label
					+ ":ACTIVE) return distinct r", collaborationName, projectionName)) {
				for (GJaxbNode risk : m.getNode()) {
					// The risk is frozen in the space itself. Its preventive procedure is dropped,
					// so the risk should no longer count as active there.
					risk.getStatus().remove(GJaxbStatusType.ACTIVE);
					risk.getStatus().remove(GJaxbStatusType.PROJECTED_ACTIVE);
					if (!risk.getStatus().contains(GJaxbStatusType.FREEZE)) {
						risk.getStatus().add(GJaxbStatusType.FREEZE);
					}
					GJaxbUpdateNode update = new GJaxbUpdateNode();
					update.setNode(risk);
					update.setSelectedKnowledgeSpace(space(collaborationName, projectionName));
					update.setCreateIfNotExist(false);
					this.core.updateNode(update);
					LOG.info(
							"Projection space '{}': risk '{}' frozen, its preventive procedure is left out (too late)",
							projectionName, GenericModelHelper.getName(risk));
				}
			}
		}
		Set<String> kept = new HashSet<>();
		objectives.forEach(o -> kept.add(Neo4JId.cleanId(o.getId())));
		// A projected corrective objective treating an actuality created by a risk
		// that a kept objective prevents is covered by that objective
		Set<String> covered = new HashSet<>();
		for (GJaxbNode o : objectives) {
			String id = Neo4JId.cleanId(o.getId());
			GJaxbProperty projectedAt = GenericModelHelper.findProperty("projectedAt", o.getProperty());
			// Only a corrective objective that has a projected appearance can be covered.
			// Preventive ones and undated ones are always kept.
			if (preventive.contains(id) || projectedAt == null
					|| projectedAt.getValue() == null || projectedAt.getValue().isBlank()) {
				continue;
			}
			// An excluded preventive objective covers nothing
			for (GJaxbGenericModel m : query("match (o:" + label + " { modelNodeId: '"
					+ literal(Neo4JId.createIdUsingCollaboration(id, collaborationName, projectionName))
					+ "' })-[:`{http://fr.belmerix.gind/collaborative-model}Treats`]->(a)<-[:`{http://fr.belmerix.gind/collaborative-model}Creates`]-"
					+ "(r)<-[:`{http://fr.belmerix.gind/collaborative-model}Prevents`]-(p:" + label
					+ ":ACTIVE) return distinct p", collaborationName, projectionName)) {
				// The coverage test uses kept, the objectives left after exclusion, so an excluded
				// preventive objective covers nothing.
				if (m.getNode().stream().anyMatch(p -> kept.contains(Neo4JId.cleanId(p.getId())))) {
					covered.add(id);
				}
			}
		}
		objectives.removeIf(o -> covered.contains(Neo4JId.cleanId(o.getId())));
		// The exception comes after exclusion and coverage, so excluding every objective refuses
		// the deduction.
		if (objectives.isEmpty()) {
			throw new IllegalStateException("No objective is active at the projected date: nothing to deduce");
		}
		// For each preventive objective, the earliest projected appearance of the
		// actualities created by the risks it prevents
		Map<String, String> preventedBefore = new LinkedHashMap<>();
		for (GJaxbNode o : objectives) {
			String id = Neo4JId.cleanId(o.getId());
			if (!preventive.contains(id)) {
				continue;
			}
			for (GJaxbGenericModel m : query("match (o:" + label + " { modelNodeId: '"
					+ literal(Neo4JId.createIdUsingCollaboration(id, collaborationName, projectionName))
					+ "' })-[:`{http://fr.belmerix.gind/collaborative-model}Prevents`]->(r)-"
					+ "[:`{http://fr.belmerix.gind/collaborative-model}Creates`]->(a:" + label
					+ ":PROJECTED_ACTIVE) return distinct a", collaborationName, projectionName)) {
				for (GJaxbNode actuality : m.getNode()) {
					GJaxbProperty appears = GenericModelHelper.findProperty("projectedAt", actuality.getProperty());
					if (appears == null || appears.getValue() == null || appears.getValue().isBlank()) {
						continue;
					}
					// The dates are compared as strings, so the earliest is right only while they
					// share one ISO format.
					if (!preventedBefore.containsKey(id)
							|| appears.getValue().compareTo(preventedBefore.get(id)) < 0) {
						preventedBefore.put(id, appears.getValue());
					}
				}
			}
		}
		GJaxbGenericModel model = new GJaxbGenericModel();
		GJaxbNode manager = new GJaxbNode();
		manager.setId("objectives_manager_" + UUID.randomUUID());
		manager.setType(GenericModelHelper.collab("Objectives_Manager"));
		manager.getStatus().add(GJaxbStatusType.ACTIVE);
		GenericModelHelper.findProperty("name", manager.getProperty(), true).setValue("Prospective Objectives Manager");
		model.getNode().add(manager);
		for (GJaxbNode o : objectives) {
			// The id is cleaned in the node itself, so the lookups by o.getId() below use the
			// clean id.
			o.setId(Neo4JId.cleanId(o.getId()));
			model.getNode().add(o);
			GJaxbEdge plans = new GJaxbEdge();
			plans.setId("plans_" + UUID.randomUUID());
			plans.setType(GenericModelHelper.collab("Plans"));
			plans.setSource(manager);
			plans.setTarget(o);
			// Both priorities are set to -1 and all day to "no" on every plan.
			GenericModelHelper.findProperty("priority", plans.getProperty(), true).setValue("-1");
			GenericModelHelper.findProperty("priority in list", plans.getProperty(), true).setValue("-1");
			GenericModelHelper.findProperty("all day", plans.getProperty(), true).setValue("no");
			// A plan is dated by the projected appearance of its objective, or by
			// the earliest appearance of what its preventive objective prevents
			GJaxbProperty projectedAt = GenericModelHelper.findProperty("projectedAt", o.getProperty());
			String appears = projectedAt == null || projectedAt.getValue() == null
					|| projectedAt.getValue().isBlank() ? preventedBefore.get(o.getId()) : projectedAt.getValue();
			if (appears != null) {
				String date = LocalDateTime
						.parse(appears.length() == 16 ? appears + ":00" : appears.substring(0, 19)).toString();
				GenericModelHelper.findProperty("type", plans.getProperty(), true).setValue("DATED");
				GenericModelHelper.findProperty("date type", plans.getProperty(), true).setValue("APPROXIMATE");
				// A preventive objective must end by the appearance, a corrective
				// one must start after it
				GenericModelHelper.findProperty(preventive.contains(o.getId()) ? "expected latest end date"
						: "expected earliest start date", plans.getProperty(), true).setValue(date);
			} else {
				GenericModelHelper.findProperty("type", plans.getProperty(), true).setValue("UNDATED");
			}
			model.getEdge().add(plans);
		}
		JSONObject json = new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(model));
		// The marshalled JSON is wrapped in a single root key, and only the content under that key
		// is returned.
		return json.get(json.keys().next()).toString();
	}

	/**
	 * Progression of a prospective deduction: every reported solution is added to
	 * the proposal of its active projection space (the first one creates the
	 * proposal). A failure before any proposal closes the space.
	 */
	public synchronized void onProspectiveProgress(GJaxbDeductionProgress progress) throws Exception {
		// Only prospective progress tied to a projection space is handled. Any other progress
		// returns quietly.
		if (!Boolean.TRUE.equals(progress.isProspective()) || progress.getProjectionSpaceId() == null) {
			return;
		}
		Document record = this.collection().find(com.mongodb.client.model.Filters.eq("id",
				progress.getProjectionSpaceId())).first();
		// A closed or unknown space ignores late progress, so a solution reported after closing is
		// dropped.
		if (record == null || !"ACTIVE".equals(record.getString("status"))) {
			return;
		}
		String collaborationName = record.getString("collaborationName");
		String knowledgeSpaceName = record.getString("knowledgeSpaceName");
		// Without deduction report, only a failure before any proposal closes the space
		if (progress.getDeductionReport() == null) {
			// An error reported after a proposal exists leaves the space open, so the solutions
			// already proposed survive.
			if (progress.getErrorReport() != null && record.get("proposal") == null) {
				this.delete(collaborationName, knowledgeSpaceName, record.getString("id"), "FAILED",
						"the prospective deduction failed");
			}
			return;
		}
		GJaxbDeductionReport report = progress.getDeductionReport();
		JSONObject solution = new JSONObject().put("solutionName", report.getSolutionName());
		JSONArray schedule = new JSONArray();
		for (GJaxbNode node : report.getGenericModel() == null ? new ArrayList<GJaxbNode>()
				: report.getGenericModel().getNode()) {
			String type = node.getType() == null ? "" : node.getType().getLocalPart();
			if (type.equals("Solution")) {
				solution.put("solutionId", Neo4JId.cleanId(node.getId()));
				GJaxbProperty campaignSolutionId = GenericModelHelper.findProperty("campaignSolutionId",
						node.getProperty());
				if (campaignSolutionId != null) {
					solution.put("campaignSolutionId", campaignSolutionId.getValue());
				}
			}
			GJaxbProperty planned = GenericModelHelper.findProperty("objective schedule", node.getProperty());
			// When several processes carry a schedule, the last one wins for both processId and
			// the schedule.
			if (type.equals("Process") && planned != null && planned.getValue() != null && !planned.getValue().isBlank()) {
				solution.put("processId", Neo4JId.cleanId(node.getId()));
				schedule = new JSONArray(planned.getValue());
			}
		}
		// Analytic indices and warnings of the deduction
		JSONArray warnings = new JSONArray();
		if (report.getDeductionAnalyticReport() != null) {
			solution.put("pertinence", report.getDeductionAnalyticReport().getPertinenceIndice());
			solution.put("expertise", report.getDeductionAnalyticReport().getExpertiseIndice());
			report.getDeductionAnalyticReport().getReportMessage().stream()
					.map(m -> m.getContent())
					.filter(c -> c != null && c.startsWith("Warning:"))
					.forEach(c -> warnings.put(c.substring("Warning:".length()).trim()));
			if (report.getDeductionAnalyticReport().getSimulationResults() != null
					&& report.getDeductionAnalyticReport().getSimulationResults().getSimulationOutputByProcess() != null) {
				solution.put("tasks", report.getDeductionAnalyticReport().getSimulationResults()
						.getSimulationOutputByProcess().getTasksUsed().size());
			}
		}
		String start = null;
		String end = null;
		for (int i = 0; i < schedule.length(); i++) {
			JSONObject o = schedule.getJSONObject(i);
			// start is the earliest start and end the latest end over the schedule. Both stay null
			// for an empty schedule. The dates are compared as strings.
			start = start != null && o.getString("start").compareTo(start) >= 0 ? start : o.getString("start");
			end = end != null && o.getString("end").compareTo(end) <= 0 ? end : o.getString("end");
		}
		solution.put("start", start).put("end", end).put("warnings", warnings);
		org.bson.Document proposal = record.get("proposal", org.bson.Document.class);
		if (proposal != null) {
			// Later solutions are appended to the solutions list of the existing proposal. Status,
			// objectives and campaign come from the first solution only.
			proposal.getList("solutions", Object.class).add(org.bson.Document.parse(solution.toString()));
		} else {
			proposal = org.bson.Document.parse(proposal(record, solution, schedule).toString());
			// Campaign the deduction runs under
			proposal.put("campaignId", progress.getCampaignId());
			proposal.put("campaignName", progress.getCampaignName());
			proposal.put("receivedAt", UseCaseClock.localDateTime(collaborationName, knowledgeSpaceName).toString());
		}
		record.put("proposal", proposal);
		// The whole record is replaced, so any field written elsewhere since it was read would be
		// overwritten. The method is synchronized with the other writers in this class, expire
		// included.
		this.collection().replaceOne(com.mongodb.client.model.Filters.eq("_id", record.get("_id")), record);
		broadcast(record);
		LOG.info("Prospective proposal of '{}': {}", record.getString("projectionKnowledgeSpaceName"), solution);
		// The proposal replaces the other active spaces of the project that are
		// outdated or whose proposal comes too late
		List<org.bson.Document> outdated = new ArrayList<>();
		// Outdated spaces, and spaces whose proposal is too late, are closed as REPLACED once a
		// newer proposal arrives for the same project. The current space is excluded.
		this.collection().find(com.mongodb.client.model.Filters.and(
				com.mongodb.client.model.Filters.eq("collaborationName", collaborationName),
				com.mongodb.client.model.Filters.eq("knowledgeSpaceName", knowledgeSpaceName),
				com.mongodb.client.model.Filters.eq("status", "ACTIVE"),
				com.mongodb.client.model.Filters.or(
						com.mongodb.client.model.Filters.exists("outdated"),
						com.mongodb.client.model.Filters.eq("proposal.status", TOO_LATE)),
				com.mongodb.client.model.Filters.ne("id", record.getString("id")))).forEach(outdated::add);
		for (org.bson.Document old : outdated) {
			this.delete(collaborationName, knowledgeSpaceName, old.getString("id"), REPLACED,
					"replaced by the proposal of " + record.getString("projectionKnowledgeSpaceName"));
		}
	}

	private static JSONObject proposal(org.bson.Document record, JSONObject solution, JSONArray schedule) {
		JSONObject projected = new JSONObject(((org.bson.Document) record.get("projected")).toJson());
		JSONArray actualities = new JSONArray();
		List<JSONObject> objectives = new ArrayList<>();
		Map<String, JSONObject> projectedObjectives = new LinkedHashMap<>();
		double probability = 0;
		JSONArray activated = projected.optJSONArray("activated");
		for (int i = 0; activated != null && i < activated.length(); i++) {
			JSONObject node = activated.getJSONObject(i);
			// The proposal probability is the highest share among the activated nodes, and 0 when
			// none were activated.
			probability = Math.max(probability, node.optDouble("share", 0));
			// Objectives are told apart by a type ending in "}Objective". Every other activated
			// node is listed as an actuality.
			if (node.optString("type").endsWith("}Objective")) {
				projectedObjectives.put(Neo4JId.cleanId(node.getString("nodeId")), node);
			} else {
				actualities.put(node);
			}
		}
		// What the scheduling satisfies, objective by objective
		for (int i = 0; i < schedule.length(); i++) {
			JSONObject planned = schedule.getJSONObject(i);
			JSONObject objective = new JSONObject().put("objectiveId", planned.optString("objectiveId"))
					.put("name", planned.optString("name"))
					.put("start", planned.getString("start")).put("end", planned.getString("end"))
					.put("planned", true);
			// Removing the matched entry ensures that each projected objective is paired with at
			// most one planned one. Whatever remains is reported as unplanned.
			JSONObject node = projectedObjectives.remove(Neo4JId.cleanId(planned.optString("objectiveId")));
			// When the identifiers do not match, the name is the join key of last resort
			if (node == null) {
				node = projectedObjectives.values().stream()
						.filter(n -> n.optString("name").equals(planned.optString("name"))).findFirst().orElse(null);
				if (node != null) {
					projectedObjectives.remove(Neo4JId.cleanId(node.getString("nodeId")));
				}
			}
			objective.put("projected", node != null);
			if (node != null) {
				objective.put("share", node.optDouble("share", 0)).put("projectedAt", node.optString("projectedAt"));
			}
			if (planned.has("latestEnd")) {
				// Preventive procedure: its main task must end by the latest end
				String held = planned.optString("mainTaskEnd", planned.getString("end"));
				objective.put("kind", "preventive").put("deadline", planned.getString("latestEnd"))
						.put("mainTaskEnd", held).put("met", held.compareTo(planned.getString("latestEnd")) <= 0);
			} else if (planned.has("earliestStart")) {
				// Corrective procedure: it must start after the earliest start
				objective.put("kind", "corrective").put("deadline", planned.getString("earliestStart"))
						.put("met", planned.getString("start").compareTo(planned.getString("earliestStart")) >= 0);
			}
			objectives.add(objective);
		}
		// Projected objectives that the schedule does not plan
		boolean preventivePlanned = objectives.stream().anyMatch(o -> "preventive".equals(o.optString("kind")));
		for (JSONObject node : projectedObjectives.values()) {
			objectives.add(new JSONObject().put("objectiveId", node.getString("nodeId"))
					.put("name", node.optString("name"))
					.put("projected", true).put("share", node.optDouble("share", 0))
					.put("projectedAt", node.optString("projectedAt")).put("planned", false)
					.put("recovery", preventivePlanned));
		}
		// The sort is stable, so projected objectives come first and keep their schedule order.
		objectives.sort((a, b) -> Boolean.compare(b.optBoolean("projected"), a.optBoolean("projected")));
		JSONObject proposal = new JSONObject().put("status", PENDING)
				.put("probability", probability)
				.put("actualities", actualities).put("objectives", new JSONArray(objectives))
				.put("solutions", new JSONArray().put(solution));
		// A preventive procedure whose main task ends after the projected appearance
		// comes too late: the proposal is refused
		JSONArray tooLate = new JSONArray();
		List<String> reasons = new ArrayList<>();
		for (JSONObject objective : objectives) {
			// Only a planned preventive procedure that has a "met" flag and misses it counts. An
			// absent flag counts as met.
			if ("preventive".equals(objective.optString("kind")) && objective.optBoolean("planned")
					&& !objective.optBoolean("met", true)) {
				tooLate.put(objective.getString("objectiveId"));
				reasons.add("« " + objective.optString("name") + " » ends its main task at "
						+ shortDate(objective.getString("mainTaskEnd"))
						+ ", after the projected appearance at "
						+ shortDate(objective.getString("deadline")));
			}
		}
		if (!tooLate.isEmpty()) {
			// One late preventive procedure is enough to make the whole proposal TOO_LATE. Such a
			// proposal can only be refused.
			proposal.put("status", TOO_LATE).put("tooLate", tooLate)
					.put("refusal", "The preventive procedure is refused: " + String.join("; ", reasons)
							+ ". Deduce the corrective procedure only.");
		}
		return proposal;
	}

	/** Active projection spaces holding a proposal */
	public JSONArray proposals(String collaborationName, String knowledgeSpaceName) {
		JSONArray res = new JSONArray();
		try (MongoCursor<org.bson.Document> it = this.collection()
				.find(com.mongodb.client.model.Filters.and(
						com.mongodb.client.model.Filters.eq("collaborationName", collaborationName),
						com.mongodb.client.model.Filters.eq("knowledgeSpaceName", knowledgeSpaceName),
						com.mongodb.client.model.Filters.eq("status", "ACTIVE"),
						com.mongodb.client.model.Filters.exists("proposal")))
				.sort(com.mongodb.client.model.Sorts.descending("_id")).iterator()) {
			while (it.hasNext()) {
				res.put(json(it.next()));
			}
		}
		return res;
	}

	/**
	 * Operator decision on a proposal: APPROVE (the proposal transfers), REFUSE
	 * (justification required, the space is closed), DEFER (it comes back an
	 * hour before its first deadline) or RETRY (an approved proposal is deployed
	 * again).
	 */
	public synchronized JSONObject decide(String collaborationName, String knowledgeSpaceName, String id,
			String decision, String justification, String userId) throws Exception {
		org.bson.Document record = this.collection()
				.find(com.mongodb.client.model.Filters.and(com.mongodb.client.model.Filters.eq("id", id),
						com.mongodb.client.model.Filters.eq("collaborationName", collaborationName),
						com.mongodb.client.model.Filters.eq("knowledgeSpaceName", knowledgeSpaceName)))
				.first();
		if (record == null) {
			throw new IllegalArgumentException("Unknown projection space " + id);
		}
		org.bson.Document proposal = record.get("proposal", org.bson.Document.class);
		if (proposal == null) {
			throw new IllegalStateException("No proposal yet: its prospective deduction is not ended");
		}
		String status = proposal.getString("status");
		// Retry: an approved proposal is deployed again
		if ("retry".equals(decision)) {
			if (!APPROVED.equals(status) && !TRANSFERRING.equals(status)) {
				throw new IllegalStateException("Only an approved proposal is deployed again");
			}
			checkNoSupervisedSolution(collaborationName, knowledgeSpaceName,
					record.getString("replacesSolutionId"));
			proposal.put("status", TRANSFERRING);
			proposal.remove("deployError");
			this.collection().replaceOne(com.mongodb.client.model.Filters.eq("_id", record.get("_id")), record);
			broadcast(record);
			return json(record);
		}
		// A TOO_LATE proposal accepts only a refusal. This check comes before the open-status
		// check below, which also lets TOO_LATE through.
		if (TOO_LATE.equals(status) && !"refuse".equals(decision)) {
			throw new IllegalStateException("The preventive procedure of this proposal comes too late: "
					+ "deduce the corrective one only");
		}
		if (!PENDING.equals(status) && !DEFERRED.equals(status) && !TOO_LATE.equals(status)) {
			throw new IllegalStateException("The proposal is already " + status.toLowerCase());
		}
		switch (decision) {
		case "approve" -> {
			// An outdated proposal was deduced on forecasts that have since been replaced, so it
			// cannot be approved, but it can still be refused or deferred.
			if (record.get("outdated") != null) {
				throw new IllegalStateException("The proposal is outdated ("
						+ record.getString("outdated") + "): deduce it again on the new projection");
			}
			checkNoSupervisedSolution(collaborationName, knowledgeSpaceName,
					record.getString("replacesSolutionId"));
			proposal.put("status", TRANSFERRING);
		}
		case "refuse" -> {
			if (justification == null || justification.isBlank()) {
				throw new IllegalArgumentException("A justification is required to refuse a proposal");
			}
			proposal.put("status", REFUSED);
			proposal.put("justification", justification.trim());
		}
		case "defer" -> proposal.put("status", DEFERRED);
		default -> throw new IllegalArgumentException("Unknown decision " + decision);
		}
		proposal.put("decidedBy", userId);
		proposal.put("decidedAt", UseCaseClock.localDateTime(collaborationName, knowledgeSpaceName).toString());
		this.collection().replaceOne(com.mongodb.client.model.Filters.eq("_id", record.get("_id")), record);
		// Except a deferral, the decision is recorded on the campaign (an approval
		// as APPROVED)
		if (!DEFERRED.equals(proposal.getString("status"))) {
			markCampaign(collaborationName, knowledgeSpaceName, proposal.getString("campaignId"),
					TRANSFERRING.equals(proposal.getString("status")) ? APPROVED : proposal.getString("status"));
		}
		LOG.info("Prospective proposal of '{}' {} by {}{}", record.getString("projectionKnowledgeSpaceName"),
				proposal.getString("status"), userId, justification == null ? "" : ": " + justification);
		// A refused proposal closes its projection space
		if (REFUSED.equals(proposal.getString("status"))) {
			// A refusal closes the space. delete broadcasts the record, so the broadcast below is
			// not needed on this path.
			return this.delete(collaborationName, knowledgeSpaceName, id, REFUSED, justification.trim());
		}
		broadcast(record);
		return json(record);
	}

	/**
	 * A proposal transfers only when the project supervises no selected
	 * solution, except the one the proposal replaces. Solutions expected to be
	 * frozen are ignored.
	 */
	private void checkNoSupervisedSolution(String collaborationName, String knowledgeSpaceName,
			String replaces) throws Exception {
		for (GJaxbGenericModel m : query("match (s:" + label(collaborationName, knowledgeSpaceName)
				+ ":instance:" + Neo4JReqConstant.collab("Solution")
				+ ") where not s:EXPECTED_FREEZE return distinct s", collaborationName, knowledgeSpaceName)) {
			for (GJaxbNode solution : m.getNode()) {
				GJaxbProperty selected = GenericModelHelper.findProperty("selected", solution.getProperty());
				// Only solutions whose selected property is exactly "true" block. Anything else,
				// including a missing property, is ignored.
				if (selected == null || !"true".equals(selected.getValue())) {
					continue;
				}
				// The replaced solution is no block
				if (replaces != null && replaces.equals(Neo4JId.cleanId(solution.getId()))) {
					continue;
				}
				throw new IllegalStateException("A solution is already supervised ("
						+ GenericModelHelper.getName(solution) + "): end it or defer this proposal");
			}
		}
	}

	/**
	 * Model of an approved proposal as it goes to the real project: the
	 * projection markers are removed, the solutions and processes carry the
	 * proposal they were approved from, and every projected objective is
	 * activated (freeze off, active on) and marked as anticipated by the
	 * forecast.
	 */
	public synchronized String transferModel(String collaborationName, String knowledgeSpaceName, String id, String model)
			throws Exception {
		org.bson.Document record = this.collection()
				.find(com.mongodb.client.model.Filters.and(com.mongodb.client.model.Filters.eq("id", id),
						com.mongodb.client.model.Filters.eq("collaborationName", collaborationName),
						com.mongodb.client.model.Filters.eq("knowledgeSpaceName", knowledgeSpaceName)))
				.first();
		org.bson.Document proposal = record == null ? null : record.get("proposal", org.bson.Document.class);
		// The model is built only for a proposal in the middle of its transfer, after approve or
		// retry.
		if (proposal == null || !TRANSFERRING.equals(proposal.getString("status"))) {
			throw new IllegalStateException("The proposal is not being transferred: approve it first");
		}
		Set<String> projected = new HashSet<>();
		for (Object o : proposal.getList("objectives", Object.class)) {
			org.bson.Document objective = (org.bson.Document) o;
			if (Boolean.TRUE.equals(objective.getBoolean("projected"))) {
				projected.add(Neo4JId.cleanId(objective.getString("objectiveId")));
			}
		}
		JSONObject json = new JSONObject(model);
		// The projection markers are stripped before the provenance is added, so approvedFrom and
		// the anticipated property are not removed by mistake.
		cleanProjected(json);
		// Provenance carried by the transferred solutions and processes
		String approvedFrom = new JSONObject()
				.put("projectionSpaceId", id)
				.put("projectedDate", record.getString("projectedDate"))
				.put("threshold", record.get("threshold"))
				.put("approvedBy", proposal.getString("decidedBy"))
				.put("approvedAt", proposal.getString("decidedAt")).toString();
		JSONArray nodes = json.optJSONArray("node");
		int anticipated = 0;
		for (int i = 0; nodes != null && i < nodes.length(); i++) {
			JSONObject node = nodes.getJSONObject(i);
			String type = node.optString("type");
			if (type.endsWith("}Solution") || type.endsWith("}Process")) {
				setProperty(node, "approvedFrom", approvedFrom);
			}
			if (!type.endsWith("}Objective") || !projected.contains(Neo4JId.cleanId(node.optString("id")))) {
				continue;
			}
			JSONArray status = node.optJSONArray("status") == null ? new JSONArray() : node.getJSONArray("status");
			// ACTIVE is put first, then the other statuses except FREEZE and ACTIVE, so ACTIVE
			// appears exactly once.
			JSONArray active = new JSONArray().put("ACTIVE");
			for (int s = 0; s < status.length(); s++) {
				if (!"FREEZE".equals(status.optString(s)) && !"ACTIVE".equals(status.optString(s))) {
					active.put(status.get(s));
				}
			}
			node.put("status", active);
			// The projected objective is marked as anticipated, with its projected appearance
			String projectedAt = null;
			// When several objectives share a clean id, the last match gives the projectedAt.
			for (Object o : proposal.getList("objectives", Object.class)) {
				org.bson.Document objective = (org.bson.Document) o;
				if (Neo4JId.cleanId(objective.getString("objectiveId"))
						.equals(Neo4JId.cleanId(node.optString("id")))) {
					projectedAt = objective.getString("projectedAt");
				}
			}
			setProperty(node, ANTICIPATED, new JSONObject().put("projectedAt", projectedAt)
					.put("projectedDate", record.getString("projectedDate"))
					.put("projectionSpaceId", id).toString());
			anticipated++;
		}
		LOG.info("Transfer of the proposal of '{}': {} projected objective(s) activated, anticipated",
				record.getString("projectionKnowledgeSpaceName"), anticipated);
		return json.toString();
	}

	/** Removes every trace of the projection on the transferred elements */
	private static void cleanProjected(Object json) {
		if (json instanceof JSONArray array) {
			for (int i = 0; i < array.length(); i++) {
				cleanProjected(array.get(i));
			}
		} else if (json instanceof JSONObject object) {
			JSONArray status = object.optJSONArray("status");
			if (status != null) {
				JSONArray kept = new JSONArray();
				for (int i = 0; i < status.length(); i++) {
					if (!status.optString(i).startsWith("PROJECTED_")) {
						kept.put(status.get(i));
					}
				}
				object.put("status", kept);
			}
			// Projection markers do not follow the transfer
			JSONArray properties = object.optJSONArray("property");
			if (properties != null) {
				// The loop runs backwards so that removing an entry does not shift the ones still
				// to be checked.
				for (int i = properties.length() - 1; i >= 0; i--) {
					String name = properties.optJSONObject(i) == null ? null
							: properties.getJSONObject(i).optString("name");
					if ("projectedAt".equals(name) || "prospective".equals(name)
							|| "projectionSpaceId".equals(name)) {
						properties.remove(i);
					}
				}
			}
			// status and property were already handled at this level. Every other value is
			// searched for nested elements.
			for (String key : object.keySet()) {
				if (!"status".equals(key) && !"property".equals(key)) {
					cleanProjected(object.get(key));
				}
			}
		}
	}

	/** Sets (or adds) a property of a transferred element */
	private static void setProperty(JSONObject node, String name, String value) {
		JSONArray properties = node.optJSONArray("property");
		if (properties == null) {
			properties = new JSONArray();
			node.put("property", properties);
		}
		for (int i = 0; i < properties.length(); i++) {
			// A non-object entry in the property array throws here.
			if (name.equals(properties.getJSONObject(i).optString("name"))) {
				properties.getJSONObject(i).put("value", value);
				return;
			}
		}
		properties.put(new JSONObject().put("name", name).put("value", value));
	}

	/**
	 * Outcome of the deployment of an approved proposal: on success, closes the
	 * proposal then the projection space; on failure, the proposal stays
	 * approved with its error.
	 */
	public synchronized JSONObject deployed(String collaborationName, String knowledgeSpaceName, String id,
			String solutionId, String error) throws Exception {
		org.bson.Document record = this.collection()
				.find(com.mongodb.client.model.Filters.and(com.mongodb.client.model.Filters.eq("id", id),
						com.mongodb.client.model.Filters.eq("collaborationName", collaborationName),
						com.mongodb.client.model.Filters.eq("knowledgeSpaceName", knowledgeSpaceName)))
				.first();
		org.bson.Document proposal = record == null ? null : record.get("proposal", org.bson.Document.class);
		if (proposal == null || !TRANSFERRING.equals(proposal.getString("status"))) {
			throw new IllegalStateException("The proposal is not being transferred");
		}
		String now = UseCaseClock.localDateTime(collaborationName, knowledgeSpaceName).toString();
		// A failed deployment comes back to the operator, who may retry it
		if (error != null && !error.isBlank()) {
			proposal.put("status", APPROVED);
			proposal.put("deployError", error);
			this.collection().replaceOne(com.mongodb.client.model.Filters.eq("_id", record.get("_id")), record);
			broadcast(record);
			LOG.warn("Deployment of the proposal of '{}' failed: {}", record.getString("projectionKnowledgeSpaceName"),
					error);
			return json(record);
		}
		proposal.put("status", DEPLOYED);
		proposal.put("deployedAt", now);
		proposal.put("deployedSolutionId", solutionId);
		this.collection().replaceOne(com.mongodb.client.model.Filters.eq("_id", record.get("_id")), record);
		markCampaign(collaborationName, knowledgeSpaceName, proposal.getString("campaignId"), DEPLOYED);
		// The proposal is DEPLOYED before the space is closed, and closeProposal leaves a deployed
		// proposal as it is.
		return this.delete(collaborationName, knowledgeSpaceName, id, TRANSFERRED,
				"its approved solution is deployed in " + knowledgeSpaceName);
	}

	/**
	 * Records a prospective decision on the campaign of the deduction (no
	 * campaign, nothing recorded; a failure is only logged).
	 */
	private void markCampaign(String collaborationName, String knowledgeSpaceName, String campaignId,
			String decision) {
		if (campaignId == null) {
			return;
		}
		try {
			// The client is created on first use from the "campaign-manager" configuration entry.
			// A failed creation is retried at the next decision.
			if (this.campaigns == null) {
				this.campaigns = fr.belmerix.gind.campaign.manager.client.CampaignManagerClient
						.createClient((String) this.mongoContext.get("campaign-manager"));
			}
			fr.belmerix.gind.campaign.manager.client.data.GJaxbUpdateCampaign update = new fr.belmerix.gind.campaign.manager.client.data.GJaxbUpdateCampaign();
			update.setCampaignId(campaignId);
			fr.belmerix.gind.campaign.manager.client.data.GJaxbUpdateCampaign.Set set = new fr.belmerix.gind.campaign.manager.client.data.GJaxbUpdateCampaign.Set();
			set.setName("campaign.prospectiveDecision");
			set.setValue(decision);
			update.getSet().add(set);
			update.setSelectedKnowledgeSpace(space(collaborationName, knowledgeSpaceName));
			this.campaigns.updateCampaign(update);
		} catch (Exception e) {
			LOG.warn("Decision {} not recorded on the campaign {}: {}", decision, campaignId, e.getMessage());
		}
	}

	/**
	 * Proposals in any other status are left as they are. The decided states therefore survive the
	 * closing of their space.
	 */
	private static void closeProposal(org.bson.Document record, String status) {
		org.bson.Document proposal = record.get("proposal", org.bson.Document.class);
		if (proposal != null && (PENDING.equals(proposal.getString("status"))
				|| DEFERRED.equals(proposal.getString("status"))
				|| TOO_LATE.equals(proposal.getString("status")))) {
			proposal.put("status", status);
		}
	}

	/** Pushes the record to the live clients of the project */
	private void broadcast(org.bson.Document record) {
		this.forecasts.broadcast(record.getString("collaborationName"),
				record.getString("knowledgeSpaceName"), "forecastProposal", json(record));
	}

	private ProjectionSpaceService(Configuration conf, CoreGov core, ModelsGov models, SystemGov system,
			MetaModelsGov metaModels, ForecastProjectionService forecasts) {
		this.core = core;
		this.models = models;
		this.system = system;
		this.metaModels = metaModels;
		this.forecasts = forecasts;
		this.mongoContext = new HashMap<>(conf.getProperties());
		// The first pass runs a minute after construction and then a minute after each pass ends.
		// With a single daemon thread, passes never overlap and do not keep the JVM alive.
		this.expirations.scheduleWithFixedDelay(this::expire, 1, 1, TimeUnit.MINUTES);
	}

	/**
	 * Creates the projection space from the forecast projections, at the
	 * operator-given date.
	 */
	public synchronized JSONObject create(String collaborationName, String knowledgeSpaceName, String date,
			double threshold) throws Exception {
		// A 16-character date gets ":00" appended. Anything longer is cut to 19 characters, so
		// "2026-07-15T12:15" and "2026-07-15T12:15:00.000" both parse, and a date shorter than 16
		// characters throws.
		LocalDateTime at = LocalDateTime.parse(date.length() == 16 ? date + ":00" : date.substring(0, 19));
		// Written as a negated range so that NaN is rejected too.
		if (!(threshold > 0 && threshold <= 1)) {
			throw new IllegalArgumentException("The threshold is a share of the forecast between 0 and 1");
		}
		JSONArray projections = this.forecasts.projections(collaborationName, knowledgeSpaceName)
				.getJSONArray("projections");
		if (projections.isEmpty()) {
			throw new IllegalStateException("No forecast projection: publish a forecast first");
		}
		// Effective domain of the project, from the cache
		GJaxbEffectiveDomain domain = EffectiveMetaModelPluginManager.getInstance()
				.getCacheEffectiveDomainByCollaborationAndKnowledge(collaborationName, knowledgeSpaceName);
		if (domain == null) {
			throw new IllegalStateException("The domain of the project is not loaded: open the project in r-ioga first");
		}
		// Definition of the real project
		GJaxbNode project = findProject(collaborationName, knowledgeSpaceName);
		if (project == null) {
			throw new IllegalStateException("No project in " + knowledgeSpaceName);
		}

		// The name gets the date with ':' turned into 'h', cut to 16 characters, and a 4-character
		// random suffix, so two spaces at the same date do not collide.
		String projectionName = knowledgeSpaceName + " projection "
				+ at.toString().replace(':', 'h').substring(0, 16) + " " + UUID.randomUUID().toString().substring(0, 4);
		long started = System.currentTimeMillis();
		// 1. Projection space and its copy of the definition
		GJaxbNode projectCopy = copy(project);
		// The copy keeps the id of the real project, cleaned and made regex-friendly, so the
		// definition node of the space is tied to it.
		projectCopy.setId(RegExpHelper.toRegexFriendlyName(Neo4JId.cleanId(project.getId())));
		GenericModelHelper.findProperty("name", projectCopy.getProperty(), true).setValue(projectionName);
		GJaxbAddKnowledgeSpace addSpace = new GJaxbAddKnowledgeSpace();
		addSpace.setNode(projectCopy);
		addSpace.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		addSpace.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		addSpace.getSelectedKnowledgeSpace().setKnowledgeName(projectionName);
		GJaxbAddKnowledgeSpaceResponse added = this.system.addKnowledgeSpace(addSpace);
		// 2. Effective domain loaded for the new space
		GJaxbPublishSyncEffectiveDomain publishDomain = new GJaxbPublishSyncEffectiveDomain();
		publishDomain.setEffectiveDomain(domain);
		// The domain is published under the regex-friendly names, but it is cached under the raw
		// names that the rest of this class uses as lookup keys.
		publishDomain.setSelectedKnowledgeSpace(space(RegExpHelper.toRegexFriendlyName(collaborationName),
				RegExpHelper.toRegexFriendlyName(projectionName)));
		this.metaModels.publishSyncEffectiveDomain(publishDomain);
		EffectiveMetaModelPluginManager.getInstance()
				.setCacheEffectiveDomainByCollaborationAndKnowledge(collaborationName, projectionName, domain);
		// The projection space takes the clock state of the real project
		UseCaseClock.put(collaborationName, projectionName,
				UseCaseClock.state(collaborationName, knowledgeSpaceName));
		// 3. Real data, then the projected situation at the operator-given date
		GJaxbGenericModel model = read(collaborationName, knowledgeSpaceName, project.getId());
		// The model is modified in place before it is published, so only the copy in the new space
		// carries the projected statuses.
		JSONObject applied = applyProjectedSituation(model, projections, at, threshold);
		// 4. The model is stored in the new space as a complete transaction,
		// without notification nor pre and post treatment
		GJaxbPublishSyncModel publish = new GJaxbPublishSyncModel();
		publish.setGenericModel(model);
		publish.setSelectedKnowledgeSpace(space(collaborationName, projectionName));
		// Notification and pre- and post-treatment are off, so publishing the copy triggers
		// nothing the real project would react to.
		publish.setPublishOptions(silentOptions());
		this.models.publishSyncModel(publish);
		JSONArray used = new JSONArray();
		for (int i = 0; i < projections.length(); i++) {
			JSONObject p = projections.getJSONObject(i);
			used.put(new JSONObject().put("forecastId", p.optString("forecastId"))
					.put("sensorId", p.optString("sensorId")).put("computedAt", p.optString("computedAt")));
		}
		// 5. Registration of the space and of its origin link
		Document record = new Document();
		record.put("id", "projection_space_" + UUID.randomUUID());
		record.put("collaborationName", collaborationName);
		record.put("knowledgeSpaceName", knowledgeSpaceName);
		record.put("projectionKnowledgeSpaceName", projectionName);
		record.put("knowledgeSpaceNodeId", added.getId());
		record.put("projectedDate", at.toString());
		record.put("threshold", threshold);
		// The forecasts and their computedAt values are stored so that expire can tell when a
		// newer projection outdates the space.
		record.put("forecasts", Document.parse(new JSONObject().put("list", used).toString()).get("list"));
		record.put("nodes", model.getNode().size());
		record.put("edges", model.getEdge().size());
		record.put("projected", Document.parse(applied.toString()));
		record.put("status", "ACTIVE");
		// createdAt follows the use-case clock of the real project, not the wall clock, like every
		// other date in the record.
		record.put("createdAt", UseCaseClock.localDateTime(collaborationName, knowledgeSpaceName).toString());
		this.collection().insertOne(record);
		LOG.info(
				"Projection space '{}' of {}/{} at {} (threshold {}): {} nodes, {} edges, projected {} in {} ms",
				projectionName, collaborationName, knowledgeSpaceName, at, threshold, model.getNode().size(),
				model.getEdge().size(), applied, System.currentTimeMillis() - started);
		return json(record);
	}

	public JSONArray list(String collaborationName, String knowledgeSpaceName) {
		JSONArray res = new JSONArray();
		try (MongoCursor<Document> it = this.collection()
				.find(com.mongodb.client.model.Filters.and(
						com.mongodb.client.model.Filters.eq("collaborationName", collaborationName),
						com.mongodb.client.model.Filters.eq("knowledgeSpaceName", knowledgeSpaceName)))
				.sort(com.mongodb.client.model.Sorts.descending("_id")).iterator()) {
			while (it.hasNext()) {
				res.put(json(it.next()));
			}
		}
		return res;
	}

	/**
	 * Removes every projection space of the project created since the given
	 * time, once the playback is brought back before it.
	 */
	public synchronized int discardCreatedSince(String collaborationName, String knowledgeSpaceName,
			long sinceMillis) {
		int removed = 0;
		// An ObjectId starts with its creation time in seconds: the creation date
		// is compared through it
		org.bson.types.ObjectId since = new org.bson.types.ObjectId(
				String.format("%08x", sinceMillis / 1000) + "0000000000000000");
		List<org.bson.Document> records = new ArrayList<>();
		this.collection().find(com.mongodb.client.model.Filters.and(
				com.mongodb.client.model.Filters.eq("collaborationName", collaborationName),
				com.mongodb.client.model.Filters.eq("knowledgeSpaceName", knowledgeSpaceName),
				com.mongodb.client.model.Filters.gte("_id", since))).into(records);
		for (org.bson.Document record : records) {
			try {
				String status = record.getString("status");
				// Spaces already closed as DELETED, EXPIRED or REFUSED have had their nodes
				// removed, so only the record is dropped for them.
				if (!"DELETED".equals(status) && !EXPIRED.equals(status) && !REFUSED.equals(status)) {
					this.deleteSpace(collaborationName, record.getString("projectionKnowledgeSpaceName"));
				}
				record.put("status", "DELETED");
				record.put("reason", "playback brought back before it");
				broadcast(record);
				// The record is broadcast as DELETED before it is removed, so live clients see it
				// go even though nothing of it remains in Mongo.
				this.collection().deleteOne(com.mongodb.client.model.Filters.eq("_id", record.get("_id")));
				removed += 1;
			} catch (Exception e) {
				LOG.warn("Projection space '{}' was not discarded: {}",
						record.getString("id"), e.getMessage());
			}
		}
		return removed;
	}

	/**
	 * Closes a projection space: its nodes are deleted, its record keeps the
	 * given status and reason.
	 */
	public synchronized JSONObject delete(String collaborationName, String knowledgeSpaceName, String id,
			String status, String reason) throws Exception {
		Document record = this.collection()
				.find(com.mongodb.client.model.Filters.and(com.mongodb.client.model.Filters.eq("id", id),
						com.mongodb.client.model.Filters.eq("collaborationName", collaborationName),
						com.mongodb.client.model.Filters.eq("knowledgeSpaceName", knowledgeSpaceName)))
				.first();
		if (record == null) {
			throw new IllegalArgumentException("Unknown projection space " + id);
		}
		String projectionName = record.getString("projectionKnowledgeSpaceName");
		// The graph of the space is deleted only while it still exists. Closing a record a second
		// time then only rewrites its status and reason.
		if (!"DELETED".equals(record.getString("status")) && !EXPIRED.equals(record.getString("status"))
				&& !REFUSED.equals(record.getString("status"))) {
			this.deleteSpace(collaborationName, projectionName);
		}
		record.put("status", status);
		record.put("reason", reason);
		record.put("closedAt", UseCaseClock.localDateTime(collaborationName, knowledgeSpaceName).toString());
		// Only a proposal that is still open (PENDING, DEFERRED or TOO_LATE) takes the closing
		// status. An approved, transferring or deployed proposal keeps its own.
		closeProposal(record, status);
		this.collection().replaceOne(com.mongodb.client.model.Filters.eq("_id", record.get("_id")), record);
		LOG.info("Projection space '{}' {}: {}", projectionName, status, reason);
		broadcast(record);
		return json(record);
	}

	private void deleteSpace(String collaborationName, String projectionName) throws Exception {
		String label = label(collaborationName, projectionName);
		// detach delete also removes the edges of the space, including those to users, which keep
		// their own nodes.
		CoreGovClient.multipleQuery(this.core, "match (n:" + label + ") detach delete n", collaborationName,
				projectionName);
		EffectiveMetaModelPluginManager.getInstance()
				.setCacheEffectiveDomainByCollaborationAndKnowledge(collaborationName, projectionName, null);
		// The cache and clock entries are cleared so that a space name reused later starts fresh.
		UseCaseClock.put(collaborationName, projectionName, null);
	}

	/** Closes the expired and outdated spaces and brings back the deferred proposals */
	private synchronized void expire() {
		// The cursor is fully drained before any record is changed, so deleting or replacing
		// records does not alter the iteration in progress.
		try (MongoCursor<Document> it = this.collection()
				.find(com.mongodb.client.model.Filters.eq("status", "ACTIVE")).iterator()) {
			List<Document> active = new ArrayList<>();
			it.forEachRemaining(active::add);
			for (Document record : active) {
				String collaborationName = record.getString("collaborationName");
				String knowledgeSpaceName = record.getString("knowledgeSpaceName");
				LocalDateTime now = UseCaseClock.localDateTime(collaborationName, knowledgeSpaceName);
				// A projected date already passed by the use-case clock of the real project closes
				// the space, whatever its proposal status.
				if (now.isAfter(LocalDateTime.parse(record.getString("projectedDate")))) {
					this.delete(collaborationName, knowledgeSpaceName, record.getString("id"), EXPIRED,
							"the projected date " + record.getString("projectedDate") + " is passed");
					continue;
				}
				// A newer projection of one of the forecasts used outdates the space
				String reason = null;
				// An already outdated space is not checked again, so the reason recorded first is
				// kept.
				if (record.get("outdated") == null) {
					for (Object o : record.getList("forecasts", Object.class)) {
						Document f = (Document) o;
						JSONObject last = this.forecasts.lastProjection(collaborationName, knowledgeSpaceName,
								f.getString("forecastId"));
						// The computedAt values are compared as strings. This holds only while
						// both sides share the same ISO-like format and length.
						if (last != null && last.optString("computedAt").compareTo(f.getString("computedAt")) > 0) {
							reason = "a newer forecast « " + last.optString("forecastName", f.getString("sensorId"))
									+ " » was projected";
							break;
						}
					}
				}
				org.bson.Document proposal = record.get("proposal", org.bson.Document.class);
				// A space without a campaign has no deduction to keep, so an outdated forecast
				// closes it at once. A space with a campaign is kept and only flagged.
				if (reason != null && record.get("campaignId") == null) {
					this.delete(collaborationName, knowledgeSpaceName, record.getString("id"), EXPIRED, reason);
					continue;
				}
				if (reason != null) {
					// The space of a campaign is kept as outdated: a deferred proposal
					// comes back pending
					record.put("outdated", reason);
					if (proposal != null && DEFERRED.equals(proposal.getString("status"))) {
						// An outdated proposal cannot be approved, so a deferred one is brought
						// back to the operator instead of waiting for its deadline.
						proposal.put("status", PENDING);
					}
					this.collection().replaceOne(com.mongodb.client.model.Filters.eq("_id", record.get("_id")),
							record);
					broadcast(record);
					continue;
				}
				// A deferred proposal comes back before its first deadline
				if (proposal != null && DEFERRED.equals(proposal.getString("status"))
						&& firstDeadline(proposal) != null && !now.isBefore(firstDeadline(proposal).minusMinutes(DEFER_RETURN_MINUTES))) {
					proposal.put("status", PENDING);
					proposal.put("returnedAt", now.toString());
					this.collection().replaceOne(com.mongodb.client.model.Filters.eq("_id", record.get("_id")),
							record);
					broadcast(record);
				}
			}
		} catch (Exception e) {
			LOG.warn("Expiration of the projection spaces failed: {}", e.getMessage(), e);
		}
	}

	/** Earliest deadline (or projected appearance) of the objectives of a proposal */
	private static LocalDateTime firstDeadline(org.bson.Document proposal) {
		LocalDateTime first = null;
		for (Object o : proposal.getList("objectives", Object.class)) {
			org.bson.Document objective = (org.bson.Document) o;
			String date = objective.getString("deadline") != null ? objective.getString("deadline")
					: objective.getString("projectedAt");
			if (date == null || date.isBlank()) {
				continue;
			}
			LocalDateTime at = LocalDateTime.parse(date.length() == 16 ? date + ":00" : date.substring(0, 19));
			first = first == null || at.isBefore(first) ? at : first;
		}
		return first;
	}

	/**
	 * Activates the nodes (other than risks) whose forecast share reaches the
	 * threshold at the projected date, with the date they are expected to appear
	 * at, and sets the projected probability of the risks. Returns the activated
	 * nodes and the risks (for the operator).
	 */
	static JSONObject applyProjectedSituation(GJaxbGenericModel model, JSONArray projections, LocalDateTime at,
			double threshold) throws Exception {
		// Ids are cleaned so that a distribution's nodeId matches a model node whether or not it
		// is collaboration-prefixed.
		Map<String, GJaxbNode> nodes = new LinkedHashMap<>();
		for (GJaxbNode node : model.getNode()) {
			nodes.put(Neo4JId.cleanId(node.getId()), node);
		}
		JSONArray activated = new JSONArray();
		JSONArray risks = new JSONArray();
		for (int i = 0; i < projections.length(); i++) {
			JSONObject projection = projections.getJSONObject(i);
			JSONArray distributions = projection.optJSONArray("distributions");
			for (int d = 0; distributions != null && d < distributions.length(); d++) {
				JSONObject distribution = distributions.getJSONObject(d);
				GJaxbNode node = nodes.get(Neo4JId.cleanId(distribution.getString("nodeId")));
				String type = distribution.optString("nodeType");
				// Nodes absent from the read model are skipped, as are distributions whose type
				// ends with "Risk". Risks get a probability below instead of being activated.
				if (node == null || type.endsWith("Risk")) {
					// Risk distributions are not activated
					continue;
				}
				// Share active at the projected date (last point at or before it) and
				// first date at which the share reaches the threshold
				JSONArray points = distribution.getJSONArray("points");
				double share = 0;
				String appears = null;
				for (int p = 0; p < points.length(); p++) {
					JSONObject point = points.getJSONObject(p);
					// The points must be in date order, because the first point after the
					// projected date ends the scan.
					if (LocalDateTime.parse(point.getString("date")).isAfter(at)) {
						break;
					}
					// The share kept is the one of the last point at or before the date. A node
					// that reached the threshold and fell back below it is not activated.
					share = point.getDouble("active");
					// appears is the first point at or above the threshold. With points 0.2, 0.6,
					// 0.7 and a threshold of 0.5, share is 0.7 and appears is the date of 0.6.
					if (appears == null && share >= threshold) {
						appears = point.getString("date");
					}
				}
				if (share < threshold || appears == null) {
					continue;
				}
				node.getStatus().remove(GJaxbStatusType.FREEZE);
				if (!node.getStatus().contains(GJaxbStatusType.ACTIVE)) {
					node.getStatus().add(GJaxbStatusType.ACTIVE);
				}
				// PROJECTED_ACTIVE is added without checking for it, so a node reached by two
				// projections carries it twice.
				node.getStatus().add(GJaxbStatusType.PROJECTED_ACTIVE);
				GenericModelHelper.findProperty(PROJECTED_AT, node.getProperty(), true).setValue(appears);
				activated.put(new JSONObject().put("nodeId", Neo4JId.cleanId(node.getId()))
						.put("name", GenericModelHelper.getName(node)).put("type", type).put("share", share)
						.put(PROJECTED_AT, appears));
			}
			// Risks: last probability of the central curve at or before the projected date
			JSONArray central = projection.optJSONObject("curves") == null ? null
					: projection.getJSONObject("curves").optJSONArray(projection.optString("centralCurve"));
			Map<String, Double> probabilities = new LinkedHashMap<>();
			for (int c = 0; central != null && c < central.length(); c++) {
				JSONObject change = central.getJSONObject(c);
				// Only entries of a risk type that carry a probability count. A missing or
				// non-matching central curve leaves every risk unchanged.
				if (!change.optString("nodeType").endsWith("}Risk") || !change.has("probability")
						|| LocalDateTime.parse(change.getString("date")).isAfter(at)) {
					continue;
				}
				// Later changes overwrite earlier ones for the same risk, so the value kept is the
				// last one at or before the date, provided the curve is in date order.
				probabilities.put(Neo4JId.cleanId(change.getString("nodeId")), change.getDouble("probability"));
			}
			for (Map.Entry<String, Double> entry : probabilities.entrySet()) {
				GJaxbNode risk = nodes.get(entry.getKey());
				if (risk == null) {
					continue;
				}
				// The probability is replaced by a fixed precise value in JSON, whatever mode the
				// risk had.
				GenericModelHelper.findProperty("probability", risk.getProperty(), true)
						.setValue(new JSONObject().put("mode", "PRECISE_FIXED").put("precise", entry.getValue())
								.toString());
				if (!risk.getStatus().contains(GJaxbStatusType.PROJECTED_ACTIVE)) {
					risk.getStatus().add(GJaxbStatusType.PROJECTED_ACTIVE);
				}
				risks.put(new JSONObject().put("nodeId", entry.getKey())
						.put("name", GenericModelHelper.getName(risk)).put("probability", entry.getValue()));
			}
		}
		return new JSONObject().put("activated", activated).put("risks", risks);
	}

	private GJaxbGenericModel read(String collaborationName, String knowledgeSpaceName, String projectId)
			throws Exception {
		String label = label(collaborationName, knowledgeSpaceName);
		GJaxbGenericModel model = new GJaxbGenericModel();
		Map<String, GJaxbNode> nodes = new LinkedHashMap<>();
		for (GJaxbGenericModel m : query("match (n:" + label + ":instance) where not n:EXPECTED_FREEZE return distinct n",
				collaborationName, knowledgeSpaceName)) {
			for (GJaxbNode node : m.getNode()) {
				// The project node itself is left out because the space already has its own copy
				// of the definition.
				if (!Neo4JId.cleanId(node.getId()).equals(Neo4JId.cleanId(projectId))) {
					// Nodes are keyed by raw id, so distinct results from the several result
					// models are merged without duplicates.
					nodes.put(node.getId(), node);
				}
			}
		}
		model.getNode().addAll(nodes.values());
		Map<String, GJaxbEdge> edges = new LinkedHashMap<>();
		// Edges are kept only between instances that are not expected to freeze, matching the
		// nodes read above.
		for (GJaxbGenericModel m : query("match (n:" + label + ":instance)-[r]->(m:" + label
				+ ":instance) where not n:EXPECTED_FREEZE and not m:EXPECTED_FREEZE return distinct r", collaborationName,
				knowledgeSpaceName)) {
			for (GJaxbEdge edge : m.getEdge()) {
				edges.put(edge.getId(), edge);
			}
		}
		// Also the relations of the nodes with the users
		for (GJaxbGenericModel m : query("match (n:" + label
				+ ":instance)-[r]-(u) where not n:EXPECTED_FREEZE and u.modelNodeId starts with 'user' return distinct r",
				collaborationName, knowledgeSpaceName)) {
			for (GJaxbEdge edge : m.getEdge()) {
				edges.put(edge.getId(), edge);
			}
		}
		model.getEdge().addAll(edges.values());
		return model;
	}

	private GJaxbNode findProject(String collaborationName, String knowledgeSpaceName) throws Exception {
		for (GJaxbGenericModel m : query(
				"match (n:" + Neo4JReqConstant.project("Project") + ":" + label(collaborationName, knowledgeSpaceName)
						+ ") return n",
				collaborationName, knowledgeSpaceName)) {
			if (!m.getNode().isEmpty()) {
				return m.getNode().get(0);
			}
		}
		return null;
	}

	private List<GJaxbGenericModel> query(String cypher, String collaborationName, String knowledgeSpaceName)
			throws Exception {
		List<GJaxbGenericModel> models = CoreGovClient.multipleQuery(this.core, cypher, collaborationName,
				knowledgeSpaceName);
		// A null result becomes an empty list, so callers can loop without checking.
		return models == null ? new ArrayList<>() : models;
	}

	private static GJaxbPublishOptions silentOptions() {
		GJaxbPublishOptions options = new GJaxbPublishOptions();
		options.setPublishMode(GJaxbPublishMode.COMPLETE_TRANSACTION);
		options.setNotification(new GJaxbNotification());
		options.getNotification().setActivateNotification(false);
		options.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
		options.getPreAndPostTreatment().setActivatePreAndPostTreatment(false);
		return options;
	}

	/** Deep copy of a node (JSON round trip) */
	private static GJaxbNode copy(GJaxbNode node) throws Exception {
		GJaxbGenericModel model = new GJaxbGenericModel();
		// The node is not detached from the source. Marshalling and unmarshalling give a copy
		// whose changes leave the original as it is.
		model.getNode().add(node);
		return ((GJaxbGenericModel) JSONJAXBContext.getInstance().unmarshall(
				JSONJAXBContext.getInstance().marshallAnyElement(model), GJaxbGenericModel.class)).getNode().get(0);
	}

	private static fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace space(String collaborationName,
			String knowledgeSpaceName) {
		fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace space = new fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace();
		space.setCollaborationName(collaborationName);
		space.setKnowledgeName(knowledgeSpaceName);
		return space;
	}

	/** Escapes a value for a single-quoted Cypher string literal */
	private static String literal(String value) {
		// Backslashes are escaped before quotes, so the backslash added before a quote is not
		// doubled.
		return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
	}

	private static String label(String collaborationName, String knowledgeSpaceName) {
		// Both names are made regex-friendly and backquoted, giving a two-label Cypher pattern for
		// the space.
		return "`" + RegExpHelper.toRegexFriendlyName(collaborationName) + "`:`"
				+ RegExpHelper.toRegexFriendlyName(knowledgeSpaceName) + "`";
	}

	private static JSONObject json(Document record) {
		JSONObject json = new JSONObject(record.toJson());
		// _id is dropped because clients address a record by its own "id" field.
		json.remove("_id");
		return json;
	}

	/**
	 * The client is created lazily and only once. Synchronization prevents two threads from
	 * creating it twice.
	 */
	private synchronized MongoCollection<Document> collection() {
		if (this.collection == null) {
			MongoClient client = StorageImpl.createMongoClient(this.mongoContext);
			this.collection = client.getDatabase((String) this.mongoContext.get("mongodb-database-name"))
					.getCollection(COLLECTION);
		}
		return this.collection;
	}

}
