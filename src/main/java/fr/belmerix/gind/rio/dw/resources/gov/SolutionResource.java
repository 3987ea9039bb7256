/*
 * Exposes REST endpoints under /{app}/r-ioga/solution that drive the lifecycle of Solution nodes
 * in the collaborative model: selecting one, asking the deduction service to generate one
 * asynchronously, deploying and undeploying the processes that compose it, running them as
 * orchestrations, supervising them and cancelling them. The solution's "processInstances" property
 * is the state that ties these steps together. deploySolution fills it with one JSON entry per
 * composing process, runASyncSolution adds each run's processInstanceId to those entries, and
 * superviseSolution and cancelSolution read those ids back, so those two need a run first. Graph
 * reads go through ModelsResource queries, and writes go through CoreResource or the core client.
 * Process work is handed to ProcessResource, the monitoring client and SOAP calls to each
 * process's internal endpoint, and errors in every endpoint are printed and passed to
 * GindWebApplicationException.manageError.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.campaign.manager.CampaignManagerItf;
import fr.belmerix.gind.campaign.manager.client.CampaignManagerClient;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbProcessToDeploy;
import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.event.consumer.NotificationConsumerWebService;
import fr.belmerix.gind.eventcommonsdata.GJaxbInstanceInfo;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.gov.deduction.Deduction;
import fr.belmerix.gind.gov.deduction.GJaxbDeduceASync;
import fr.belmerix.gind.gov.deduction.GJaxbDeduceASyncResponse;
import fr.belmerix.gind.gov.deduction.client.DeductionClient;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneSyncModelFromStatus;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneSyncModelFromStatusResponse;
import fr.belmerix.gind.indicators.plugin.IndicatorsRangeStrategyPluginManager;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.monitoring.client.ProcessMonitoringClient;
import fr.belmerix.gind.process.GJaxbDeployResult;
import fr.belmerix.gind.process.instance.GJaxbExecType;
import fr.belmerix.gind.process.instance.GJaxbRunASync;
import fr.belmerix.gind.process.instance.GJaxbRunASyncResponse;
import fr.belmerix.gind.process.instance.GJaxbRunSync;
import fr.belmerix.gind.processgeneratorinstance.GJaxbProcessGeneratorInstance;
import fr.belmerix.gind.processgeneratorinstance.GJaxbProcessGeneratorInstances;
import fr.belmerix.gind.processmonitoring.ProcessMonitoringItf;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstanceResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstancesResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateProcessInstance;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.belmerix.gind.rio.dw.resources.FileResource;
import fr.belmerix.gind.rio.dw.resources.gov.bo.DeduceInput;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHandler;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.we.command.GJaxbCancel;
import fr.belmerix.gind.workflow.AbstractProcessGenerator;
import fr.belmerix.gind.workflow.engine.prio.deployer.dispatch.DispatcherManager;
import fr.belmerix.gind.workflow.report.GJaxbDeductionModeType;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Path("/{app}/r-ioga/solution")
public class SolutionResource {

	private static Logger LOG = LoggerFactory.getLogger(SolutionResource.class.getName());

	protected Configuration conf = null;
	protected SOAPSender sender = new SOAPSender();
	protected NotificationConsumerWebService processDeployerConsumer = null;
	protected NotificationConsumerWebService newProcessInstanceConsumer = null;
	protected NotificationConsumerWebService monitoringConsumer = null;
	/**
	 * Client of the deduction service, built in the constructor from the "governance" URL;
	 * deduceSolutionASync is its only user here.
	 */
	private Deduction deductionClient = null;

	protected ModelsResource models = null;
	protected CoreResource core = null;
	protected ProcessResource process = null;
	protected FileResource fileResource = null;
	protected ProjectResource project = null;
	protected CampaignManagerItf campaignClient = null;
	protected ProcessMonitoringItf processMonitoringClient = null;

	protected GJaxbEffectiveMetaModel processEffectiveMetaModel = null;
	protected GJaxbEffectiveMetaModel risksEffectiveModeler = null;
	/**
	 * Static, so one dispatcher is shared by every instance of this resource once getDispatcher
	 * has created it.
	 */
	protected static DispatcherManager DISPATCHER = null;
	protected IndicatorsRangeStrategyPluginManager uncertainlyStrategyManager = null;

	/**
	 * Process generators found by ServiceLoader, keyed by their implementation class name; filled
	 * by initProcessGenerators.
	 */
	private Map<String, AbstractProcessGenerator> processGenerators = new HashMap<>();
	/**
	 * Descriptors of the deduction strategies of the loaded generators, built once in the
	 * constructor.
	 */
	private GJaxbProcessGeneratorInstances processDeductionStrategies = null;

	private GJaxbEffectiveMetaModel processEffMetaModel = null;

	/**
	 * Wires the resource to its sibling resources and builds the remote clients from configuration
	 * properties. The "campaign-manager", "monitoring-server" and "governance" properties are read
	 * as strings, so they must be set. The two effective meta models are looked up by QName in the
	 * plugin manager and stay null if no such model is registered.
	 */
	public SolutionResource(Configuration configuration, CoreResource core, ProcessResource process, ModelsResource models, ProjectResource project,
			GJaxbEffectiveMetaModel processEffectiveMetaModel, NotificationConsumerWebService processDeployerConsumer,
			NotificationConsumerWebService newProcessInstanceConsumer, NotificationConsumerWebService monitoringConsumer, FileResource fileResource)
			throws Exception {
		super();
		this.conf = configuration;
		this.core = core;
		this.process = process;
		this.models = models;
		this.project = project;
		this.processEffectiveMetaModel = processEffectiveMetaModel;
		this.campaignClient = CampaignManagerClient.createClient((String) conf.getProperties().get("campaign-manager"));
		this.processMonitoringClient = ProcessMonitoringClient.createClient((String) conf.getProperties().get("monitoring-server"));
		this.processDeployerConsumer = processDeployerConsumer;
		this.newProcessInstanceConsumer = newProcessInstanceConsumer;
		this.monitoringConsumer = monitoringConsumer;
		this.risksEffectiveModeler = EffectiveMetaModelPluginManager.getInstance().getEffectiveMetaModelFromContainerByQNameMap()
				.get(new QName("http://fr.belmerix.gind/collaborative-model/objectives", "Objectives"));
		this.uncertainlyStrategyManager = new IndicatorsRangeStrategyPluginManager();
		processDeductionStrategies = initProcessGenerators();
		deductionClient = DeductionClient.createClient(((String) conf.getProperties().get("governance")).replace("/gov", "/GovDeduction"));
		processEffMetaModel = EffectiveMetaModelPluginManager.getInstance().getEffectiveMetaModelFromContainerByQNameMap()
				.get(new QName("http://fr.belmerix.gind/collaborative-model/process", "Process"));
		this.fileResource = fileResource;
	}

	/**
	 * Discovers every AbstractProcessGenerator on the classpath through ServiceLoader, records it
	 * in processGenerators and builds one descriptor per generator. A generator without a
	 * deduction strategy still adds a descriptor, with none of its fields set. Two providers of
	 * the same class share one map key, so the later one replaces the earlier in the map, while
	 * both still get a descriptor.
	 */
	private GJaxbProcessGeneratorInstances initProcessGenerators() throws Exception {
		GJaxbProcessGeneratorInstances res = new GJaxbProcessGeneratorInstances();
		ServiceLoader<AbstractProcessGenerator> processGeneratorLoader = ServiceLoader.load(AbstractProcessGenerator.class);
		// Empties the map first, so calling this again does not keep generators from an earlier
		// scan.
		processGenerators.clear();
		// Reinitialisaztion du cache
		processGeneratorLoader.reload();
		Iterator<AbstractProcessGenerator> processGeneratorsIterator = processGeneratorLoader.iterator();
		while (processGeneratorsIterator.hasNext()) {
			AbstractProcessGenerator processGenerator = processGeneratorsIterator.next();
			processGenerators.put(processGenerator.getClass().getName(), processGenerator);
			GJaxbProcessGeneratorInstance gen = new GJaxbProcessGeneratorInstance();
			if (processGenerator.getDeductionStrategy() != null) {
				gen.setName(processGenerator.getDeductionStrategy().getName());
				gen.setClazz(processGenerator.getDeductionStrategy().getClass().getName());
				gen.setDescription(processGenerator.getDeductionStrategy().getDescription());
				gen.setNgFunction(processGenerator.getDeductionStrategy().getJavascriptFunction());
				// The strategy's JavaScript function parameters are stored through their toString
				// form, so whatever that method returns is what clients receive.
				gen.setNgFunctionParams(processGenerator.getDeductionStrategy().getJavascriptFunctionParameters().toString());
				gen.setFavoriteDomains(processGenerator.getDeductionStrategy().getFavoriteDomains());
			}
			res.getProcessGeneratorInstance().add(gen);
		}
		return res;
	}

	/**
	 * Lets the project resource be injected after construction, replacing the one passed to the
	 * constructor.
	 */
	public void setProject(ProjectResource project) {
		this.project = project;
	}

	/**
	 * Creates the dispatcher on first use from the configuration's object map. Because the field
	 * is static, the configuration of the first instance that calls this is the one used by all
	 * later callers.
	 */
	public DispatcherManager getDispatcher() throws Exception {
		if (DISPATCHER == null) {
			DISPATCHER = new DispatcherManager(conf.getMapObjects());
		}
		return DISPATCHER;
	}

	/**
	 * Marks one solution as selected and every other solution instance as not selected, then
	 * publishes them all in one model. For example, with solutions A, B and C and B posted, B gets
	 * selected="true" and A and C get "false". The returned node is the stored version of B rather
	 * than the posted one; if no stored id matches, the posted node comes back unchanged and every
	 * solution ends up unselected.
	 */
	@POST
	@Path("/selectSolution")
	@Consumes("application/json")
	@Produces("application/json")
	public GJaxbNode selectSolution(@Auth DWUser user, GJaxbNode selectedSolution) throws Exception {
		assert user != null;
		try {
			// Unlike _findSelectedSolution, this query does not exclude EXPECTED_FREEZE nodes, so
			// frozen twins carrying the Solution label are rewritten and republished as well.
			String query = "match (s:instance:" + Neo4JReqConstant.collab("Solution") + ") return distinct s";
			GJaxbGenericModel solutions = models.query(user, query, PluginCollaborativeModel.PROCESS_PACKAGE_NAME);
			for (GJaxbNode solution : solutions.getNode()) {
				if (solution.getId().equals(selectedSolution.getId())) {
					GenericModelHelper.findProperty("selected", solution.getProperty(), true).setValue("true");
					selectedSolution = solution;
				} else {
					GenericModelHelper.findProperty("selected", solution.getProperty(), true).setValue("false");
				}
			}
			// Publishing the whole set writes the new flags for every solution in the user's
			// current collaboration and knowledge space in a single call.
			models.publish(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), solutions, null, null);
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return selectedSolution;
	}
	
	/**
	 * Wraps the result of _findSelectedSolution in a JSON object under "selected". With org.json,
	 * putting a null value removes the key, so when nothing is selected the body is just an empty
	 * object.
	 */
	@GET
	@Path("/findSelectedSolution")
	@Consumes("application/json")
	@Produces("application/json")
	public String findSelectedSolution(@Auth DWUser user) throws Exception {
		assert user != null;
		GJaxbNode selectedSolution = _findSelectedSolution(user);
		JSONObject res = new JSONObject();
		res.put("selected", selectedSolution != null ? JSONJAXBContext.getInstance().marshallAnyElement(selectedSolution) : null);
		return res.toString();
	}
	
	/**
	 * Returns the first live Solution instance whose "selected" property is the string "true", or
	 * null when none is. Query errors are printed and handed to manageError, and null is returned
	 * if that call comes back.
	 */
	public GJaxbNode _findSelectedSolution(DWUser user) throws Exception {
		GJaxbNode selectedSolution = null;
		try {
			// EXPECTED_FREEZE twins are excluded so that a frozen copy of a selected solution,
			// made by superviseSolution, is never returned in place of the live node.
			String query = "match (s:instance:" + Neo4JReqConstant.collab("Solution") + ") where not s:EXPECTED_FREEZE return distinct s";
			GJaxbGenericModel solutions = models.query(user, query, PluginCollaborativeModel.PROCESS_PACKAGE_NAME);
			for (GJaxbNode solution : solutions.getNode()) {
				if ("true".equals(GenericModelHelper.findProperty("selected", solution.getProperty(), true).getValue())) {
					selectedSolution = solution;
					break;
				}
			}
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return selectedSolution;
	}

	/**
	 * Ends the supervision of the solution when it is resolved: no objective of the solution is
	 * still expected (all the EXPECTED_FREEZE objective twins cloned for it by superviseSolution,
	 * whose ids are "expected_freeze##<solution id>##<node id>", were released). Its remaining
	 * EXPECTED_FREEZE twins are then deleted and the solution is no longer selected. Returns true
	 * when the supervision ended, false while objectives remain.
	 */
	public boolean _endSupervisionIfResolved(DWUser user, String solutionId) throws Exception {
		// Twins are only collected during the scan and deleted afterwards, so a single remaining
		// Objective twin makes the method return false before any node is removed.
		List<GJaxbNode> twins = new ArrayList<GJaxbNode>();
		for (GJaxbNode twin : models.query(user, "match (n:EXPECTED_FREEZE) return distinct n", PluginCollaborativeModel.PROCESS_PACKAGE_NAME).getNode()) {
			// Both the raw and the cleaned form of the solution id are tried, because the twin id
			// may have been built from either form.
			if (twin.getId().startsWith("expected_freeze##" + solutionId + "##") || twin.getId().startsWith("expected_freeze##" + Neo4JId.cleanId(solutionId) + "##")) {
				if (new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Objective").equals(twin.getType())) {
					return false;
				}
				twins.add(twin);
			}
		}
		for (GJaxbNode twin : twins) {
			// The twin id is passed both as the node id and as the second argument of deleteNode.
			core.deleteNode(user, twin.getId(), twin.getId());
		}

		String query = "match (s:instance:" + Neo4JReqConstant.collab("Solution") + ") return distinct s";
		GJaxbGenericModel solutions = models.query(user, query, PluginCollaborativeModel.PROCESS_PACKAGE_NAME);
		GJaxbGenericModel unselected = new GJaxbGenericModel();
		for (GJaxbNode solution : solutions.getNode()) {
			// Matching on the cleaned ids as well lets a solution whose stored id is the
			// collaboration-qualified form still be found from a plain id.
			if (solution.getId().equals(solutionId) || Neo4JId.cleanId(solution.getId()).equals(Neo4JId.cleanId(solutionId))) {
				GenericModelHelper.findProperty("selected", solution.getProperty(), true).setValue("false");
				unselected.getNode().add(solution);
			}
		}
		// Publishes only when a matching solution was found, so an unknown id just deletes the
		// twins and returns true.
		if (!unselected.getNode().isEmpty()) {
			models.publish(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), unselected, null, null);
		}
		LOG.debug("Supervision of solution " + solutionId + " ended: all its objectives are released");
		return true;
	}
	

	/**
	 * Starts an asynchronous deduction of a solution and returns the deduction service's immediate
	 * acknowledgement. The generated solution itself is delivered later to the
	 * DeductionAsyncResponseCallBack address on the port set by
	 * "deduction-solution-async-response-callback-port".
	 */
	@POST
	@Path("/deduceSolutionASync")
	@Consumes("application/json")
	@Produces("application/json")
	public GJaxbDeduceASyncResponse deduceSolutionASync(@Auth DWUser user, DeduceInput input) throws Exception {
		assert user != null;
		GJaxbDeduceASyncResponse deduceResponse = null;
		try {
			// The input carries the generator descriptor as a bare JSON object, so it is wrapped
			// as {"processGeneratorInstance": ...} to give the JSON unmarshaller the root element
			// it expects.
			GJaxbProcessGeneratorInstance pgi = (GJaxbProcessGeneratorInstance) JSONJAXBContext.getInstance().unmarshall("{ \"" + "processGeneratorInstance" + "\": " + input.getProcessGeneratorInstance() + " }", GJaxbProcessGeneratorInstance.class);

			// The specific input data is optional. When it is present it must be a JSON object,
			// and each of its top-level keys becomes one deduction property.
			String dataJSON = input.getSpecificInputData();
			JSONObject data = null;
			if (dataJSON != null) {
				data = new JSONObject(dataJSON);
			}

			GJaxbDeduceASync request = new GJaxbDeduceASync();
			request.setProcessGeneratorInstance(pgi);
			request.setDeductionMode(GJaxbDeductionModeType.fromValue(input.getDeductionMode()));
			request.setInputDeductionData(new GJaxbDeduceASync.InputDeductionData());
			request.setCurrentCollaborationName(user.getCurrentCollaborationName());
			request.setCurrentKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			request.setCallBackAddress("http://0.0.0.0:" + (String) conf.getProperties().get("deduction-solution-async-response-callback-port") + "/DeductionAsyncResponseCallBack");
			if (data != null) {
				for (String key : data.keySet()) {
					// Every value is stored in its toString form, e.g. {"depth":3,"tags":["a"]}
					// gives properties depth="3" and tags="[\"a\"]".
					request.getInputDeductionData().getProperty().add(GenericModelHelper.createProperty(key, data.get(key).toString()));
				}
			}

			deduceResponse = deductionClient.deduceASync(request);
			LOG.debug("deduceResponse: \n" + deduceResponse);
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}

		return deduceResponse;
	}
	

	/**
	 * Deploys every Process instance that composes the solution, records the resulting endpoints
	 * in the solution's "processInstances" property and saves the node. The returned node is the
	 * same object that was posted, so it carries the new property value.
	 */
	@POST
	@Path("/deploySolution")
	@Consumes("application/json")
	@Produces("application/json")
	public GJaxbNode deploySolution(@Auth DWUser user, GJaxbNode solution) throws Exception {
		GJaxbNode res = solution;
		try {
			// The solution is matched on modelNodeId, built from its id, collaboration and
			// knowledge space, and escaped before being put into the Cypher literal.
			String query = "match (p:instance:" + Neo4JReqConstant.collab("Process") + ")-[r:" + Neo4JReqConstant.uml("Compose") + "]->(s:instance:"
					+ Neo4JReqConstant.collab("Solution") + " { modelNodeId: '"
					+ ProcessResource.escapeCypherLiteral(Neo4JId.createIdUsingCollaboration(solution.getId(), user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName())) + "'}) return distinct p";
			GJaxbGenericModel processes = models.query(user, query, PluginCollaborativeModel.PROCESS_PACKAGE_NAME);
			// A solution with no composing process is refused; the exception goes to manageError
			// like any other failure here.
			if (processes.getNode().isEmpty()) {
				throw new Exception("None process composes the solution: " + GenericModelHelper.getName(solution));
			}

			JSONArray processInstances = new JSONArray();
			for (GJaxbNode process : processes.getNode()) {
				GJaxbProcessToDeploy sampledProcess = new GJaxbProcessToDeploy();
				sampledProcess.setProcessId(process.getId());
				sampledProcess.setProcessName(GenericModelHelper.getName(process));
				GJaxbDeployResult responseDeploy = this.process.deployProcess(user, sampledProcess);
				// Each entry keeps what later steps need: processId and processName for
				// undeploying, and processInternalEndpointAddress for runASyncSolution's SOAP
				// calls.
				JSONObject processInstance = new JSONObject();
				processInstance.put("processId", process.getId());
				processInstance.put("processName", GenericModelHelper.getName(process));
				processInstance.put("processEndpointAddress", responseDeploy.getEndpointAddress());
				processInstance.put("processEndpointName", responseDeploy.getEndpointName());
				processInstance.put("processServiceQName", responseDeploy.getServiceQName());
				processInstance.put("processInternalEndpointAddress", responseDeploy.getInternalEndpointAddress());
				processInstance.put("processResourceUrl", responseDeploy.getProcessResourceUrl());
				processInstance.put("processWorkflowEngineName", responseDeploy.getWorkflowEngineName());
				processInstances.put(processInstance);
			}
			GenericModelHelper.findProperty("processInstances", solution.getProperty(), true).setValue(processInstances.toString());

			// The update creates the node if it does not exist and sends a notification, but skips
			// pre- and post-treatment.
			GJaxbUpdateNode request = new GJaxbUpdateNode();
			request.setNode(solution);
			request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			request.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
			request.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
			request.setCreateIfNotExist(true);
			request.setNotification(new GJaxbNotification());
			request.getNotification().setActivateNotification(true);
			request.setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
			request.getPreAndPostTreatment().setActivatePreAndPostTreatment(false);

			core.getCoreClient().updateNode(request);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return res;
	}

	/**
	 * Undoes deploySolution. For each recorded process it deletes every orchestration still
	 * running for it, then undeploys it. It then clears "processInstances" so a later
	 * runASyncSolution deploys again.
	 */
	@POST
	@Path("/undeploySolution")
	@Consumes("application/json")
	@Produces("application/json")
	public GJaxbNode undeploySolution(@Auth DWUser user, GJaxbNode solution) throws Exception {
		GJaxbNode res = solution;
		try {
			// The property value must already hold a JSON array, i.e. the solution must have been
			// deployed.
			JSONArray processInstances = new JSONArray(
					GenericModelHelper.findProperty("processInstances", solution.getProperty(), true).getValue());
			for (int i = 0; i < processInstances.length(); i++) {
				JSONObject processInstance = processInstances.getJSONObject(i);

				GJaxbProcessToDeploy sampledProcess = new GJaxbProcessToDeploy();
				sampledProcess.setProcessId(processInstance.getString("processId"));
				sampledProcess.setProcessName(processInstance.getString("processName"));

				// delete orchestration of process
				GJaxbGetProcessInstancesResponse instances = process.instancesByProcess(user, sampledProcess.getProcessName());
				for (GJaxbInstanceInfo info : instances.getInstanceInfo()) {
					process.deleteOrchestration(user, info.getProcessInstanceId());
				}

				// Orchestrations are deleted before undeploying, while the process still exists.
				this.process.undeployProcess(user, sampledProcess);

			}
			GenericModelHelper.findProperty("processInstances", solution.getProperty(), true).setValue(null);
			core.updateNode(user, solution);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return res;
	}
	
	/**
	 * Freezes a snapshot of the current model for supervision and stamps the solution's running
	 * process instances with the snapshot time. It needs runASyncSolution to have stored a
	 * processInstanceId in every "processInstances" entry, since getString fails on a missing key.
	 */
	@POST
	@Path("/superviseSolution")
	@Consumes("application/json")
	@Produces("application/json")
	public GJaxbCloneSyncModelFromStatusResponse superviseSolution(@Auth DWUser user, GJaxbNode solution) throws Exception {
		GJaxbCloneSyncModelFromStatusResponse response = null;
		try {

			// Cleanup expected freeze of the user's space
			models.query(user, "MATCH (n:`" + RegExpHelper.toRegexFriendlyName(user.getCurrentCollaborationName()) + "`&`"
					+ RegExpHelper.toRegexFriendlyName(user.getCurrentKnowledgeSpaceName()) + "`&EXPECTED_FREEZE) DETACH DELETE n;", null);

			// Clones every ACTIVE node that also has the "instance" label into an EXPECTED_FREEZE
			// copy. Each copy gets the solution id as an extra label, and
			// _endSupervisionIfResolved later looks for these copies.
			GJaxbCloneSyncModelFromStatus request = new GJaxbCloneSyncModelFromStatus();
			request.setStatusIn(GJaxbStatusType.ACTIVE);
			request.setStatusOut(GJaxbStatusType.EXPECTED_FREEZE);
			request.getAdditionalInLabel().add("instance");
			request.getAdditionalOutLabel().add(solution.getId());

			response = models.cloneModelFromStatus(user, request);

			// Uses the two-argument findProperty, so the solution must already hold
			// "processInstances".
			JSONArray processInstanceIdsArray = new JSONArray(GenericModelHelper.findProperty("processInstances", solution.getProperty()).getValue());

			for (int i = 0; i < processInstanceIdsArray.length(); i++) {
				JSONObject processInstanceIdObj = processInstanceIdsArray.getJSONObject(i);

				String processInstanceId = processInstanceIdObj.getString("processInstanceId");

				// On recup tous les process instance en fonction de leurs id et on peut les
				// updater a ce moment la
				GJaxbGetProcessInstance getInst = new GJaxbGetProcessInstance();
				// The stored instance info is fetched, given supervisedAt equal to the clone time,
				// and written back whole, so its other fields keep their current values.
				getInst.setProcessInstanceId(processInstanceId);
				GJaxbGetProcessInstanceResponse responseGetInst = processMonitoringClient.getProcessInstance(getInst);
				GJaxbInstanceInfo instanceInfo = responseGetInst.getInstanceInfo();
				instanceInfo.setSupervisedAt(response.getClonedAt());

				GJaxbUpdateProcessInstance upInst = new GJaxbUpdateProcessInstance();
				upInst.setInstanceInfo(instanceInfo);

				processMonitoringClient.updateProcessInstance(upInst);
			}
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	/**
	 * Runs every process of the solution asynchronously as an orchestration and stores each
	 * returned instance id in the solution. The method is synchronized, so concurrent runs on this
	 * resource, including the deployment they may trigger, happen one after the other.
	 */
	@POST
	@Path("/runASyncSolution")
	@Consumes("application/json")
	@Produces("application/json")
	public synchronized GJaxbNode runASyncSolution(@Auth DWUser user, GJaxbNode solution) throws Exception {
		// res keeps the posted node; deploySolution returns that same object, so both names refer
		// to the node that is finally updated.
		GJaxbNode res = solution;
		GJaxbRunASyncResponse response = null;
		try {
			// A solution that was never deployed, or whose processInstances was cleared by
			// undeploySolution, is deployed first.
			if (GenericModelHelper.findProperty("processInstances", solution.getProperty()) == null
					|| GenericModelHelper.findProperty("processInstances", solution.getProperty()).getValue() == null) {
				solution = deploySolution(user, solution);
			}

			JSONArray processInstances = new JSONArray(
					GenericModelHelper.findProperty("processInstances", solution.getProperty()).getValue());
			for (int i = 0; i < processInstances.length(); i++) {
				JSONObject processInstance = processInstances.getJSONObject(i);
				// on appelle dans la liste des process le endpoint address avec la
				// responseResource
				String internalEndpointAddress = processInstance.getString("processInternalEndpointAddress");

				// Preparer le bloc POJO
				GJaxbRunASync asyncRequest = new GJaxbRunASync();
				GJaxbRunSync request = new GJaxbRunSync();
				request.setCollaborationName(user.getCurrentCollaborationName());
				request.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
				request.setExecutionType(GJaxbExecType.ORCHESTRATION);

				asyncRequest.setRunSync(request);
				// Two callback addresses may be given. The local ProcessAsyncResponseCallBack on
				// the configured port is always added, and an entry's own callbackEndpointAddress
				// is added after it when present and not blank.
				asyncRequest.getCallbackAddress().add("http://0.0.0.0:" + (String) conf.getProperties().get("process-async-response-callback-port") + "/ProcessAsyncResponseCallBack");
				if (processInstance.has("callbackEndpointAddress") && !processInstance.getString("callbackEndpointAddress").isBlank()) {
					asyncRequest.getCallbackAddress().add(processInstance.getString("callbackEndpointAddress"));
				}
				asyncRequest.setCollaborationName(user.getCurrentCollaborationName());
				asyncRequest.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
				asyncRequest.setUserId(user.getUserId());

				// The header tells the workflow side where the websocket command service is, built
				// from this host and the configured service and proxy ports. It also carries the
				// caller as Base64 of the user's JSON, with the withoutThread flag off and
				// monitoring on.
				SOAPHeader header = new SOAPHeader(new HashMap<QName, String>() {
					private static final long serialVersionUID = 1L;
					{
						put(new QName("http://fr.belmerix.gind/", "websocketCommandSOAPEndpoint"),
								SPIWebServicePrimitives.createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, conf.getHost(),
										Integer.parseInt((String) conf.getProperties().get("websocket-command-service-port")),
										Integer.parseInt((String) conf.getProperties().get("proxy-port")), "/websocketCommandService"));
						put(new QName("http://fr.belmerix.gind/", "currentUser"),
								Base64.getEncoder().encodeToString(JSONJAXBContext.getInstance().marshallAnyElement(user.getUser()).getBytes()));
						put(new QName("http://fr.belmerix.gind/", "withoutThread"), "false");
						put(new QName("http://fr.belmerix.gind/", "activateMonitoring"), "true");
					}
				});

				// The request goes out as a raw SOAP call to the internal endpoint recorded at
				// deployment, with the runASync action, rather than through a generated client.
				Document req = XMLJAXBContext.getInstance().marshallAnyElement(asyncRequest);

				Document resp = null;
				Document soapResp = sender.sendSoapRequest(req, internalEndpointAddress, "http://www.gind.belmerix.fr/process/instance/runASync", header);
				resp = SOAPHandler.extractPayload(soapResp);
				response = (GJaxbRunASyncResponse) XMLJAXBContext.getInstance().unmarshallDocument(resp, GJaxbRunASyncResponse.class);
				LOG.debug("response in dw: " + XMLCompactPrinter.print(resp));

				// Writing the id into the entry is what later lets superviseSolution and
				// cancelSolution find this run.
				processInstance.put("processInstanceId", response.getInstanceId());

			}
			// on set la modif dans cette instance
			GenericModelHelper.findProperty("processInstances", solution.getProperty(), true).setValue(processInstances.toString());
			// Saved once after the loop, so an exception part way through leaves the stored node
			// without any of this run's instance ids.
			core.updateNode(user, solution);
		} catch (Exception e) {
			e.printStackTrace();
			// For a SOAP fault, the first workflowErrorDetails element of the fault detail
			// provides a message and a stacktrace. These are merged into a new exception that is
			// passed to manageError before the original exception.
			if (e instanceof SOAPFaultException) {
				SOAPFault sf = ((SOAPFaultException) e).getFault();
				NodeList nl = sf.getDetail().getElementsByTagNameNS("http://www.gind.belmerix.fr", "workflowErrorDetails");
				Element error = (Element) nl.item(0);
				String message = DOMUtil.getInstance().findFirstElementByNs(error, new QName("http://www.gind.belmerix.fr", "message")).getTextContent();
				String stacktrace = DOMUtil.getInstance().findFirstElementByNs(error, new QName("http://www.gind.belmerix.fr", "stacktrace")).getTextContent();
				Exception newE = new Exception("Error in workflow execution:\n\nmessage: " + message + "\n\n" + stacktrace);
				GindWebApplicationException.manageError(newE, this);
			}
			GindWebApplicationException.manageError(e, this);
		}
		return res;
	}

	
	/**
	 * Cancels the orchestration of every processInstanceId stored by runASyncSolution, then marks
	 * the solution as not selected and saves it. The response object is returned empty.
	 */
	@POST
	@Path("/cancelSolution")
	@Consumes("application/json")
	@Produces("application/json")
	public GJaxbCloneSyncModelFromStatusResponse cancelSolution(@Auth DWUser user, GJaxbNode solution) throws Exception {
		GJaxbCloneSyncModelFromStatusResponse response = new GJaxbCloneSyncModelFromStatusResponse();
		try {

			// Each entry must have a processInstanceId, so the solution must have been run before
			// it can be cancelled.
			JSONArray processInstanceIdsArray = new JSONArray(GenericModelHelper.findProperty("processInstances", solution.getProperty()).getValue());

			for (int i = 0; i < processInstanceIdsArray.length(); i++) {
				JSONObject processInstanceIdObj = processInstanceIdsArray.getJSONObject(i);

				String processInstanceId = processInstanceIdObj.getString("processInstanceId");

				// The cancel request uses the command package's own GJaxbSelectedKnowledgeSpace,
				// not the shared-options type imported above, hence the fully qualified name.
				GJaxbCancel cancelReq = new GJaxbCancel();
				cancelReq.setProcessInstanceId(processInstanceId);
				cancelReq.setSelectedKnowledgeSpace(new fr.belmerix.gind.we.command.GJaxbSelectedKnowledgeSpace());
				cancelReq.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
				cancelReq.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());

				process.cancelOrchestration(user, cancelReq);
				
				LOG.debug("Solution cancelled !!! : "+cancelReq);
			}
			
			// Only the selected flag is reset; "processInstances" keeps its entries, so the
			// processes stay deployed and can be run again.
			GenericModelHelper.findProperty("selected", solution.getProperty(), true).setValue("false");
			core.updateNode(user, solution);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

}
