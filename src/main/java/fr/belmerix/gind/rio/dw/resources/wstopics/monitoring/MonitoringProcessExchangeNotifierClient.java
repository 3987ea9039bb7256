package fr.belmerix.gind.rio.dw.resources.wstopics.monitoring;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.eventcommonsdata.GJaxbPatternType;
import fr.belmerix.gind.eventcommonsdata.GJaxbProcessStatusType;
import fr.belmerix.gind.eventcommonsdata.GJaxbTaskStatusType;
import fr.belmerix.gind.eventcommonsdata.GJaxbTasksOrdering;
import fr.belmerix.gind.eventtype.GJaxbMonitoringProcessInstanceProgressionEvent;
import fr.belmerix.gind.eventtype.GJaxbTopicDefinition;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.generic.application.websocket.pubsub.TopicManager;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.models_gov.GJaxbConnexionModeType;
import fr.belmerix.gind.gov.models_gov.GJaxbOptionalParameters;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishMode;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishOptions;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.belmerix.gind.rio.dw.resources.gov.CoreResource;
import fr.belmerix.gind.rio.dw.resources.gov.ModelsResource;
import fr.belmerix.gind.rio.dw.resources.gov.SolutionResource;
import fr.belmerix.gind.rio.dw.resources.gov.SystemResource;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;
import fr.belmerix.gind.websocket.command.WebsocketCommand;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;
import fr.belmerix.gind.workflow.engine.prio.boundary.ObjectiveTaskGraph;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

@WebService(serviceName = "NotifierClientService", portName = "NotifierClientEndpoint", targetNamespace = "http://www.gind.belmerix.fr/notifier", wsdlLocation = "wsdl/notifier.wsdl", endpointInterface = "fr.belmerix.gind.notifier.NotifierClient")

public class MonitoringProcessExchangeNotifierClient extends AbstractNotifierClient {

	private static final Logger LOG = LoggerFactory.getLogger(MonitoringProcessExchangeNotifierClient.class.getName());

	// When the objectives of the tasks are reached, R-IOTA drops the prescriptions attached to
	// them: their EXPECTED_FREEZE twins in the selected solution are unpublished, so that only the
	// prescriptions still useful for the current objectives remain.
	//
	// The task graph (which tasks must be done to reach each objective) is read from
	// ObjectiveTaskGraph.
	private CoreResource coreResource = null;
	private ModelsResource modelsResource = null;
	private SystemResource systemResource = null;
	private SolutionResource solutionResource = null;

	public MonitoringProcessExchangeNotifierClient(String address, WebsocketCommand WEB_SOCKET_COMMAND,
			CoreResource coreResource, ModelsResource modelsResource, SystemResource systemResource,
			SolutionResource solutionResource) throws Exception {
		super(address);
		this.WEB_SOCKET_COMMAND = WEB_SOCKET_COMMAND;
		this.coreResource = coreResource;
		this.modelsResource = modelsResource;
		this.systemResource = systemResource;
		this.solutionResource = solutionResource;
		if (hasResources()) {
			// The skipped-task listener is registered only when all four resources are given,
			// because releasing needs each of them.
			ObjectiveTaskGraph.setListener(this::onTasksSkipped);
		}
	}

	private boolean hasResources() {
		return solutionResource != null && coreResource != null && modelsResource != null && systemResource != null;
	}

	private WebsocketCommand WEB_SOCKET_COMMAND = null;

	// Last known progression of each process instance, used when tasks are skipped outside the
	// notification flow (see ObjectiveTaskGraph.setListener).
	private final Map<String, GJaxbMonitoringProcessInstanceProgressionEvent> lastProgressionByInstance = new ConcurrentHashMap<>();

	private volatile GJaxbMonitoringProcessInstanceProgressionEvent lastProgression = null;

	// Single shared scheduler: the end-of-process verifications must not block the notification
	// thread nor spawn a thread per process instance.
	private static final ScheduledExecutorService END_CHECKS = Executors.newSingleThreadScheduledExecutor(r -> {
		// The thread is a daemon so pending end checks never keep the JVM alive.
		Thread t = new Thread(r, "supervision-end-checks");
		t.setDaemon(true);
		return t;
	});

	// Number and period of the delayed verifications of the end of the supervision.
	private static final int END_CHECK_RETRIES = 12;
	private static final long END_CHECK_PERIOD_SECONDS = 5L;

	// Spaces with a supervision end verification still pending (key =
	// "collaboration/knowledgeSpace"), with their remaining retries: only one delayed verification
	// runs per space.
	private static final Map<String, AtomicInteger> PENDING_END_CHECKS = new ConcurrentHashMap<>();

	// Task names and ids completed so far during each process instance.
	private final Map<String, Set<String>> completedTaskNamesByInstance = new ConcurrentHashMap<>();

