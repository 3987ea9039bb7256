package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.humantask.GJaxbFindTasksByProcessInstanceId;
import fr.belmerix.gind.humantask.GJaxbFindTasksByProcessInstanceIdResponse;
import fr.belmerix.gind.humantask.GJaxbRemoveTask;
import fr.belmerix.gind.humantask.GJaxbTask;
import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.rio.dw.resources.MoveToResource;
import fr.belmerix.gind.rio.dw.resources.forecast.ProjectionSpaceService;
import fr.belmerix.gind.storage.GJaxbQuery;
import fr.belmerix.gind.storage.GJaxbQueryResponse;
import fr.belmerix.gind.storage.GJaxbRemove;
import fr.belmerix.gind.storage.Storage;
import fr.belmerix.gind.we.command.CommandServicePortType;
import fr.belmerix.gind.we.command.GJaxbDelete;
import fr.belmerix.gind.workflow.command.client.ProcessClientCommand;
import fr.belmerix.gind.workflow.engine.ProcessClient;
import fr.belmerix.gind.workflow.engine.prio.deployer.dispatch.DispatcherManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;

/**
 * Cleaning of the runtime when the scenario is rewound: the process
 * instances started since the restored checkpoint are deleted together
 * with their Human tasks, and the runtime traces created meanwhile
 * (campaigns, supervision records, historized events and projection
 * spaces) are discarded.
 *
 * <p>
 * The process instance deletions pass through the engines (see
 * {@link #deleteProcessInstance}).
 * </p>
 */
public class PlaybackRuntimeCleaner {

	private static final Logger LOG = LoggerFactory.getLogger(PlaybackRuntimeCleaner.class.getName());

	private static final String KNOWLEDGE_HISTORY = "KnowledgeHistory";
	private static final String[] SUPERVISION = { "SupervisionHistory", "SupervisionBaseline" };
	private static final String CAMPAIGNS = "testCampaigns";
	private static final String CAMPAIGN_SOLUTIONS = "solutionsCampaigns";

	private final Configuration conf;
	private final Storage storage;
	private final Humantask humanTasks;

	/**
	 * @param conf configuration, for the Prio Dispatchers holding the engine
	 *             clients
	 * @param storage Storage service
	 * @param humanTasks Human Task service
	 */
	public PlaybackRuntimeCleaner(Configuration conf, Storage storage, Humantask humanTasks) {
		this.conf = conf;
		this.storage = storage;
		this.humanTasks = humanTasks;
	}

	/**
	 * Distinct engine process instance identifiers referenced by the
	 * {@code processInstances} property of the given Solution nodes
	 * (a JSON array of objects carrying a {@code processInstanceId}).
	 *
	 * @param solutionsSinceCheckpoint the Solutions from the rewind date on
	 * @return the engine process instance ids
	 */
	public static Set<String> processInstancesOf(Iterable<GJaxbNode> solutionsSinceCheckpoint) {
		// Insertion order is kept and duplicates collapse, so an instance shared by several
		// Solutions is deleted once.
		Set<String> ids = new LinkedHashSet<>();
		for (GJaxbNode solution : solutionsSinceCheckpoint) {
			// Only nodes whose type local part ends with "Solution" are read; null entries and
			// other node types are skipped.
			if (solution != null && solution.getType() != null && solution.getType().getLocalPart().endsWith("Solution")) {
				String value = GenericModelHelper.findProperty("processInstances", solution.getProperty()) != null
						? GenericModelHelper.findProperty("processInstances", solution.getProperty()).getValue() : null;
				// A value that does not start with "[" is ignored; a malformed array is only
				// logged at debug level, so one bad Solution never stops the others.
				if (value != null && value.trim().startsWith("[")) {
					try {
						JSONArray array = new JSONArray(value);
						for (int i = 0; i < array.length(); i++) {
							// Entries that are not objects, or whose id is missing or blank, are
							// dropped.
							String id = array.optJSONObject(i) != null ? array.getJSONObject(i).optString("processInstanceId", null) : null;
							if (id != null && !id.isBlank()) {
								ids.add(id);
							}
						}
					} catch (Exception e) {
						LOG.debug("Unreadable process instances on solution {}: {}", solution.getId(), e.getMessage());
					}
				}
			}
		}
		return ids;
	}

