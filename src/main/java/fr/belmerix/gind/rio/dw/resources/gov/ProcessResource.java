/*
 * Exposes REST endpoints that deploy, run, supervise and control process models on behalf of an
 * authenticated user, scoped to that user's current collaboration and knowledge space. Deployment
 * extracts the process model and related world models, packs them into an in-memory zip and hands
 * it to a class-wide dispatcher that is created lazily. The run endpoints deploy on demand when no
 * endpoint address is given, then send a SOAP request whose headers carry the user and callback
 * details. Instance commands and process lookups go to every workflow engine the dispatcher knows,
 * while instance queries and subscriptions go to the monitoring client. In each endpoint, the main
 * work runs inside a catch block that passes the exception to
 * GindWebApplicationException.manageError.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.campaign.manager.CampaignManagerItf;
import fr.belmerix.gind.campaign.manager.client.CampaignManagerClient;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbInputRequest;
import fr.belmerix.gind.campaign.manager.data.model.GJaxbProcessToDeploy;
import fr.belmerix.gind.commons.utils.io.zip.InputZip;
import fr.belmerix.gind.commons.utils.io.zip.ZipUtil;
import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLCompactPrinter;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.event.consumer.NotificationConsumerWebService;
import fr.belmerix.gind.eventcommonsdata.GJaxbInstanceInfo;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.deduction.Deduction;
import fr.belmerix.gind.gov.deduction.client.DeductionClient;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneSyncModelFromStatus;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneSyncModelFromStatusResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractSyncModelResponse;
import fr.belmerix.gind.indicators.plugin.IndicatorsRangeStrategyPluginManager;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPropertyWMM;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.monitoring.client.ProcessMonitoringClient;
import fr.belmerix.gind.process.GJaxbDeployResult;
import fr.belmerix.gind.process.GJaxbGetProcess;
import fr.belmerix.gind.process.GJaxbGetProcessResponse;
import fr.belmerix.gind.process.GJaxbListProcesses;
import fr.belmerix.gind.process.GJaxbListProcessesResponse;
import fr.belmerix.gind.process.GJaxbSubscribeOnDeploymentService;
import fr.belmerix.gind.process.GJaxbSubscribeOnDeploymentServiceResponse;
import fr.belmerix.gind.process.GJaxbUndeployResponse;
import fr.belmerix.gind.process.instance.GJaxbExecType;
import fr.belmerix.gind.process.instance.GJaxbRunASync;
import fr.belmerix.gind.process.instance.GJaxbRunASyncResponse;
import fr.belmerix.gind.process.instance.GJaxbRunSync;
import fr.belmerix.gind.process.instance.GJaxbRunSyncResponse;
import fr.belmerix.gind.processgeneratorinstance.GJaxbProcessGeneratorInstance;
import fr.belmerix.gind.processgeneratorinstance.GJaxbProcessGeneratorInstances;
import fr.belmerix.gind.processmonitoring.ProcessMonitoringItf;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetExchanges;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetExchangesResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstanceResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstances;
import fr.belmerix.gind.processmonitoring.data.GJaxbGetProcessInstancesResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbSubscribeOnExchangesOfInstance;
import fr.belmerix.gind.processmonitoring.data.GJaxbSubscribeOnExchangesOfInstanceResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbSubscribeOnProcessInstanceEventService;
import fr.belmerix.gind.processmonitoring.data.GJaxbSubscribeOnProcessInstanceEventServiceResponse;
import fr.belmerix.gind.processmonitoring.data.GJaxbUpdateProcessInstance;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.belmerix.gind.rio.dw.resources.FileResource;
import fr.belmerix.gind.rio.dw.resources.gov.bo.ProcessListResponse;
import fr.belmerix.gind.rio.dw.resources.gov.bo.RunProcessRequest;
import fr.belmerix.gind.rio.dw.resources.gov.bo.SubscribeExchangesByInstanceRequest;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHandler;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPHeader;
import fr.belmerix.gind.transport.protocols.soap.handler.SOAPSender;
import fr.belmerix.gind.transport.protocols.soap.handler.interceptor.SOAPInterceptor;
import fr.belmerix.gind.we.command.GJaxbCancel;
import fr.belmerix.gind.we.command.GJaxbCancelResponse;
import fr.belmerix.gind.we.command.GJaxbDelete;
import fr.belmerix.gind.we.command.GJaxbDeleteResponse;
import fr.belmerix.gind.we.command.GJaxbGetProcessModels;
import fr.belmerix.gind.we.command.GJaxbGetProcessModelsResponse;
import fr.belmerix.gind.we.command.GJaxbPause;
import fr.belmerix.gind.we.command.GJaxbPauseResponse;
import fr.belmerix.gind.we.command.GJaxbResume;
import fr.belmerix.gind.we.command.GJaxbResumeResponse;
import fr.belmerix.gind.workflow.AbstractProcessGenerator;
import fr.belmerix.gind.workflow.command.client.ProcessClientCommand;
import fr.belmerix.gind.workflow.deduction.ProcessDeductionHelper;
import fr.belmerix.gind.workflow.engine.ProcessClient;
import fr.belmerix.gind.workflow.engine.prio.deployer.dispatch.DispatcherManager;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import javax.xml.namespace.QName;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@Path("/{app}/r-ioga/process")
public class ProcessResource {
	private static Logger LOG = LoggerFactory.getLogger(ProcessResource.class.getName());
	protected Configuration conf = null;
	/**
	 * Created with an empty interceptor array, so SOAP requests from both run endpoints go out
	 * without extra processing.
	 */
	protected SOAPSender sender = new SOAPSender(new SOAPInterceptor[0]);
	/**
	 * Three notification consumers supply default callback addresses: the first address of each is
	 * used when a subscription request leaves its consumer address empty.
	 */
	protected NotificationConsumerWebService processDeployerConsumer = null;
	protected NotificationConsumerWebService newProcessInstanceConsumer = null;
	protected NotificationConsumerWebService monitoringConsumer = null;

	private Deduction deductionClient = null;

	protected ModelsResource models = null;
	protected CoreResource core = null;
	protected FileResource fileResource = null;
	protected ProjectResource project = null;
	protected CampaignManagerItf campaignClient = null;
	protected ProcessMonitoringItf processMonitoringClient = null;
	protected GJaxbEffectiveMetaModel processEffectiveMetaModel = null;
	protected GJaxbEffectiveMetaModel risksEffectiveModeler = null;
	/**
	 * Static, so one dispatcher is shared by every instance of this resource; it is only built on
	 * the first getDispatcher call.
	 */
	protected static DispatcherManager DISPATCHER = null;
	protected IndicatorsRangeStrategyPluginManager uncertainlyStrategyManager = null;
	/**
	 * Generators discovered through ServiceLoader, keyed by their class name; rebuilt from scratch
	 * on each call to initProcessGenerators.
	 */
	private Map<String, AbstractProcessGenerator> processGenerators = new HashMap<>();
	/**
	 * Descriptions of the discovered generators, built once in the constructor and returned as-is
	 * by getProcessDeductionStrategies.
	 */
	private GJaxbProcessGeneratorInstances processDeductionStrategies = null;
	private GJaxbEffectiveMetaModel processEffMetaModel = null;

	/**
	 * Builds the remote clients from configuration properties, so the properties campaign-manager,
	 * monitoring-server and governance must be present before construction. The deduction client
	 * needs the governance value to be non-null, because replace is called on it. Generator
	 * discovery runs here, so any failure while loading a generator makes construction fail.
	 */
	public ProcessResource(Configuration configuration, CoreResource core, ModelsResource models, ProjectResource project, GJaxbEffectiveMetaModel processEffectiveMetaModel,
			NotificationConsumerWebService processDeployerConsumer, NotificationConsumerWebService newProcessInstanceConsumer, NotificationConsumerWebService monitoringConsumer,
			FileResource fileResource) throws Exception {
		this.conf = configuration;
		this.core = core;
		this.models = models;
		this.project = project;
		this.processEffectiveMetaModel = processEffectiveMetaModel;
		this.campaignClient = CampaignManagerClient.createClient((String) conf.getProperties().get("campaign-manager"));
		this.processMonitoringClient = ProcessMonitoringClient.createClient((String) conf.getProperties().get("monitoring-server"));

		this.processDeployerConsumer = processDeployerConsumer;
		this.newProcessInstanceConsumer = newProcessInstanceConsumer;
		this.monitoringConsumer = monitoringConsumer;
		// Looks up two effective meta-models by qualified name in the plugin manager's shared map;
		// a name that is not registered yields null rather than an error.
		this.risksEffectiveModeler = (GJaxbEffectiveMetaModel) EffectiveMetaModelPluginManager.getInstance().getEffectiveMetaModelFromContainerByQNameMap()
				.get(new QName("http://fr.belmerix.gind/collaborative-model/objectives", "Objectives"));
		this.uncertainlyStrategyManager = new IndicatorsRangeStrategyPluginManager();

		this.processDeductionStrategies = initProcessGenerators();

		// Derives the deduction service address from the governance address by turning every
		// "/gov" occurrence into "/GovDeduction". String.replace replaces all matches, so a "/gov"
		// earlier in the path would be rewritten as well.
		this.deductionClient = DeductionClient.createClient(((String) this.conf.getProperties().get("governance")).replace("/gov", "/GovDeduction"));
		this.processEffMetaModel = (GJaxbEffectiveMetaModel) EffectiveMetaModelPluginManager.getInstance().getEffectiveMetaModelFromContainerByQNameMap()
				.get(new QName("http://fr.belmerix.gind/collaborative-model/process", "Process"));
		this.fileResource = fileResource;
	}

	/**
	 * Rediscovers every AbstractProcessGenerator on the class path and returns one description
	 * entry per generator found. Clearing the map and reloading the loader first means a second
	 * call starts from a fresh scan instead of adding to stale entries. Two providers of the same
	 * class share one map key, so the later one replaces the earlier in the map, while both still
	 * add an entry to the returned list.
	 */
	private GJaxbProcessGeneratorInstances initProcessGenerators() throws Exception {
		GJaxbProcessGeneratorInstances res = new GJaxbProcessGeneratorInstances();
		ServiceLoader<AbstractProcessGenerator> processGeneratorLoader = ServiceLoader.load(AbstractProcessGenerator.class);

		processGenerators.clear();
		processGeneratorLoader.reload();

		Iterator<AbstractProcessGenerator> processGeneratorsIterator = processGeneratorLoader.iterator();
		while (processGeneratorsIterator.hasNext()) {
			AbstractProcessGenerator processGenerator = processGeneratorsIterator.next();
			processGenerators.put(processGenerator.getClass().getName(), processGenerator);

			GJaxbProcessGeneratorInstance gen = new GJaxbProcessGeneratorInstance();
			// A generator without a deduction strategy still adds an entry, but that entry keeps
			// all its fields unset.
			if (processGenerator.getDeductionStrategy() != null) {
				gen.setName(processGenerator.getDeductionStrategy().getName());
				gen.setClazz(processGenerator.getDeductionStrategy().getClass().getName());
				gen.setDescription(processGenerator.getDeductionStrategy().getDescription());
				gen.setNgFunction(processGenerator.getDeductionStrategy().getJavascriptFunction());
				// The JavaScript function parameters are stored as their toString form, so the
				// entry holds text rather than a structured value.
				gen.setNgFunctionParams(processGenerator.getDeductionStrategy().getJavascriptFunctionParameters().toString());
				gen.setFavoriteDomains(processGenerator.getDeductionStrategy().getFavoriteDomains());

			}
			res.getProcessGeneratorInstance().add(gen);
		}

		return res;
	}

	public void setProject(ProjectResource project) {
		this.project = project;
	}

	/**
	 * Creates the dispatcher from the configuration's object map on first use and then returns
	 * that same static instance on every later call, from any instance of this class.
	 */
	public DispatcherManager getDispatcher() throws Exception {
		if (DISPATCHER == null) {
			DISPATCHER = new DispatcherManager(conf.getMapObjects());
		}

		return DISPATCHER;
	}

	/**
	 * Rejects a process if any edge lacks a source or a target; a process with no edges passes.
	 */
	private void validProcess(GJaxbGenericModel process) throws Exception {
		for (GJaxbEdge edge : process.getEdge()) {
			if (edge.getSource() == null || edge.getTarget() == null) {
				throw new Exception("Invalid process !!!");
			}
		}
	}

	@POST
	@Path("/deploy")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbDeployResult deploy(final @Auth DWUser user, GJaxbProcessToDeploy sampledProcess) throws Exception {
		GJaxbDeployResult responseDeploy = null;
		try {
			responseDeploy = deployProcess(user, sampledProcess);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return responseDeploy;
	}

	@POST
	@Path("/undeploy")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbUndeployResponse undeploy(final @Auth DWUser user, GJaxbProcessToDeploy sampledProcess) throws Exception {
		GJaxbUndeployResponse responseDeploy = null;
		try {
			// detect instances of this deployed process (process name in
			// params).
			GJaxbGetProcessInstancesResponse instances = instancesByProcess(user, sampledProcess.getProcessName());

			// and delete all instances.
			for (GJaxbInstanceInfo info : instances.getInstanceInfo()) {
				deleteOrchestration(user, info.getProcessInstanceId());
			}
			// then do : undeployProcess
			responseDeploy = undeployProcess(user, sampledProcess);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return responseDeploy;
	}

	@POST
	@Path("/supervise")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbCloneSyncModelFromStatusResponse supervise(final @Auth DWUser user, List<String> processInstanceIds) throws Exception {
		GJaxbCloneSyncModelFromStatusResponse response = null;
		try {
			GJaxbCloneSyncModelFromStatus request = new GJaxbCloneSyncModelFromStatus();
			request.setStatusIn(GJaxbStatusType.ACTIVE);
			request.setStatusOut(GJaxbStatusType.EXPECTED_FREEZE);
			request.getAdditionalInLabel().add("instance");
			request.getAdditionalOutLabel().addAll(processInstanceIds);

			// The clone has to come first, because its clonedAt value is what each instance
			// records as supervisedAt below.
			response = models.cloneModelFromStatus(user, request);

			// assign the clone date to instances (processInstance.supervisedAt =
			// clonedAt)

			for (String processInstanceId : processInstanceIds) {
				// get the old version of instance infos...
				GJaxbGetProcessInstance getInst = new GJaxbGetProcessInstance();
				getInst.setProcessInstanceId(processInstanceId);
				GJaxbGetProcessInstanceResponse responseGetInst = processMonitoringClient.getProcessInstance(getInst);

				// update the cloned informations saved for this instance of the
				// process graph model
				GJaxbInstanceInfo instanceInfo = responseGetInst.getInstanceInfo();
				instanceInfo.setSupervisedAt(response.getClonedAt());

				// update ProcessInstance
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

	@POST
	@Path("/runSync")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbRunSyncResponse runSync(final @Auth DWUser user, RunProcessRequest runRequest) throws Exception {
		GJaxbRunSyncResponse response = null;
		try {
			String endpointAddress = runRequest.getEndpointAddress();
			if (endpointAddress == null) {
				GJaxbDeployResult responseDeploy = deployProcess(user, runRequest.getProcessToDeploy());
				endpointAddress = responseDeploy.getInternalEndpointAddress();
			}
			GJaxbRunSync request = new GJaxbRunSync();
			request.setCollaborationName(user.getCurrentCollaborationName());
			request.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			request.setExecutionType(GJaxbExecType.ORCHESTRATION);
			// Turns each input property into a one-element DOM document whose element is named
			// after the property, in the process-instance namespace, with the property value as
			// its text. For example, a property named amount with value 12 becomes an amount
			// element containing 12. The InputData container is only created for the first
			// property, so a request without properties is sent with no InputData at all.
			for (GJaxbInputRequest.InputData inputData : runRequest.getProcessToDeploy().getInputRequest().getInputData()) {
				for (GJaxbInputRequest.InputData.Data data : inputData.getData()) {
					for (GJaxbPropertyWMM prop : data.getPropertyWMM()) {
						String inputDataName = prop.getProperty().getName();
						String inputDataValue = prop.getProperty().getValue();
						// construction du XML
						Document doc = DOMUtil.getInstance().newDocument();
						Element elmt = doc.createElementNS("http://www.gind.belmerix.fr/process/instance", inputDataName);
						elmt.setTextContent(inputDataValue);
						doc.appendChild(elmt);
						if (request.getInputData() == null) {
							request.setInputData(new GJaxbRunSync.InputData());
						}
						request.getInputData().getAny().add(doc.getDocumentElement());
					}
				}
			}

			// The headers are built with an anonymous HashMap subclass whose instance initializer
			// fills in the entries. The websocket command endpoint is computed from the host and
			// two ports in the configuration, and Integer.parseInt throws if either property is
			// missing or not numeric. The current user is sent as Base64 text of its JSON form,
			// using the platform default charset for the bytes.
			SOAPHeader header = new SOAPHeader(new HashMap<QName, String>() {
				{
					put(new QName("http://fr.belmerix.gind/", "websocketCommandSOAPEndpoint"),
							SPIWebServicePrimitives.createAddress(IPUtil.TRANSPORT_PROTOCOL.HTTP, conf.getHost(),
									Integer.parseInt((String) conf.getProperties().get("websocket-command-service-port")),
									Integer.parseInt((String) conf.getProperties().get("proxy-port")), "/websocketCommandService"));
					put(new QName("http://fr.belmerix.gind/", "currentUser"),
							Base64.getEncoder().encodeToString(JSONJAXBContext.getInstance().marshallAnyElement(user.getUser()).getBytes()));
					// Set to "true" here and to "false" in runASync; this flag is the only header
					// value that differs between the two run paths.
					put(new QName("http://fr.belmerix.gind/", "withoutThread"), "true");
					put(new QName("http://fr.belmerix.gind/", "activateMonitoring"), "true");
				}
			});

			Document req = XMLJAXBContext.getInstance().marshallAnyElement(request);
			// The SOAP action URI chooses the runSync operation on the target endpoint. The body
			// of the SOAP reply is unwrapped before it is unmarshalled into the response type.
			Document soapResp = sender.sendSoapRequest(req, endpointAddress, "http://www.gind.belmerix.fr/process/instance/runSync", header);
			Document resp = SOAPHandler.extractPayload(soapResp);
			response = (GJaxbRunSyncResponse) XMLJAXBContext.getInstance().unmarshallDocument(resp, GJaxbRunSyncResponse.class);
			LOG.debug("response in dw: " + XMLCompactPrinter.print(resp));
		} catch (Exception e) {
			e.printStackTrace();
			// For a SOAP fault, the workflow's own error details are pulled out of the fault
			// detail: the first workflowErrorDetails element, and inside it the message and
			// stacktrace text. Both are joined into one exception message so the caller sees the
			// workflow-side cause. This relies on the fault having a detail with that element and
			// both children present.
			if (e instanceof SOAPFaultException) {
				SOAPFault sf = ((SOAPFaultException) e).getFault();
				NodeList nl = sf.getDetail().getElementsByTagNameNS("http://www.gind.belmerix.fr", "workflowErrorDetails");
				Element error = (Element) nl.item(0);

				String message = DOMUtil.getInstance().findFirstElementByNs(error, new QName("http://www.gind.belmerix.fr", "message")).getTextContent();
				String stacktrace = DOMUtil.getInstance().findFirstElementByNs(error, new QName("http://www.gind.belmerix.fr", "stacktrace")).getTextContent();
				GindWebApplicationException.manageError(new Exception("Error in workflow execution:\n\nmessage: " + message + "\n\n" + stacktrace), this);
			}
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@POST
	@Path("/runASync")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbRunASyncResponse runASync(final @Auth DWUser user, RunProcessRequest runRequest) throws Exception {
		GJaxbRunASyncResponse response = null;
		try {
			String endpointAddress = runRequest.getEndpointAddress();
			if (endpointAddress == null) {
				GJaxbDeployResult responseDeploy = deployProcess(user, runRequest.getProcessToDeploy());
				endpointAddress = responseDeploy.getInternalEndpointAddress();
			}
			GJaxbRunASync asyncRequest = new GJaxbRunASync();
			GJaxbRunSync request = new GJaxbRunSync();

			request.setCollaborationName(user.getCurrentCollaborationName());
			request.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			request.setExecutionType(GJaxbExecType.ORCHESTRATION);
			for (GJaxbInputRequest.InputData inputData : runRequest.getProcessToDeploy().getInputRequest().getInputData()) {
				for (GJaxbInputRequest.InputData.Data data : inputData.getData()) {
					for (GJaxbPropertyWMM prop : data.getPropertyWMM()) {
						String inputDataName = prop.getProperty().getName();
						String inputDataValue = prop.getProperty().getValue();
						// construction du XML
						Document doc = DOMUtil.getInstance().newDocument();
						Element elmt = doc.createElementNS("http://www.gind.belmerix.fr/process/instance", inputDataName);
						elmt.setTextContent(inputDataValue);
						doc.appendChild(elmt);
						if (request.getInputData() == null) {
							request.setInputData(new GJaxbRunSync.InputData());
						}
						request.getInputData().getAny().add(doc.getDocumentElement());
					}
				}
			}

			asyncRequest.setRunSync(request);
			// The first callback always points at the local asynchronous-response listener: a
			// wildcard host with the configured callback port. A caller-supplied callback is added
			// second, and only if it is non-blank, so blank or whitespace-only values are ignored.
			asyncRequest.getCallbackAddress().add("http://0.0.0.0:" + (String) conf.getProperties().get("process-async-response-callback-port") + "/ProcessAsyncResponseCallBack");
			if (runRequest.getCallbackAddress() != null && !runRequest.getCallbackAddress().isBlank()) {
				asyncRequest.getCallbackAddress().add(runRequest.getCallbackAddress());
			}
			asyncRequest.setCollaborationName(user.getCurrentCollaborationName());
			asyncRequest.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			asyncRequest.setUserId(user.getUserId());

			SOAPHeader header = new SOAPHeader(new HashMap<QName, String>() {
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

			Document req = XMLJAXBContext.getInstance().marshallAnyElement(asyncRequest);
			Document soapResp = sender.sendSoapRequest(req, endpointAddress, "http://www.gind.belmerix.fr/process/instance/runASync", header);
			Document resp = SOAPHandler.extractPayload(soapResp);
			response = (GJaxbRunASyncResponse) XMLJAXBContext.getInstance().unmarshallDocument(resp, GJaxbRunASyncResponse.class);
			LOG.debug("response in dw: " + XMLCompactPrinter.print(resp));
		} catch (Exception e) {
			e.printStackTrace();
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
		return response;
	}

	/**
	 * Packs one process for deployment into a zip whose entries all sit under a folder named after
	 * the model. If the model were named Order with package process, the main entry would be
	 * Order/process.prio, followed by Order/project.xml. Next come the objectives and
	 * context-partner models, when present, and any WSDL files attached to Good nodes. The zip is
	 * built fully in memory and passed to the dispatcher with the user's collaboration and
	 * knowledge space.
	 */
	public GJaxbDeployResult deployProcess(DWUser user, GJaxbProcessToDeploy sampledProcess) throws Exception {
		GJaxbGenericModel model = extractSingleProcess(user, sampledProcess.getProcessId(), sampledProcess.getProcessName());
		List<InputZip> zips = new ArrayList<>();
		// The package is trimmed before it is used in the entry name, so surrounding whitespace
		// never reaches the zip path.
		zips.add(new InputZip(model.getName() + "/" + model.getPackage().trim() + ".prio",
				new ByteArrayInputStream(XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(model)).getBytes())));

		Map<String, GJaxbGenericModel> rscs = findWorldModels(user);

		// The project model is always put into the zip, even though the two package-specific
		// models below are optional; if findWorldModels returns without a project entry, null is
		// passed to the marshaller.
		Document docProjects = XMLJAXBContext.getInstance().marshallAnyElement(rscs.get("project"));
		zips.add(new InputZip(model.getName() + "/" + "project.xml", new ByteArrayInputStream(XMLPrettyPrinter.print(docProjects).getBytes())));

		if (rscs.get(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.OBJECTIVES_PACKAGE_NAME)) != null) {
			Document riskProjects = XMLJAXBContext.getInstance().marshallAnyElement(rscs.get(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.OBJECTIVES_PACKAGE_NAME)));
			zips.add(new InputZip(model.getName() + "/" + RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.OBJECTIVES_PACKAGE_NAME) + ".xml",
					new ByteArrayInputStream(XMLPrettyPrinter.print(riskProjects).getBytes())));
		}

		if (rscs.get(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.CONTEXT_PARTNERS_PACKAGE_NAME)) != null) {
			Document functionsProjects = XMLJAXBContext.getInstance().marshallAnyElement(rscs.get(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.CONTEXT_PARTNERS_PACKAGE_NAME)));
			zips.add(new InputZip(model.getName() + "/" + RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.CONTEXT_PARTNERS_PACKAGE_NAME) + ".xml",
					new ByteArrayInputStream(XMLPrettyPrinter.print(functionsProjects).getBytes())));

			for (GJaxbNode node : rscs.get(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.CONTEXT_PARTNERS_PACKAGE_NAME)).getNode()) {
				if (node.getType().equals(GenericModelHelper.collab("Good"))) {
					if (GenericModelHelper.findProperty("wsdl", node.getProperty()) != null) {

						String wsdlPath = GenericModelHelper.findProperty("wsdl", node.getProperty()).getValue();
						String wsdlName = wsdlPath.substring(wsdlPath.lastIndexOf("/") + "/".length());
						String wsdlBuffer = fileResource.download(user, wsdlPath);
						// A download that comes back null or empty is skipped rather than adding
						// an empty zip entry.
						if (wsdlBuffer != null && !wsdlBuffer.isEmpty()) {
							zips.add(new InputZip(model.getName() + "/" + "wsdls/goods/" + node.getId() + "/" + wsdlName, new ByteArrayInputStream(wsdlBuffer.getBytes())));
						}
					}
				}
			}
		}

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		ZipUtil.zip(output, zips.toArray(new InputZip[zips.size()]));

		GJaxbDeployResult responseDeploy = getDispatcher().deploy(output, null, user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName());
		return responseDeploy;
	}

	/**
	 * Undeploys by process name alone, as a qualified name in the process-instance namespace,
	 * scoped to the user's collaboration and knowledge space; no model lookup takes place.
	 */
	public GJaxbUndeployResponse undeployProcess(DWUser user, GJaxbProcessToDeploy sampledProcess) throws Exception {

		GJaxbUndeployResponse responseDeploy = getDispatcher().undeploy(
				new QName("http://www.gind.belmerix.fr/process/instance", sampledProcess.getProcessName()),
				user.getCurrentCollaborationName(),
				user.getCurrentKnowledgeSpaceName());
		return responseDeploy;
	}

	/**
	 * Fetches the process model by id from the models store through the deduction helper, then
	 * stamps it for deployment. The model name becomes the given process name and the package
	 * becomes the lowercased process package constant. A userId property is always added. The
	 * collaboration and knowledge space names are added in regex-friendly form, and only when they
	 * are set.
	 */
	private GJaxbGenericModel extractSingleProcess(DWUser user, String processId, String processName) throws Exception {
		GJaxbGenericModel model = ProcessDeductionHelper.getInstance().extractProcess(models.getModelsClient(), processId,
				new QName("http://fr.belmerix.gind/collaborative-model/process", PluginCollaborativeModel.PROCESS_PACKAGE_NAME), user.getCurrentCollaborationName(),
				user.getCurrentKnowledgeSpaceName());

		String collaboration = user.getCurrentCollaborationName();
		String knowledge = user.getCurrentKnowledgeSpaceName();
		String procesName = RegExpHelper.toRegexFriendlyName(processName);

		if (collaboration != null) {
			procesName = procesName + "__c_" + RegExpHelper.toRegexFriendlyName(collaboration);
		}

		if (knowledge != null) {
			procesName = procesName + "__k_" + RegExpHelper.toRegexFriendlyName(knowledge);
		}

		// set process name as value of name property of the model
		model.setName(processName);

		// set process package as value of package property of the model
		model.setPackage(PluginCollaborativeModel.PROCESS_PACKAGE_NAME.toLowerCase());

		// Global properties are created first if the model has none, so the additions below always
		// have a list to add to.
		if (!model.isSetGlobalProperties()) {
			model.setGlobalProperties(new GJaxbGenericModel.GlobalProperties());
		}

		// set user id as value of userId property of the model
		model.getGlobalProperties().getProperty().add(GenericModelHelper.createProperty("userId", user.getUserId()));

		// set collaboration name and knowledge name if it's defined
		if (collaboration != null) {
			model.getGlobalProperties().getProperty().add(GenericModelHelper.createProperty("collaborationName", RegExpHelper.toRegexFriendlyName(user.getCurrentCollaborationName())));
		}

		if (knowledge != null) {
			model.getGlobalProperties().getProperty().add(GenericModelHelper.createProperty("knowledgeSpaceName", RegExpHelper.toRegexFriendlyName(user.getCurrentKnowledgeSpaceName())));
		}

		return model;
	}

	@GET
	@Path("/list")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public List<ProcessListResponse> processDeployedList(final @Auth DWUser user) throws Exception {
		List<ProcessListResponse> res = new ArrayList<ProcessListResponse>();
		try {
			for (Map.Entry<String, ProcessClient> wcd : getDispatcher().getWorkflowEngines().entrySet()) {
				GJaxbListProcesses request = new GJaxbListProcesses();
				request.setCollaborationName(user.getCurrentCollaborationName());
				request.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());

				GJaxbListProcessesResponse result = wcd.getValue().listProcesses(request);
				ProcessListResponse plr = new ProcessListResponse();
				plr.setWorkflowEngineName(wcd.getKey());
				plr.setDeployedProcesses(result);

				res.add(plr);
			}

		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return res;
	}

	@GET
	@Path("/instancesByProcess/{processName}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbGetProcessInstancesResponse instancesByProcess(final @Auth DWUser user, @PathParam("processName") String processName) throws Exception {
		GJaxbGetProcessInstances request = new GJaxbGetProcessInstances();
		GJaxbGetProcessInstancesResponse response = null;
		try {
			request.setProcessQName(new QName("http://www.gind.belmerix.fr/process/instance", processName));
			response = processMonitoringClient.getProcessInstances(request);
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@GET
	@Path("/processInstance/{instanceId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbGetProcessInstanceResponse processInstance(final @Auth DWUser user, @PathParam("instanceId") String instanceId) throws Exception {
		GJaxbGetProcessInstanceResponse response = null;
		try {
			GJaxbGetProcessInstance request = new GJaxbGetProcessInstance();
			request.setProcessInstanceId(instanceId);
			response = processMonitoringClient.getProcessInstance(request);
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@GET
	@Path("/exchangesByInstance/{instanceId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbGetExchangesResponse exchangesByInstance(final @Auth DWUser user, @PathParam("instanceId") String instanceId) throws Exception {
		GJaxbGetExchangesResponse response = null;
		try {
			GJaxbGetExchanges request = new GJaxbGetExchanges();
			request.setProcessInstanceId(instanceId);
			response = processMonitoringClient.getExchanges(request);
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@POST
	@Path("/subscribeOnDeploymentService/")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbSubscribeOnDeploymentServiceResponse subscribeOnDeploymentService(final @Auth DWUser user, GJaxbSubscribeOnDeploymentService parameters) throws Exception {
		GJaxbSubscribeOnDeploymentServiceResponse response = null;
		try {

			if (parameters.getConsumerAddress() == null) {
				parameters.setConsumerAddress((String) this.processDeployerConsumer.getAllAddresses().get(0));
			}
			response = getDispatcher().subscribeOnDeploymentService(parameters, user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName());
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@POST
	@Path("/subscribeOnProcessInstanceEventService/")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbSubscribeOnProcessInstanceEventServiceResponse subscribeOnProcessInstanceEventService(final @Auth DWUser user, GJaxbSubscribeOnProcessInstanceEventService parameters)
			throws Exception {
		GJaxbSubscribeOnProcessInstanceEventServiceResponse response = null;
		try {
			if (parameters.getConsumerAddress() == null) {
				parameters.setConsumerAddress((String) this.newProcessInstanceConsumer.getAllAddresses().get(0));
			}
			response = processMonitoringClient.subscribeOnProcessInstanceEventService(parameters);
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@POST
	@Path("/subscribeExchangesByInstance/")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbSubscribeOnExchangesOfInstanceResponse subscribeExchangesByInstance(final @Auth DWUser user, SubscribeExchangesByInstanceRequest req) throws Exception {
		GJaxbSubscribeOnExchangesOfInstanceResponse response = null;
		try {
			GJaxbSubscribeOnExchangesOfInstance request = new GJaxbSubscribeOnExchangesOfInstance();
			request.setProcessInstanceId(req.getProcessInstanceId());

			if (req.getCallbackAddress() == null) {
				request.setConsumerAddress((String) this.monitoringConsumer.getAllAddresses().get(0));
			} else {
				request.setConsumerAddress(req.getCallbackAddress());
			}

			response = processMonitoringClient.subscribeOnExchangesOfInstance(request);
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@GET
	@Path("/getProcessModels/{processName}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String getProcessModels(final @Auth DWUser user, @PathParam("processName") String processName) throws Exception {
		GJaxbGetProcessModelsResponse res = new GJaxbGetProcessModelsResponse();
		try {
			for (Map.Entry<String, ProcessClient> wcd : getDispatcher().getWorkflowEngines().entrySet()) {
				// The command service address is derived from the engine's deployer address by
				// replacing "_deployerService" with "_commandService". The same rule is used by
				// every instance-command endpoint below.
				ProcessClientCommand pcc = new ProcessClientCommand(wcd.getValue().getServerAddress().replace("_deployerService", "_commandService"));
				GJaxbGetProcessModels request = new GJaxbGetProcessModels();
				request.setProcessQName(new QName("http://www.gind.belmerix.fr/process/instance", processName));
				GJaxbGetProcessModelsResponse result = pcc.getProcessModels(request);

				if (result.isSetProcess()) {
					res = result;
					break;
				}
			}
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		// The JAXB JSON output is wrapped in a root key getProcessModelsResponse. Only the inner
		// object is returned, as a string. This step runs outside the try block, so a marshalling
		// failure is not passed to manageError.
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).getJSONObject("getProcessModelsResponse").toString();
	}

	@GET
	@Path("/getProcessDeployResult/{processName}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbGetProcessResponse getProcessDeployResult(final @Auth DWUser user, @PathParam("processName") String processName) throws Exception {
		GJaxbGetProcessResponse res = new GJaxbGetProcessResponse();
		try {
			for (Map.Entry<String, ProcessClient> wcd : getDispatcher().getWorkflowEngines().entrySet()) {
				ProcessClient client = wcd.getValue();
				GJaxbGetProcess request = new GJaxbGetProcess();
				request.setProcessName(new QName("http://www.gind.belmerix.fr/process/instance", processName));

				GJaxbGetProcessResponse result = client.getProcess(request);
				if (result.getRequest() != null) {
					res = result;
					break;
				}
			}
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return res;
	}

	/**
	 * Gathers the world models bundled with a deployment, keyed by "project" and by the
	 * regex-friendly names of the context-partners and objectives packages. Functional concepts
	 * are extracted twice, once for ACTIVE and once for FREEZE status, then merged and
	 * deduplicated. Risk concepts and their relations are only taken from ACTIVE models. If any
	 * step throws before the puts, the map comes back without all three entries.
	 */
	private Map<String, GJaxbGenericModel> findWorldModels(DWUser user) throws Exception {
		Map<String, GJaxbGenericModel> rscs = new HashMap<>();
		try {
			GJaxbNode project = this.project.getProjectByNameInCollaboration(user, user.getCurrentKnowledgeSpaceName(), user.getCurrentCollaborationName());

			List<QName> functionsConceptModel = Arrays.asList(
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Function"),
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Community"),
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Person"),
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Good"),
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Role")
			);
			// The relation list is deliberately empty, so only the listed concept nodes are
			// extracted with no relation types.
			List<QName> functionsRelationModel = Arrays.asList(/* empty */);

			List<QName> risksConceptModel = Arrays.asList(
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Potentiality"),
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Potential"),
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Objective"),
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Actuality"),
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Procedure")
			);

			List<QName> risksRelationModel = Arrays.asList(
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Concerns"),
					new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Treated_By")
			);

			GJaxbGenericModel projectModel = new GJaxbGenericModel();
			// The project node found for the user's knowledge space and collaboration is wrapped
			// alone in a fresh model, so it can be marshalled like the other resources.
			projectModel.getNode().add(project);

			GJaxbExtractSyncModelResponse extractActiveFunctionsResp = models.extraction(user, functionsConceptModel, functionsRelationModel, Arrays.asList(new GJaxbStatusType[] { GJaxbStatusType.ACTIVE }),
					null, null);
			GJaxbExtractSyncModelResponse extractFreezeFunctionsResp = models.extraction(user, functionsConceptModel, functionsRelationModel, Arrays.asList(new GJaxbStatusType[] { GJaxbStatusType.FREEZE }),
					null, null);
			GJaxbGenericModel allFunctionsModel = new GJaxbGenericModel();

			allFunctionsModel.getNode().addAll(extractActiveFunctionsResp.getGenericModel().getNode());
			allFunctionsModel.getNode().addAll(extractFreezeFunctionsResp.getGenericModel().getNode());
			allFunctionsModel.getEdge().addAll(extractActiveFunctionsResp.getGenericModel().getEdge());
			allFunctionsModel.getEdge().addAll(extractFreezeFunctionsResp.getGenericModel().getEdge());
			// Removing duplicates matters because an element present in both ACTIVE and FREEZE
			// results would otherwise be listed twice in the merged model.
			GenericModelHelper.deleteDuplicateNodes(allFunctionsModel.getNode());
			GenericModelHelper.deleteDuplicateEdges(allFunctionsModel.getEdge());

			GJaxbExtractSyncModelResponse extractRisksResp = models.extraction(user, risksConceptModel, risksRelationModel, Arrays.asList(new GJaxbStatusType[] { GJaxbStatusType.ACTIVE }), null, null);

			rscs.put("project", projectModel);
			rscs.put(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.CONTEXT_PARTNERS_PACKAGE_NAME), allFunctionsModel);
			rscs.put(RegExpHelper.toRegexFriendlyName(PluginCollaborativeModel.OBJECTIVES_PACKAGE_NAME), extractRisksResp.getGenericModel());
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return rscs;
	}

	@POST
	@Path("/findAssociatedStrategiesToRisk")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbGenericModel findAssociatedProceduresToRisk(final @Auth DWUser user, Map<String, Object> jsonObject) throws Exception {
		GJaxbGenericModel resp = null;
		try {
			String labels = "";

			String collaborationName = (String) jsonObject.get("collaborationName");
			if (collaborationName != null) {
				// Each name becomes an extra node label, wrapped in backticks with any backtick
				// inside doubled. For example, the name a`b gives the label :`a``b`. The same
				// labels are applied to both the risk node and the procedure node.
				labels += ":`" + collaborationName.replace("`", "``") + "`";
			}

			String knowledgeSpaceName = (String) jsonObject.get("knowledgeSpaceName");
			if (knowledgeSpaceName != null) {
				labels += ":`" + knowledgeSpaceName.replace("`", "``") + "`";
			}

			String riskId = (String) jsonObject.get("riskId");
			// The stored node id is the risk id with scope suffixes added. Risk r1 in
			// collaboration C and knowledge space K becomes r1_c__C_k__K, which is then escaped
			// before it is placed between single quotes.
			if (collaborationName != null) {
				riskId += "_c__" + collaborationName;
			}

			if (knowledgeSpaceName != null) {
				riskId += "_k__" + knowledgeSpaceName;
			}

			resp = models.query(user, "Match (n1:`{http://fr.belmerix.gind/collaborative-model}Potentiality`" + labels + "{ modelNodeId:'" + escapeCypherLiteral(riskId) + "' })"
					+ "<-[:`{http://fr.belmerix.gind/collaborative-model}Concerns`]-(o:`{http://fr.belmerix.gind/collaborative-model}Objective`)"
					+ "-[:`{http://fr.belmerix.gind/collaborative-model}Treated_By`]->(n2:`{http://fr.belmerix.gind/collaborative-model}Procedure`" + labels + " ) return n2;",
					"process");

		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return resp;
	}

	// escapes a value placed inside a single-quoted Cypher string literal
	static String escapeCypherLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	public CoreResource getCore() {
		return this.core;
	}

	@GET
	@Path("/pauseOrchestration/{processInstanceId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbPauseResponse pauseOrchestration(final @Auth DWUser user, @PathParam("processInstanceId") String processInstanceId) throws Exception {
		GJaxbPauseResponse result = null;
		try {
			for (Map.Entry<String, ProcessClient> wcd : getDispatcher().getWorkflowEngines().entrySet()) {
				ProcessClientCommand pcc = new ProcessClientCommand(wcd.getValue().getServerAddress().replace("_deployerService", "_commandService"));
				GJaxbPause pauseParameters = new GJaxbPause();
				pauseParameters.setProcessInstanceId(processInstanceId);
				result = pcc.pause(pauseParameters);
			}
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return result;
	}

	@GET
	@Path("/resumeOrchestration/{processInstanceId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbResumeResponse resumeOrchestration(final @Auth DWUser user, @PathParam("processInstanceId") String processInstanceId) throws Exception {
		GJaxbResumeResponse result = null;
		try {
			for (Map.Entry<String, ProcessClient> wcd : getDispatcher().getWorkflowEngines().entrySet()) {
				ProcessClientCommand pcc = new ProcessClientCommand(wcd.getValue().getServerAddress().replace("_deployerService", "_commandService"));
				GJaxbResume resumeParameters = new GJaxbResume();
				resumeParameters.setProcessInstanceId(processInstanceId);
				result = pcc.resume(resumeParameters);
			}
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return result;
	}

	@DELETE
	@Path("/deleteOrchestration/{processInstanceId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbDeleteResponse deleteOrchestration(final @Auth DWUser user, @PathParam("processInstanceId") String processInstanceId) throws Exception {
		GJaxbDeleteResponse result = null;
		try {
			for (Map.Entry<String, ProcessClient> wcd : getDispatcher().getWorkflowEngines().entrySet()) {
				ProcessClientCommand pcc = new ProcessClientCommand(wcd.getValue().getServerAddress().replace("_deployerService", "_commandService"));
				GJaxbDelete deleteParameters = new GJaxbDelete();
				deleteParameters.setProcessInstanceId(processInstanceId);
				result = pcc.delete(deleteParameters);
			}
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return result;
	}

	@POST
	@Path("/cancelOrchestration/")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public GJaxbCancelResponse cancelOrchestration(final @Auth DWUser user, GJaxbCancel cancelReq) throws Exception {
		GJaxbCancelResponse result = new GJaxbCancelResponse();
		try {
			for (Map.Entry<String, ProcessClient> wcd : getDispatcher().getWorkflowEngines().entrySet()) {
				ProcessClientCommand pcc = new ProcessClientCommand(wcd.getValue().getServerAddress().replace("_deployerService", "_commandService"));
				result = pcc.cancel(cancelReq);
			}
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return result;
	}

	public GJaxbProcessGeneratorInstances getProcessDeductionStrategies() {
		return processDeductionStrategies;
	}

}