	@Override
	public void notify(GJaxbNotify notify) {
		try {
			Document doc = WSNHelper.getInstance().getFirstMessageInNotification(notify);
			GJaxbMonitoringProcessInstanceProgressionEvent me = XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbMonitoringProcessInstanceProgressionEvent.class);
			String collaborationName = me.getCollaborationName();
			String knowledgeName = me.getKnowledgeSpaceName();
			GJaxbGetResult result = new GJaxbGetResult();
			String topic = TopicManager.getTopic(GJaxbTopicDefinition.MONITORING, collaborationName, knowledgeName);
			//set the process instance id in topic
			topic = topic.replace("${processInstanceId}?", me.getMonitoringInstanceProgression().getProcessInstanceId());
			result.setWebsocketId(topic);
			result.setJsonResult("{ \"event\": " + JSONJAXBContext.getInstance().marshallAnyElement(me) + " }");

			GJaxbProcessStatusType progressionStatus = me.getMonitoringInstanceProgression().getProcessStatus();
			// ENDED and CRASHED are terminal. Only ENDED releases objectives and ends the
			// supervision.
			boolean terminal = GJaxbProcessStatusType.ENDED.equals(progressionStatus) || GJaxbProcessStatusType.CRASHED.equals(progressionStatus);
			String processInstanceId = me.getMonitoringInstanceProgression().getProcessInstanceId();
			if (hasResources() && processInstanceId != null) {
				// Progressions are kept only when releasing is possible, since nothing else reads
				// them.
				lastProgressionByInstance.put(processInstanceId, me);
				lastProgression = me;
			}

			if (terminal) {
				// Terminal events are always pushed, whatever the exchange pattern.
				WEB_SOCKET_COMMAND.getResult(result);
				// When the process ends, release the objectives whose task graph is done.
				if (hasResources() && GJaxbProcessStatusType.ENDED.equals(progressionStatus)) {
					try {
						// An empty extra set means only the recorded names, the DONE ordering and
						// skipped tasks decide.
						releaseFinishedObjectiveGraphs(me, Collections.emptySet());
					} catch (Exception e) {
						LOG.warn("[R-IOTA Event] cannot release the reached objectives at the end of the process", e);
					}
				}
				// The recorded names are dropped only after the final release, which still needs
				// them.
				completedTaskNamesByInstance.remove(processInstanceId);
				lastProgressionByInstance.remove(processInstanceId);
				if (lastProgression == me) {
					lastProgression = null;
				}
				if (GJaxbProcessStatusType.ENDED.equals(progressionStatus)) {
					endSupervision(me);
				}
			} else if (me.getMonitoringInstanceProgression().getLastExchange().getExchange().getPattern().equals(GJaxbPatternType.IN_ONLY)) {
				if (me.getMonitoringInstanceProgression().getLastExchange().getExchange().getIn() != null) {
					WEB_SOCKET_COMMAND.getResult(result);
				}
			} else if (me.getMonitoringInstanceProgression().getLastExchange().getExchange().getPattern().equals(GJaxbPatternType.IN_OUT)) {
				if (me.getMonitoringInstanceProgression().getLastExchange().getExchange().getIn() != null) {
					WEB_SOCKET_COMMAND.getResult(result);
				} else if (me.getMonitoringInstanceProgression().getLastExchange().getExchange().getOut() != null) {
					WEB_SOCKET_COMMAND.getResult(result);
					// When the task reached its objectives, release the prescriptions attached to
					// it: they are no longer useful in the solution monitored with R-IOTA.
					deleteExpectedObjectives(me);
				} else if (me.getMonitoringInstanceProgression().getLastExchange().getExchange().getFault() != null) {
					WEB_SOCKET_COMMAND.getResult(result);
					// A faulted task triggers its recovery flow (Exception_Flow): clone the intrinsic
					// actuality (EXPECTED_FREEZE twin) to keep it in the updated solution.
					cloneIntrinsicActualityTwinsForRecoveredTask(me);
				}
			}
		} catch (Exception e) {
			LOG.warn(e.getMessage(), e);
		}
	}

	/** Ends the supervision of the solution when it is resolved, verifying it again later otherwise. */
	private void endSupervision(GJaxbMonitoringProcessInstanceProgressionEvent me) {
		if (!hasResources()) {
			return;
		}
		final String space = me.getCollaborationName() + "/" + me.getKnowledgeSpaceName();
		boolean[] pending = { false };
		// computeIfPresent lets a second process end on the same space restart the retry budget of
		// the pending check, atomically, instead of starting a second chain. The one-element array
		// is there because a lambda cannot assign a local variable.
		PENDING_END_CHECKS.computeIfPresent(space, (s, counter) -> {
			counter.set(END_CHECK_RETRIES);
			pending[0] = true;
			return counter;
		});
		if (pending[0]) {
			// A verification is already pending for this space: its retries were restarted.
			return;
		}
		// The first check runs at once on the notification thread. Only an unresolved solution
		// leads to delayed checks.
		String solutionId = tryEndSupervision(me);
		if (solutionId != null) {
			final AtomicInteger retries = new AtomicInteger(END_CHECK_RETRIES);
			// putIfAbsent lets only one caller schedule when two process endings race past the
			// pending check above.
			if (PENDING_END_CHECKS.putIfAbsent(space, retries) == null) {
				scheduleEndCheck(me, space, solutionId, retries);
			}
		}
	}

	/**
	 * Ends the supervision when all the objectives of the selected solution are released.
	 *
	 * @return the id of the solution still supervised, or null when the supervision ended, nothing
	 *         is selected or the verification failed
	 */
	private String tryEndSupervision(GJaxbMonitoringProcessInstanceProgressionEvent me) {
		try {
			DWUser fictiveUser = new DWUser(new GJaxbNode(), true, systemResource.getSystemClient());
			fictiveUser.setCurrentCollaborationName(RegExpHelper.toRegexFriendlyName(me.getCollaborationName()));
			fictiveUser.setCurrentKnowledgeSpaceName(RegExpHelper.toRegexFriendlyName(me.getKnowledgeSpaceName()));
			GJaxbNode selectedSolution = solutionResource._findSelectedSolution(fictiveUser);
			// _endSupervisionIfResolved returning true ends the supervision. False keeps the same
			// solution supervised.
			if (selectedSolution == null || solutionResource._endSupervisionIfResolved(fictiveUser, selectedSolution.getId())) {
				return null; // supervision ended or nothing selected
			}
			// Some objectives are still treated: the supervision is verified again later.
			return selectedSolution.getId();
		} catch (Exception e) {
			LOG.warn("[R-IOTA Event] cannot end the supervision after the process ended", e);
			return null;
		}
	}

	/**
	 * Schedules the next delayed re-verification of the supervision of the space of the process
	 * instance, stopping as soon as the re-verified solution differs from the one of the first
	 * verification (the supervision ended or another solution is selected) or the retries are
	 * exhausted.
	 */
	private void scheduleEndCheck(final GJaxbMonitoringProcessInstanceProgressionEvent me, final String space,
			final String solutionId, final AtomicInteger retries) {
		END_CHECKS.schedule(() -> {
			String goesOn = tryEndSupervision(me);
			// A null result means the supervision ended, nothing is selected or the check failed.
			// A different id means another solution is selected. In every one of these cases the
			// delayed checks stop.
			if (!solutionId.equals(goesOn)) {
				// The two-argument remove drops the entry only while it still maps to this run's
				// counter, so a newer counter for the same space is left alone.
				PENDING_END_CHECKS.remove(space, retries);
				return;
			}
			// When computeIfPresent gets null back, it removes the entry. So the counter comes
			// down once per run and the space is freed when it reaches 0. With 12 retries every 5
			// seconds, a solution that stays unresolved is checked again up to 12 times, the last
			// one about 60 seconds after the first delayed check.
			if (PENDING_END_CHECKS.computeIfPresent(space, (s, r) -> r.decrementAndGet() <= 0 ? null : r) != null) {
				// re-arm until the retry budget is exhausted
				scheduleEndCheck(me, space, solutionId, retries);
			}
		}, END_CHECK_PERIOD_SECONDS, TimeUnit.SECONDS);
	}

	/**
	 * Removes the prescriptions (EXPECTED_FREEZE twins) attached to the objectives of the task which
	 * just ended.
	 * <p>
	 * When the process instance has a task graph, an objective is released only when all the tasks
	 * of its graph are done; otherwise the objectives of the completed task are released directly.
	 */
	private void deleteExpectedObjectives(GJaxbMonitoringProcessInstanceProgressionEvent me) throws Exception {
		if (!hasResources()) {
			return;
		}
		LOG.debug("[R-IOTA Event] process running and get last exchange ended");
		System.out.println("[R-IOTA Event] process running and get last exchange ended");
		String taskId = me.getMonitoringInstanceProgression().getLastExchange().getExchange().getTaskId();
		String collaborationName = RegExpHelper.toRegexFriendlyName(me.getMonitoringInstanceProgression().getLastExchange().getExchange().getCollaborationName());
		String knowledgeName = RegExpHelper.toRegexFriendlyName(me.getMonitoringInstanceProgression().getLastExchange().getExchange().getKnowledgeSpaceName());
		// Fictive system user acting in the space of the exchange
		DWUser fictiveUser = new DWUser(new GJaxbNode(), true, systemResource.getSystemClient());
		fictiveUser.setCurrentCollaborationName(collaborationName);
		fictiveUser.setCurrentKnowledgeSpaceName(knowledgeName);

		// Release the prescriptions of the supervised solution only.
		GJaxbNode selectedSolution = solutionResource._findSelectedSolution(fictiveUser);
		// The supervision may have ended already. Then no twin is removed and the completed task
		// is not recorded.
		if (selectedSolution == null) {
			// No selected solution anymore: there is nothing left to release.
			LOG.debug("[R-IOTA Event] no selected solution (supervision ended?), skipping EXPECTED_FREEZE cleanup");
			return;
		}

		// Get the task that is executed
		GJaxbGetNode req = new GJaxbGetNode();
		req.setId(taskId);
		GJaxbNode task = coreResource.getNode(fictiveUser, req).getNode();
		LOG.debug("[R-IOTA Event] task ended: " + GenericModelHelper.getName(task));
		System.out.println("[R-IOTA Event] task ended: " + GenericModelHelper.getName(task));
		String processInstanceId = me.getMonitoringInstanceProgression().getProcessInstanceId();

		// Record the name and id of the task which just ended for this process instance.
		String completedName = GenericModelHelper.getName(task);
		// The set is concurrent because the listener thread reads it while notifications add to
		// it.
		Set<String> completed = completedTaskNamesByInstance.computeIfAbsent(processInstanceId,
				pi -> ConcurrentHashMap.newKeySet());
		if (completedName != null) {
			completed.add(completedName.trim());
		}
		if (taskId != null) {
			completed.add(taskId);
		}

		// Nominal tasks fully recovered by their recovery flow count as finished; the EXPECTED_FREEZE
		// twins of their intrinsic actualities are released.
		List<GJaxbNode> recoveredNominals = releaseFullyRecoveredNominalTasks(me, selectedSolution, fictiveUser,
				collaborationName, knowledgeName, processInstanceId);

		// Witnesses of finished tasks: the completed task and the recovered nominal tasks.
		Set<String> finished = new HashSet<>();
		// The task id is added even when the task has no name, so the graph can match on the id.
		finished.add(taskId);
		if (completedName != null) {
			finished.add(completedName.trim());
		}
		// Recovered nominal tasks count as finished under their id and their trimmed name.
		for (GJaxbNode nominal : recoveredNominals) {
			finished.add(nominal.getId());
			if (GenericModelHelper.getName(nominal) != null) {
				finished.add(GenericModelHelper.getName(nominal).trim());
			}
		}

		// Without a task graph for the process instance, the objectives of the completed task (and
		// of the recovered nominal tasks) are released directly.
		if (ObjectiveTaskGraph.tasksOf(processInstanceId).isEmpty()) {
			removeExpectedTwinsForTaskObjectives(task, selectedSolution, fictiveUser, collaborationName, knowledgeName,
					processInstanceId);
			for (GJaxbNode nominal : recoveredNominals) {
				removeExpectedTwinsForTaskObjectives(nominal, selectedSolution, fictiveUser, collaborationName,
						knowledgeName, processInstanceId);
			}
		} else {
			releaseFinishedObjectiveGraphs(me, finished, selectedSolution, fictiveUser, collaborationName,
					knowledgeName);
		}
	}

	/**
	 * Releases the objectives of the process instance whose task graph is completely done.
	 */
	private synchronized void releaseFinishedObjectiveGraphs(GJaxbMonitoringProcessInstanceProgressionEvent me,
			Set<String> alsoFinished, GJaxbNode selectedSolution, DWUser fictiveUser, String collaborationName,
			String knowledgeName) throws Exception {
		String processInstanceId = me.getMonitoringInstanceProgression().getProcessInstanceId();
		Collection<ObjectiveTaskGraph.GraphTask> tasks = ObjectiveTaskGraph.tasksOf(processInstanceId);
		if (tasks.isEmpty()) {
			LOG.debug("[R-IOTA Event] no task graph known for the process " + processInstanceId);
			return;
		}

		// Witnesses of DONE tasks: the given ones and the completed names recorded since the process
		// instance started.
		Set<String> done = new HashSet<String>(alsoFinished);
		// Names recorded by earlier exchanges of the instance count too, so tasks finished before
		// this event are not forgotten.
		done.addAll(completedTaskNamesByInstance.getOrDefault(processInstanceId, Collections.emptySet()));
		// Tasks reported DONE in the ordering of the event are finished too.
		GJaxbTasksOrdering ordering = me.getMonitoringInstanceProgression().getTasksOrdering();
		if (ordering != null) {
			for (GJaxbTasksOrdering.Task t : ordering.getTask()) {
				if (GJaxbTaskStatusType.DONE.equals(t.getStatus())) {
					done.add(t.getTaskId());
				}
			}
		}

		// An objective is released only when all the tasks of its graph are done or skipped.
		Set<String> satisfiedObjectives = new LinkedHashSet<>();
		Map<String, List<String>> unfinishedByObjective = new HashMap<>();
		for (ObjectiveTaskGraph.GraphTask t : tasks) {
			Map<String, Boolean> objectives = t.objectives;
			String name = t.name != null ? t.name.trim() : null;
			// A graph task is finished when its id or its trimmed name was seen done, or when
			// ObjectiveTaskGraph marks it skipped.
			boolean finished = done.contains(t.id) || (name != null && done.contains(name))
					|| ObjectiveTaskGraph.isSkipped(processInstanceId, t.id, name);
			for (Map.Entry<String, Boolean> objective : objectives.entrySet()) {
				// Only objectives flagged true are candidates for release. The unfinished tasks
				// are still recorded for every objective.
				if (objective.getValue()) {
					satisfiedObjectives.add(objective.getKey());
				}
				if (!finished) {
					unfinishedByObjective.computeIfAbsent(objective.getKey(), o -> new ArrayList<String>())
							.add(name);
				}
			}
		}

		// Remove the EXPECTED_FREEZE twins (and their prescriptions) of the objectives released.
		for (String objectiveId : satisfiedObjectives) {
			List<String> unfinished = unfinishedByObjective.get(objectiveId);
			// A single unfinished task of the graph keeps the objective and its prescriptions.
			if (unfinished != null) {
				LOG.debug("[R-IOTA Event] objective " + objectiveId + " not reached yet, tasks to finish: " + unfinished);
				continue;
			}
			removeExpectedTwinsForObjective(objectiveId, selectedSolution, fictiveUser, collaborationName, knowledgeName,
					processInstanceId);
		}
	}

	/**
	 * Called when the tasks of some process instances are skipped outside the normal notification
	 * flow (ObjectiveTaskGraph): releases the objectives whose task graph is now fully done.
	 */
	private void onTasksSkipped(String processInstanceId, String collaborationName, String knowledgeSpaceName) {
		// Without an instance id or a stored progression, the most recent progression of any
		// instance stands in, but only for the same collaboration. Names are compared in their
		// regex-friendly form.
		GJaxbMonitoringProcessInstanceProgressionEvent me = processInstanceId != null ? lastProgressionByInstance
				.get(processInstanceId) : null;
		if (me == null) {
			// Without a known progression for the process instance, the last known progression is
			// used, provided it is for the same collaboration.
			me = lastProgression;
			if (me != null && collaborationName != null && !RegExpHelper.toRegexFriendlyName(collaborationName)
					.equals(RegExpHelper.toRegexFriendlyName(me.getCollaborationName()))) {
				me = null;
			}
		}
		// Nothing is released without a progression or without all four resources.
		if (me == null || !hasResources()) {
			return;
		}
		try {
			releaseFinishedObjectiveGraphs(me, Collections.emptySet());
		} catch (Exception e) {
			LOG.warn("[R-IOTA Event] cannot release the objectives after the skipped tasks", e);
		}
	}

	/**
	 * Releases the objectives whose task graph is completely done, in the selected solution of the
	 * space of the event.
	 */
	private void releaseFinishedObjectiveGraphs(GJaxbMonitoringProcessInstanceProgressionEvent me,
			Set<String> alsoFinished) throws Exception {
		String collaborationName = RegExpHelper.toRegexFriendlyName(me.getCollaborationName());
		String knowledgeName = RegExpHelper.toRegexFriendlyName(me.getKnowledgeSpaceName());
		DWUser fictiveUser = new DWUser(new GJaxbNode(), true, systemResource.getSystemClient());
		fictiveUser.setCurrentCollaborationName(collaborationName);
		fictiveUser.setCurrentKnowledgeSpaceName(knowledgeName);
		GJaxbNode selectedSolution = solutionResource._findSelectedSolution(fictiveUser);
		if (selectedSolution == null) {
			return;
		}
		releaseFinishedObjectiveGraphs(me, alsoFinished, selectedSolution, fictiveUser, collaborationName,
				knowledgeName);
	}

	private static final QName EXCEPTION_FLOW = new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE,
			"Exception_Flow");

	/**
	 * Detects the nominal tasks fully recovered by their recovery flow: the 'Exception_Flow' edges of
	 * the nominal task lead to recovery tasks which are all done.
	 * <p>
	 * The EXPECTED_FREEZE twins of the intrinsic actualities of these recovered tasks are released,
	 * unless another recovery not yet completed still treats them.
	 *
	 * @return the nominal tasks fully recovered
	 */
	private List<GJaxbNode> releaseFullyRecoveredNominalTasks(GJaxbMonitoringProcessInstanceProgressionEvent me,
			GJaxbNode selectedSolution, DWUser fictiveUser, String collaborationName, String knowledgeName,
			String processInstanceId) throws Exception {
		List<GJaxbNode> recovered = new ArrayList<>();
		// The completed tasks: those reported DONE in the ordering of the event and those completed
		// so far during the process instance.
		Set<String> doneTaskNames = new HashSet<>();
		if (me.getMonitoringInstanceProgression() != null
				&& me.getMonitoringInstanceProgression().getTasksOrdering() != null) {
			for (GJaxbTasksOrdering.Task t : me.getMonitoringInstanceProgression().getTasksOrdering().getTask()) {
				if (GJaxbTaskStatusType.DONE.equals(t.getStatus()) && t.getTaskName() != null) {
					doneTaskNames.add(t.getTaskName().trim());
				}
			}
		}
		Set<String> accumulated = completedTaskNamesByInstance.get(processInstanceId);
		if (accumulated != null) {
			doneTaskNames.addAll(accumulated);
		}
		// No task is done yet, so no recovery can be complete. The graph query is skipped.
		if (doneTaskNames.isEmpty()) {
			return recovered;
		}

		// All the recovery flows (Exception_Flow) of the knowledge space, with their nominal tasks
		// and recovery tasks.
		String query = "match (n:ACTIVE:`" + collaborationName + "`:`" + knowledgeName + "`)-["
				+ "r:" + Neo4JReqConstant.collab("Exception_Flow") + "]->(sub:ACTIVE:`" + collaborationName + "`:`"
				+ knowledgeName + "`) return distinct n, r, sub";
		GJaxbGenericModel model = modelsResource.query(fictiveUser, query, null);
		// A result without nodes or edges means there are no recovery flows in the space.
		if (model == null || model.getNode() == null || model.getEdge() == null) {
			return recovered;
		}
		Map<String, GJaxbNode> nodeById = new HashMap<>();
		for (GJaxbNode n : model.getNode()) {
			nodeById.put(n.getId(), n);
		}
		// Group the recovery task names per nominal task.
		Map<String, GJaxbNode> nominalById = new HashMap<>();
		Map<String, Set<String>> recoveryNamesByNominal = new HashMap<>();
		// The intrinsic actualities of the flows, named in the condition of the flow.
		Map<String, Set<String>> childActualityNamesByNominal = new HashMap<>();
		for (GJaxbEdge e : model.getEdge()) {
			// The query returns the Exception_Flow relations, but edges of any other type in the
			// model are ignored to be sure.
			if (!EXCEPTION_FLOW.equals(e.getType())) {
				continue;
			}
			GJaxbNode nominal = e.getSource() != null ? nodeById.get(e.getSource().getId()) : null;
			GJaxbNode recovery = e.getTarget() != null ? nodeById.get(e.getTarget().getId()) : null;
			// An edge whose ends are not among the returned nodes cannot be grouped and is
			// ignored.
			if (nominal == null || recovery == null) {
				continue;
			}
			String recoveryName = GenericModelHelper.getName(recovery);
			if (recoveryName == null) {
				continue;
			}
			nominalById.put(nominal.getId(), nominal);
			recoveryNamesByNominal.computeIfAbsent(nominal.getId(), k -> new HashSet<>()).add(recoveryName.trim());
			String childName = childActualityNameOf(e);
			if (childName != null) {
				childActualityNamesByNominal.computeIfAbsent(nominal.getId(), k -> new HashSet<>()).add(childName);
			}
		}

		// Nominal tasks whose recovery tasks are all done.
		Set<String> fullyRecoveredNominalIds = new HashSet<>();
		for (Map.Entry<String, Set<String>> entry : recoveryNamesByNominal.entrySet()) {
			// A nominal task counts as recovered only when every one of its recovery task names,
			// trimmed, is among the done names. Recovery tasks without a name were skipped above
			// and do not count.
			if (doneTaskNames.containsAll(entry.getValue())) {
				fullyRecoveredNominalIds.add(entry.getKey());
			}
		}

		// Release the EXPECTED_FREEZE twins of the intrinsic actualities of the recovered tasks,
		// except the actualities still treated by another flow which is not recovered yet.
		Set<String> allChildNames = new HashSet<>();
		for (Set<String> s : childActualityNamesByNominal.values()) {
			allChildNames.addAll(s);
		}
		Map<String, String> parentIdByChild = resolveIntrinsicParentActiveIdByChild(allChildNames, fictiveUser, collaborationName, knowledgeName);
		Set<String> stillTreatedParentIds = new HashSet<>();
		for (Map.Entry<String, Set<String>> entry : childActualityNamesByNominal.entrySet()) {
			if (!fullyRecoveredNominalIds.contains(entry.getKey())) {
				for (String childName : entry.getValue()) {
					String pid = parentIdByChild.get(childName);
					if (pid != null) {
						stillTreatedParentIds.add(pid);
					}
				}
			}
		}
		for (String nominalId : fullyRecoveredNominalIds) {
			GJaxbNode nominal = nominalById.get(nominalId);
			LOG.debug("[R-IOTA Event] nominal task '" + GenericModelHelper.getName(nominal)
					+ "' fully recovered - finished in the task graph of its objectives");
			recovered.add(nominal);
			for (String childName : childActualityNamesByNominal.getOrDefault(nominalId, Collections.emptySet())) {
				String pid = parentIdByChild.get(childName);
				// A parent actuality also named by the flow of a nominal task that is not fully
				// recovered keeps its twin, even though this nominal is recovered.
				if (pid != null && !stillTreatedParentIds.contains(pid)) {
					// The twin id must be built exactly as in cloneIntrinsicActualityTwinsForRecoveredTask
					// and in removeExpectedTwinsForObjective, otherwise the match finds nothing. Example:
					// solution S1, parent P, space C/K gives "expected_freeze##S1##P_c__C_k__K".
					String twinId = "expected_freeze##" + selectedSolution.getId()
							+ "##" + pid + "_c__" + collaborationName + "_k__" + knowledgeName;
					modelsResource.query(fictiveUser, "match (c:EXPECTED_FREEZE { modelNodeId: '"
							+ cypherString(twinId) + "' }) detach delete c", null);
					LOG.debug("[R-IOTA Event] removed EXPECTED_FREEZE twin of intrinsic actuality: " + twinId);
				} else {
					LOG.debug("[R-IOTA Event] intrinsic actuality still treated by another recovery - keeping its EXPECTED_FREEZE twin");
				}
			}
		}
		return recovered;
	}

	/**
	 * For each intrinsic actuality name (child of a recovery flow), the Id of its parent ACTIVE
	 * actuality (linked to it by Generates).
	 */
	private Map<String, String> resolveIntrinsicParentActiveIdByChild(Set<String> childActualityNames,
			DWUser fictiveUser, String collaborationName, String knowledgeName) throws Exception {
		Map<String, String> map = new HashMap<>();
		for (String childName : childActualityNames) {
			String q = "match (child { property_name: '" + cypherString(childName) + "' })<-["
					+ ":" + Neo4JReqConstant.collab("Generates") + "]-(parent:ACTIVE:`" + collaborationName
					+ "`:`" + knowledgeName + "`:" + Neo4JReqConstant.collab("Actuality") + ") return distinct parent";
			GJaxbGenericModel r = modelsResource.query(fictiveUser, q, null);
			// Only the first parent returned is kept per child name.
			// resolveIntrinsicParentActiveIds keeps all of them.
			if (r != null && r.getNode() != null && !r.getNode().isEmpty() && r.getNode().get(0).getId() != null) {
				map.put(childName, r.getNode().get(0).getId());
			}
		}
		return map;
	}

	/**
	 * Name of the child actuality referred by the condition of an Exception_Flow edge, from the
	 * expression 'findNodeInstance("Actuality", "<name>")'.
	 */
	private static String childActualityNameOf(GJaxbEdge edge) {
		GJaxbProperty condition = GenericModelHelper.findProperty("Condition Evaluation", edge.getProperty());
		if (condition == null || condition.getValue() == null) {
			return null;
		}
		Matcher m = Pattern
				.compile("findNodeInstance\\(\\s*\"Actuality\"\\s*,\\s*\"([^\"]+)\"\\s*\\)")
				.matcher(condition.getValue());
		// Only the first match of the condition is used. Example: findNodeInstance("Actuality",
		// "Flood") gives Flood.
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Ids of the parent ACTIVE actualities (linked by Generates) of the intrinsic actualities (child
	 * of a recovery flow) with the given names.
	 */
	private List<String> resolveIntrinsicParentActiveIds(Set<String> childActualityNames, DWUser fictiveUser,
			String collaborationName, String knowledgeName) throws Exception {
		List<String> ids = new ArrayList<>();
		for (String childName : childActualityNames) {
			String q = "match (child { property_name: '" + cypherString(childName) + "' })<-["
					+ ":" + Neo4JReqConstant.collab("Generates") + "]-(parent:ACTIVE:`" + collaborationName
					+ "`:`" + knowledgeName + "`:" + Neo4JReqConstant.collab("Actuality") + ") return distinct parent";
			GJaxbGenericModel r = modelsResource.query(fictiveUser, q, null);
			if (r == null || r.getNode() == null) {
				continue;
			}
			for (GJaxbNode p : r.getNode()) {
				if (p.getId() != null) {
					ids.add(p.getId());
				}
			}
		}
		return ids;
	}

	/**
	 * For a faulted task, clones the parent ACTIVE actualities of the intrinsic actualities named
	 * in the conditions of its Exception_Flow edges into EXPECTED_FREEZE twins of the selected
	 * solution.
	 */
	private void cloneIntrinsicActualityTwinsForRecoveredTask(GJaxbMonitoringProcessInstanceProgressionEvent me)
			throws Exception {
		if (!hasResources()) {
			return;
		}
		String collaborationName = RegExpHelper.toRegexFriendlyName(me.getMonitoringInstanceProgression().getLastExchange().getExchange().getCollaborationName());
		String knowledgeName = RegExpHelper.toRegexFriendlyName(me.getMonitoringInstanceProgression().getLastExchange().getExchange().getKnowledgeSpaceName());
		DWUser fictiveUser = new DWUser(new GJaxbNode(), true, systemResource.getSystemClient());
		fictiveUser.setCurrentCollaborationName(collaborationName);
		fictiveUser.setCurrentKnowledgeSpaceName(knowledgeName);
		GJaxbNode selectedSolution = solutionResource._findSelectedSolution(fictiveUser);
		if (selectedSolution == null) {
			return;
		}
		String taskId = me.getMonitoringInstanceProgression().getLastExchange().getExchange().getTaskId();
		GJaxbGetNode req = new GJaxbGetNode();
		req.setId(taskId);
		GJaxbNode task = coreResource.getNode(fictiveUser, req).getNode();
		if (task == null) { return; }
		// A task without a name is matched on an empty property_name.
		String q = "match (n { property_name: '" + (GenericModelHelper.getName(task) == null ? "" : cypherString(GenericModelHelper.getName(task))) + "' })" + "-[r:" + Neo4JReqConstant.collab("Exception_Flow") + "]->(sub) return distinct r";
		GJaxbGenericModel efModel = modelsResource.query(fictiveUser, q, null);
		Set<String> childNames = new HashSet<>();
		if (efModel != null && efModel.getEdge() != null) {
			for (GJaxbEdge e : efModel.getEdge()) {
				String c = childActualityNameOf(e);
				if (c != null) {
					childNames.add(c);
				}
			}
		}
		// Without a child actuality named in any condition there is nothing to clone.
		if (childNames.isEmpty()) { return; }
		for (String parentId : resolveIntrinsicParentActiveIds(childNames, fictiveUser, collaborationName, knowledgeName)) {
			String srcId = Neo4JId.createIdUsingCollaboration(parentId, collaborationName, knowledgeName);
			String twinId = "expected_freeze##" + selectedSolution.getId() + "##" + parentId + "_c__" + collaborationName + "_k__" + knowledgeName;
			// merge with on create makes a repeated fault on the same task reuse the existing
			// twin. Its properties are not copied again. The twin gets the solution id as a label
			// and loses the ACTIVE, REFERENCE and FREEZE labels, so it is seen only as an
			// EXPECTED_FREEZE node.
			String clone = "match (src { modelNodeId: '" + cypherString(srcId) + "' }) merge (c { modelNodeId: '" + cypherString(twinId) + "' }) on create set c += properties(src), c.modelNodeId = '" + cypherString(twinId) + "', c.status = '[EXPECTED_FREEZE]', c:EXPECTED_FREEZE:`" + collaborationName + "`:`" + knowledgeName + "`:instance:`" + selectedSolution.getId() + "` remove c:ACTIVE:REFERENCE:FREEZE";
			modelsResource.query(fictiveUser, clone, null);
			LOG.debug("[R-IOTA Event] B2 cloned intrinsic actuality into EXPECTED_FREEZE: " + twinId);
		}
	}

	/**
	 * Removes the EXPECTED_FREEZE twins of the reached objectives of the given task.
	 */
	private void removeExpectedTwinsForTaskObjectives(GJaxbNode task, GJaxbNode selectedSolution, DWUser fictiveUser,
			String collaborationName, String knowledgeName, String processInstanceId) throws Exception {
		for (Map.Entry<String, Boolean> objective : ObjectiveTaskGraph.objectivesOf(task).entrySet()) {
			if (objective.getValue()) {
				removeExpectedTwinsForObjective(objective.getKey(), selectedSolution, fictiveUser, collaborationName,
						knowledgeName, processInstanceId);
			}
		}
	}

	/**
	 * Removes the EXPECTED_FREEZE node of the objective and its prescriptions.
	 */
	private void removeExpectedTwinsForObjective(String objId, GJaxbNode selectedSolution, DWUser fictiveUser,
			String collaborationName, String knowledgeName, String processInstanceId) throws Exception {
		String expectedObjId = "expected_freeze##" + selectedSolution
				.getId() + "##" + objId + "_c__" + RegExpHelper.toRegexFriendlyName(collaborationName) + "_k__"
				+ RegExpHelper.toRegexFriendlyName(knowledgeName);
		String objQuery = "match (o:EXPECTED_FREEZE:" + Neo4JReqConstant
				.collab("Objective") + " { modelNodeId: '" + cypherString(expectedObjId) + "' })-[r:" + Neo4JReqConstant
				.collab("Treats") + "|" + Neo4JReqConstant.collab("Prevents") + "]->(ap) return distinct o, ap, r ";
		GJaxbGenericModel objModel = modelsResource.query(fictiveUser, objQuery, null);
		if (objModel == null || objModel.getNode() == null || objModel.getNode().isEmpty()) {
			return;
		}
		// The actuality (or potentiality) treated by the objective
		List<GJaxbNode> actualities = GenericModelHelper
				.findNodesByType(GenericModelHelper.collab("Actuality"), objModel.getNode());
		// An objective treating no actuality is looked up for a potentiality it prevents.
		if (actualities.isEmpty()) {
			actualities = GenericModelHelper
					.findNodesByType(GenericModelHelper.collab("Potentiality"), objModel.getNode());
		}
		if (!actualities.isEmpty()) {
			String actOrPotId = actualities.get(0).getId();
			String actQuery = "match (ap:EXPECTED_FREEZE { modelNodeId: '" + cypherString(Neo4JId
					.createIdUsingCollaboration(actOrPotId, collaborationName, knowledgeName)) + "' })<-[r:" + Neo4JReqConstant
					.collab("Treats") + "|" + Neo4JReqConstant.collab("Prevents") + "]-(o:" + Neo4JReqConstant
					.collab("Objective") + ") return distinct o";
			GJaxbGenericModel actModel = modelsResource.query(fictiveUser, actQuery, null);
			List<GJaxbNode> objectivesAssociatedToActOrPot = GenericModelHelper
					.findNodesByType(GenericModelHelper.collab("Objective"), actModel.getNode());
			// Other objectives still treat the actuality (or potentiality): keep it
			if (objectivesAssociatedToActOrPot.size() > 1) {
				objModel.getNode().removeIf(n -> n.getId().equals(actOrPotId));
			}
		}
		// This can be empty after the shared actuality was taken out.
		if (objModel.getNode().isEmpty()) {
			// nothing left to unpublish
			return;
		}
		LOG.debug("[R-IOTA Event] unpublish start ");

		// Synchronous unpublish in a complete transaction, with notification and pre/post treatments
		GJaxbOptionalParameters gJaxbOptionalParameters = new GJaxbOptionalParameters();
		gJaxbOptionalParameters.setPublication(new GJaxbOptionalParameters.Publication());
		gJaxbOptionalParameters.getPublication().setMode(GJaxbConnexionModeType.SYNC);
		gJaxbOptionalParameters.getPublication().setPublishOptions(new GJaxbPublishOptions());
		gJaxbOptionalParameters.getPublication().getPublishOptions()
				.setPublishMode(GJaxbPublishMode.COMPLETE_TRANSACTION);
		gJaxbOptionalParameters.getPublication().getPublishOptions().setNotification(new GJaxbNotification());
		gJaxbOptionalParameters.getPublication().getPublishOptions().getNotification()
				.setActivateNotification(Boolean.TRUE);
		gJaxbOptionalParameters.getPublication().getPublishOptions().setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
		gJaxbOptionalParameters.getPublication().getPublishOptions().getPreAndPostTreatment()
				.setActivatePreAndPostTreatment(Boolean.TRUE);
		// The instance labels passed are those of the process instance, the default instance label
		// and the selected solution.
		modelsResource.unpublish(collaborationName, knowledgeName, objModel, gJaxbOptionalParameters,
				Arrays.asList(processInstanceId, CoreGovImpl.DEFAULT_INSTANCE_NODE_LABEL, selectedSolution.getId()));
		String msg = "";
		for (GJaxbNode n : objModel.getNode()) {
			msg += "'" + GenericModelHelper.getName(n) + "'  ('" + n.getType().getLocalPart() + "'), ";
		}
		if (msg.length() > 0) {
			// Removes the trailing ", " left by the loop. An empty message is left as it is.
			msg = msg.substring(0, msg.length() - ", ".length());
		}
		LOG.debug("[R-IOTA Event] objective " + objId + " reached, nodes deleted: " + msg);
	}

	/**
	 * Escapes a value to be written inside a single-quoted Cypher string literal.
	 */
	private static String cypherString(String value) {
		// Backslashes are doubled before quotes are escaped. In the other order, the backslash
		// added in front of a quote would be doubled too. Example: a'b\c becomes a\'b\\c.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
}