	/**
	 * Deletes the given engine process instances through the
	 * {@code CommandService#delete} command of the engines; the Human tasks
	 * of each instance are removed along the way.
	 *
	 * @param collaborationName collaboration
	 * @param knowledgeSpaceName Knowledge Space
	 * @param processInstanceIds the identifiers to delete
	 * @return the number of instances which could be deleted (a failed
	 *         deletion is logged, never blocking)
	 */
	public int deleteProcesses(String collaborationName, String knowledgeSpaceName, Set<String> processInstanceIds) {
		int deleted = 0;
		for (String id : processInstanceIds) {
			// Human tasks are removed before the instance is deleted; they are looked up by
			// process instance id, which must still be valid at that point.
			deleteHumanTasks(collaborationName, knowledgeSpaceName, id);
			if (deleteProcessInstance(id)) {
				deleted++;
			}
		}
		// Called once after the loop, even when no instance was deleted, so the Knowledge Space's
		// remembered tasks are always forgotten.
		MoveToResource.forgetTasksOf(collaborationName, knowledgeSpaceName);
		return deleted;
	}

	/**
	 * Wipes out the Knowledge-Space-side runtime traces produced from the
	 * given date on. Process instances are handled by
	 * {@link #deleteProcesses}.
	 *
	 * @param collaborationName collaboration
	 * @param knowledgeSpaceName Knowledge Space
	 * @param fromDateMillis start of the cleaned window
	 * @return what was discarded, per kind
	 */
	public JSONObject clean(String collaborationName, String knowledgeSpaceName, long fromDateMillis) {
		JSONObject summary = new JSONObject();
		// The ObjectId embeds its creation second, so "_id >= objectIdAt(date)" selects documents
		// created from that second on without needing a date field.
		String fromObjectId = "{\"$gte\":{\"$oid\":\"" + objectIdAt(fromDateMillis) + "\"}}";
		// Each name is matched both as given and in its regex-friendly form, since stored records
		// may carry either spelling.
		String space = "\"collaborationName\":{\"$in\":" + names(collaborationName) + "},"
				+ "\"knowledgeSpaceName\":{\"$in\":" + names(knowledgeSpaceName) + "}";

		// 1) Test Campaigns — and the Solutions Campaigns they produced
		int campaigns = 0;
		int campaignSolutions = 0;
		String scenarioCampaignQuery = "{\"campaign.campaignName\":{\"$regex\":"
				+ JSONObject.quote("^campaign_" + Pattern.quote(knowledgeSpaceName)) + "},\"_id\":" + fromObjectId + "}";
		for (JSONObject campaign : query(CAMPAIGNS, scenarioCampaignQuery)) {
			String campaignId = campaign.optJSONObject("campaign") != null ? campaign.getJSONObject("campaign").optString("campaignId", null) : null;
			if (campaignId != null) {
				// The Solutions Campaigns of a campaign are removed before the campaign itself,
				// while its campaignId is still at hand; they are not filtered by date.
				for (JSONObject solution : query(CAMPAIGN_SOLUTIONS, "{\"campaignSolution.campaignId\":" + JSONObject.quote(campaignId) + "}")) {
					campaignSolutions += remove(CAMPAIGN_SOLUTIONS, solution);
				}
			}
			// A campaign without a campaignId is still removed; only its solutions are left.
			campaigns += remove(CAMPAIGNS, campaign);
		}
		summary.put("campaigns", campaigns);
		summary.put("campaignSolutions", campaignSolutions);

		// 2) Supervision records
		int supervision = 0;
		for (String collection : SUPERVISION) {
			for (JSONObject record : query(collection, "{" + space + ",\"_id\":" + fromObjectId + "}")) {
				supervision += remove(collection, record);
			}
		}
		summary.put("supervisionRecords", supervision);

		// 3) Historized events
		int historized = 0;
		for (JSONObject event : query(KNOWLEDGE_HISTORY, "{" + space + ",\"_id\":" + fromObjectId + "}")) {
			historized += remove(KNOWLEDGE_HISTORY, event);
		}
		summary.put("historizedEvents", historized);

		// 4) Projection Spaces created in the window
		try {
			summary.put("projectionSpaces",
					ProjectionSpaceService.get().discardCreatedSince(collaborationName, knowledgeSpaceName, fromDateMillis));
		} catch (Exception e) {
			LOG.warn("[PLAYBACK] projection spaces not discarded: {}", e.getMessage());
		}

		LOG.info("[PLAYBACK] runtime of {} / {} cleaned since {}: {}", collaborationName, knowledgeSpaceName,
				new Date(fromDateMillis), summary);
		return summary;
	}

	// ---------------------------------------------------------------

	/**
	 * Deletes the Human tasks of one process instance, found through the
	 * Human Task service.
	 */
	private int deleteHumanTasks(String collaborationName, String knowledgeSpaceName, String processInstanceId) {
		int removed = 0;
		// Without a Human Task service, no task is touched and 0 is reported.
		if (humanTasks == null) {
			return removed;
		}
		try {
			GJaxbFindTasksByProcessInstanceId find = new GJaxbFindTasksByProcessInstanceId();
			find.setProcessInstanceId(processInstanceId);
			GJaxbFindTasksByProcessInstanceIdResponse tasks = humanTasks.findTasksByProcessInstanceId(find);
			// A null response is treated as no task; a failed removal of one task does not stop
			// the others.
			for (GJaxbTask task : tasks != null ? tasks.getTask() : java.util.List.<GJaxbTask>of()) {
				try {
					GJaxbRemoveTask request = new GJaxbRemoveTask();
					request.setId(task.getDeployedTaskId());
					request.setCollaborationName(collaborationName);
					request.setKnowledgeSpaceName(knowledgeSpaceName);
					humanTasks.removeTask(request);
					removed++;
				} catch (Exception e) {
					LOG.warn("[PLAYBACK] human task {} not removed: {}", task.getDeployedTaskId(), e.getMessage());
				}
			}
		} catch (Exception e) {
			LOG.warn("[PLAYBACK] human tasks of {} not read: {}", processInstanceId, e.getMessage());
		}
		LOG.info("[PLAYBACK] {} human task(s) of process instance {} removed", removed, processInstanceId);
		return removed;
	}

	/**
	 * Deletes one engine process instance through the engines'
	 * {@link CommandServicePortType#delete} command. Every deployed engine
	 * is asked; a rejection by one of them is only logged.
	 */
	private boolean deleteProcessInstance(String processInstanceId) {
		boolean deleted = false;
		try {
			DispatcherManager dispatcherManager = ProcessResource.DISPATCHER;
			// The shared dispatcher is created lazily from the configuration and stored back so
			// later calls reuse it.
			if (dispatcherManager == null) {
				dispatcherManager = ProcessResource.DISPATCHER = new DispatcherManager(conf.getMapObjects());
			}
			for (Map.Entry<String, ProcessClient> dispatcher : dispatcherManager.getWorkflowEngines().entrySet()) {
				try {
					// The command endpoint is derived from the deployer address by swapping the
					// "_deployerService" suffix for "_commandService".
					CommandServicePortType command = ProcessClientCommand
							.createClient(dispatcher.getValue().getServerAddress().replace("_deployerService", "_commandService"));
					GJaxbDelete request = new GJaxbDelete();
					request.setProcessInstanceId(processInstanceId);
					command.delete(request);
					// True as soon as any engine accepts the delete; rejections by the others are
					// expected for instances they do not host.
					deleted = true;
				} catch (Exception e) {
					LOG.debug("Process instance {} not deleted by engine {}: {}", processInstanceId, dispatcher.getKey(), e.getMessage());
				}
			}
		} catch (Exception e) {
			LOG.warn("[PLAYBACK] process instance {} not deleted: {}", processInstanceId, e.getMessage());
		}
		return deleted;
	}

	private List<JSONObject> query(String collection, String query) {
		List<JSONObject> result = new ArrayList<>();
		try {
			GJaxbQuery request = new GJaxbQuery();
			request.setCollection(collection);
			request.setQuery(query);
			GJaxbQueryResponse response = storage.query(request);
			// Only DOM Element results are read, their text content parsed as JSON; a storage
			// failure yields an empty list.
			for (Object any : response != null ? response.getAny() : List.<Object>of()) {
				if (any instanceof Element) {
					result.add(new JSONObject(((Element) any).getTextContent()));
				}
			}
		} catch (Exception e) {
			LOG.warn("[PLAYBACK] {} not read: {}", collection, e.getMessage());
		}
		return result;
	}

	private int remove(String collection, JSONObject object) {
		Object id = object.opt("_id");
		// "_id" may come as an extended-JSON object {"$oid": ...} or as a plain value; a document
		// without an id is counted as 0 removed.
		String rawId = id instanceof JSONObject ? ((JSONObject) id).optString("$oid", null) : (id != null ? String.valueOf(id) : null);
		if (rawId == null) {
			return 0;
		}
		try {
			GJaxbRemove remove = new GJaxbRemove();
			remove.setCollection(collection);
			remove.setId(rawId);
			storage.remove(remove);
			return 1;
		} catch (Exception e) {
			LOG.warn("[PLAYBACK] {} {} not removed: {}", collection, rawId, e.getMessage());
			return 0;
		}
	}

	/** MongoDB ObjectId hexadecimal for a creation date (same seconds). */
	private static String objectIdAt(long millis) {
		// Seconds since epoch as 8 hex digits, padded with 16 zeros to the 24-digit ObjectId
		// length; e.g. 1000000000000 ms gives "3b9aca00" followed by 16 zeros, the smallest id of
		// that second.
		return String.format("%08x", millis / 1000) + "0000000000000000";
	}

	private static String names(String name) {
		return new JSONArray().put(name).put(RegExpHelper.toRegexFriendlyName(name)).toString();
	}
}
