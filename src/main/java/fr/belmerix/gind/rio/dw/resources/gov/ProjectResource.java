/*
 * Serves the REST endpoints that create, load, update, export, import and delete projects, where
 * each project is a knowledge space node inside a collaboration. Loading always goes through
 * loadProject: it reads the project node, hands it to _addProject, then pushes the use case's
 * files, models, rules, matrices, game scenarios, time-series backups and RAG files to the other
 * resources and remote clients, and finally recreates sensors. _addProject checks for duplicate
 * names, registers the knowledge space, builds and publishes its effective domain, and recursively
 * loads the projects it references or shares, using one list of already-loaded keys per load.
 * Effective domains are cached per collaboration and knowledge space in
 * EffectiveMetaModelPluginManager, and the export, Excel and package lookups read that cache
 * directly. Export collects file name and byte pairs and streams them as a zip, while import
 * checks and unpacks a zip into a per-user folder and loads it like a downloaded use case.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import static fr.belmerix.gind.commons.utils.regexp.RegExpHelper.toRegexFriendlyName;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbProcessToDeploy;
import fr.belmerix.gind.commons.gis.DistanceTimeMatrixManager;
import fr.belmerix.gind.commons.gis.GlobalDistanceTimeMatrices;
import fr.belmerix.gind.commons.utils.RIOConstant;
import fr.belmerix.gind.commons.utils.excel.ExcelModelReader;
import fr.belmerix.gind.commons.utils.excel.ExcelModelWriter;
import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.commons.utils.io.zip.GZipUtil;
import fr.belmerix.gind.commons.utils.io.zip.ZipUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.XMLNSCleaner;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.distance.data.GJaxbDistanceTimeMatrix;
import fr.belmerix.gind.dsl.kpil.IndicatorManager;
import fr.belmerix.gind.game_master.GameMasterApi;
import fr.belmerix.gind.game_master.GameMasterManagerClient;
import fr.belmerix.gind.game_master.data.GJaxbCreateGameScenario;
import fr.belmerix.gind.game_master.data.GJaxbDeleteGameScenarios;
import fr.belmerix.gind.game_master.data.GJaxbExportGameScenarios;
import fr.belmerix.gind.game_master.data.GJaxbExportGameScenariosResponse;
import fr.belmerix.gind.game_master.data.GJaxbGameScenario;
import fr.belmerix.gind.generic.application.DWApplicationService;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.generic.application.utils.LoadedUsecase;
import fr.belmerix.gind.gov.ai.chatbot.service.AIChatbotImpl;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRestoreRAGFromDirectory;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRestoreRAGFromDirectoryResponse;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbExtractSyncEffectiveDomain;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbExtractSyncEffectiveDomainResponse;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbPublishSyncEffectiveDomain;
import fr.belmerix.gind.gov.models_gov.GJaxbSynchronizeRequest;
import fr.belmerix.gind.gov.models_gov.GJaxbSynchronizeResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbAddKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbAddKnowledgeSpaceResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbConnectUserToCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbFindKnowledgeSpacesByUserAndCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpaceByNameInCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbUpdateKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbUpdateUser;
import fr.belmerix.gind.indicators.Indicator;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.ll.LLManager;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.model.interpretation.config.GJaxbEventAction;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfig;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbConnectionRule;
import fr.belmerix.gind.modeler.metamodel.GJaxbConnectionRules;
import fr.belmerix.gind.modeler.metamodel.GJaxbContainmentRule;
import fr.belmerix.gind.modeler.metamodel.GJaxbDomain;
import fr.belmerix.gind.modeler.metamodel.GJaxbDomainDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveDomain;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectivePackage;
import fr.belmerix.gind.modeler.metamodel.GJaxbFormtypeType;
import fr.belmerix.gind.modeler.metamodel.GJaxbMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbPackage;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;
import fr.belmerix.gind.modeler.metamodel.GJaxbRules;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.models.generic.modeler.utils.svg.SVGGenerator;
import fr.belmerix.gind.process.GJaxbDeployResult;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.belmerix.gind.rio.dw.resources.gov.bo.ExportProjectRequest;
import fr.belmerix.gind.rio.dw.resources.gov.bo.ProcessListResponse;
import fr.belmerix.gind.sensors.controler.data.GJaxbSensorControlerBackup;
import fr.belmerix.gind.sensors.manager.SensorManager;
import fr.belmerix.gind.sensors.manager.SensorManagerClient;
import fr.belmerix.gind.sensors.manager.data.GJaxbBackupTimeSeriesDB;
import fr.belmerix.gind.sensors.manager.data.GJaxbBackupTimeSeriesDBResponse;
import fr.belmerix.gind.sensors.manager.data.GJaxbCreateSensor;
import fr.belmerix.gind.sensors.manager.data.GJaxbRestoreTimeSeriesDB;
import fr.belmerix.gind.usecase.GJaxbCompleteUsecaseDefinition;
import fr.belmerix.gind.usecase.GJaxbLocationType;
import fr.belmerix.gind.usecase.GJaxbModelURLType;
import fr.belmerix.gind.usecase.GJaxbResourceType;
import fr.belmerix.gind.usecase.GJaxbResourceURLType;
import fr.belmerix.gind.usecase.GJaxbShortUsecaseDefinitionType;
import fr.belmerix.gind.usecases.RIOAbstractProject;
import fr.belmerix.gind.usecases.RIOUsecasesManager;

import io.dropwizard.auth.Auth;

import jakarta.activation.DataHandler;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.eclipse.persistence.internal.oxm.ByteArrayDataSource;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

@Path("/{app}/r-ioga/projects")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ProjectResource {

	/**
	 * Logger.
	 */
	private static Logger LOG = LoggerFactory.getLogger(ProjectResource.class);

	/**
	 * GIND configurations.
	 */
	private Configuration conf = null;
	private String applicationName = null;

	/**
	 * MetaModel resource
	 */
	private MetaModelsResource metaModel = null;

	/**
	 * Core resource
	 */
	private CoreResource core = null;

	/**
	 * Models resource
	 */
	private ModelsResource models = null;

	/**
	 * System resource
	 */
	private SystemResource system = null;

	/**
	 * Process resource
	 */
	private ProcessResource process = null;

	/**
	 * Sensor manager resource
	 */
	private SensorManagerResource sensorManagerResource = null;

	/**
	 * Interpretation rules resource
	 */
	private InterpretationRulesResource interpretationRules = null;

	/**
	 * AI chatbot resource
	 */
	private AIChatbotResource aichatBotResource = null;

	/**
	 * Project effective modeler used at microservices launch time
	 */
	private GJaxbEffectiveMetaModel projectEffectiveModeler = null;

	/**
	 * Game master client
	 */
	private GameMasterApi gmClient = null;

	/**
	 * Sensor Manager client
	 */
	private SensorManager sensorManagerClient = null;

	/**
	 * Archive entry name under which exportProject writes the cached distance/time matrix of the
	 * current collaboration and knowledge space.
	 */
	private static final String CACHE_MATRIX_PATH = "distance_time_cache_matrix/matrix.xml";
	/**
	 * Top folder in the export archive for interpretation rules. ML rules go to
	 * interpretation_rules/ml_rules/<friendly name>/resources/mlConfig.xml and the other rules go
	 * to interpretation_rules/cep_rules/<friendly id>.xml.
	 */
	private static final String INTERPRETATION_RULES_FOLDER = "interpretation_rules";

	/**********************************************
	 * Contains all use cases loaded at start
	 */
	public static Map<String, LoadedUsecase> USECASES_ALREADY_LOADED = new HashMap<>();
	/**
	 * When a predefined use case has this knowledge space name, the constructor keeps its node in
	 * REALWORLD_UC_NODE and sets up the sensor node that belongs to it.
	 */
	public static String REALWORLD_UC_NAME = "RealWorld";
	/**
	 * When a predefined use case uses this collaboration name, the constructor keeps the
	 * collaboration node in WORLD_COLLABORATION_NODE. copyResourcesInRioResourcesFolder also uses
	 * the friendly form of this name as the folder name when no collaboration name is given.
	 */
	public static String WORLD_COLLABORATION_NAME = "World";
	/**
	 * These nodes stay null until the constructor loads a predefined use case with a matching
	 * name. They are static, so every instance in the process sees the same values.
	 */
	public static GJaxbNode REALWORLD_UC_NODE = null;
	public static GJaxbNode WORLD_COLLABORATION_NODE = null;

	/**********************************************
	 * 
	 * @param conf
	 * @param applicationName
	 * @param system
	 * @param metaModel
	 * @param coreResource
	 * @param models
	 * @param process
	 * @param eventProducerAgentResource
	 * @param interpretationRules
	 * @param aichatBotResource
	 * @param projectEffectiveModeler
	 */
	public ProjectResource(Configuration conf, String applicationName, SystemResource system, MetaModelsResource metaModel, CoreResource coreResource,
			ModelsResource models, ProcessResource process, SensorManagerResource eventProducerAgentResource, InterpretationRulesResource interpretationRules,
			AIChatbotResource aichatBotResource, GJaxbEffectiveMetaModel projectEffectiveModeler) throws Exception {
		// The constructor does all the startup work. It wires the resources, builds the two remote
		// clients, renders icons for the UML domain's relations, and then loads every predefined
		// use case listed in the configuration. Any failure in these steps is thrown out of the
		// constructor, so the resource is never created.
		this.conf = conf;
		this.system = system;
		this.metaModel = metaModel;
		this.core = coreResource;
		this.models = models;
		this.process = process;
		this.aichatBotResource = aichatBotResource;
		this.interpretationRules = interpretationRules;
		this.sensorManagerResource = eventProducerAgentResource;
		this.projectEffectiveModeler = projectEffectiveModeler;
		this.applicationName = applicationName;
		// Both clients are built from configuration properties cast to String. A property that
		// holds another type fails the cast with ClassCastException.
		this.gmClient = GameMasterManagerClient.createClient((String) conf.getProperties().get("game-master-server"));
		this.sensorManagerClient = SensorManagerClient.createClient((String) conf.getProperties().get("sensor-manager-server"));

		// Icons for the UML domain are generated under the fixed key "uml" with no knowledge
		// space. Relations of each package are done first and the global meta-model's relations
		// second, which is the same two-pass order createEffectiveDomain uses.
		SVGGenerator svgGen = new SVGGenerator();
		for (GJaxbEffectivePackage effPack : EffectiveMetaModelPluginManager.getInstance().getUmlEffectiveDomain().getEffectivePackage()) {
			for (GJaxbRelation relation : effPack.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getRelation()) {
				DWApplicationService.generateIcon(svgGen, relation, "uml", null);
			}
		}
		for (GJaxbRelation relation : EffectiveMetaModelPluginManager.getInstance().getUmlEffectiveDomain().getGlobalEffectiveMetaModel().getEffectiveMetaModel()
				.getRelation()) {
			DWApplicationService.generateIcon(svgGen, relation, "uml", null);
		}

		// The expected value is a JSON array of objects, each with collaborationName,
		// knowledgeSpaceName and an optional boolean activateTweetsListener. When the property is
		// absent, no use case is preloaded.
		String loadPredefinedUsecases = (String) conf.getProperties().get("load-predefined-usecases");
		if (loadPredefinedUsecases != null) {
			JSONArray predefineducs = new JSONArray(loadPredefinedUsecases);
			for (int i = 0; i < predefineducs.length(); i++) {
				JSONObject preduc = predefineducs.getJSONObject(i);
				String collaborationName = preduc.getString("collaborationName");
				// org.json's getString throws when the key is missing, so the null test only
				// guards its return value. Blank names are rejected here with an exception that
				// aborts construction.
				if (collaborationName == null || collaborationName.isBlank()) {
					throw new Exception("CollaborationName not defined !!!");
				}
				String knownledgeSpaceName = preduc.getString("knowledgeSpaceName");
				if (knownledgeSpaceName == null || knownledgeSpaceName.isBlank()) {
					throw new Exception("knownledgeSpaceName not defined !!!");
				}
				// The key joins the two names with fixed markers. For example, collaboration World
				// and space RealWorld give "_c__World_k__RealWorld". An entry whose key is already
				// in USECASES_ALREADY_LOADED is skipped, so a pair listed twice is loaded once.
				String idUsecase = "_c__" + collaborationName + "_k__" + knownledgeSpaceName;
				if (USECASES_ALREADY_LOADED.get(idUsecase) == null) {

					// create the collaboration
					GJaxbNode uc_collab = SystemResource.createCollaboration(collaborationName, system.getSystemClient(), system.getCollaborationMetaModel());

					// Default admin user
					DWUser defaultAdmin = new DWUser(SystemResource.getDEFAULT_ADMIN(), true, system.getSystemClient());

					// The default admin is connected to the new collaboration before anything is
					// loaded into it. The user id comes from SystemResource.getDEFAULT_ADMIN()
					// directly.
					GJaxbConnectUserToCollaboration reqConn = new GJaxbConnectUserToCollaboration();
					reqConn.setCollaborationId(uc_collab.getId());
					reqConn.setUserId(SystemResource.getDEFAULT_ADMIN().getId());
					system.connectUserToCollaboration(defaultAdmin, reqConn);

					// fakeUser wraps the default admin node, or an empty node when there is none.
					// It carries the collaboration and knowledge space names that loadProject and
					// the later calls use as scope, and because it is fake, _addProject skips the
					// duplicate check and the registration that real users get.
					GJaxbNode fakeUserNode = new GJaxbNode();
					if (SystemResource.getDEFAULT_ADMIN() != null) {
						fakeUserNode = SystemResource.getDEFAULT_ADMIN();
					}
					DWUser fakeUser = new DWUser(fakeUserNode, true, system.getSystemClient());
					fakeUser.setCurrentCollaborationName(collaborationName);
					fakeUser.setCurrentKnowledgeSpaceName(knownledgeSpaceName);

					RIOAbstractProject founduc = null;
					// The use case is first looked up among the embedded ones by exact definition
					// name. The download list is searched only when nothing matches, and its first
					// match is downloaded, so an embedded use case wins over a downloadable one
					// with the same name.
					Optional<RIOAbstractProject> opfounduc = RIOUsecasesManager.getInstance(conf.getVersion()).getEmbeddedUsecases().stream()
							.filter(uc -> uc.getUsecaseDef().getName().equals(knownledgeSpaceName)).findFirst();
					if (opfounduc != null && opfounduc.isPresent()) {
						founduc = opfounduc.get();
					}
					if (founduc == null) {
						LOG.info("Not embedded usecase... try to download...");
						Optional<GJaxbShortUsecaseDefinitionType> downloaducS = RIOUsecasesManager.getInstance(conf.getVersion()).getDownloadUsecases().stream()
								.filter(uc -> uc.getName().equals(knownledgeSpaceName)).findFirst();
						if (downloaducS != null && downloaducS.isPresent()) {
							founduc = RIOUsecasesManager.getInstance(conf.getVersion()).download(downloaducS.get());
							LOG.info("predefined usecase downloaded");
						}
						if (founduc == null) {
							throw new Exception("Impossible to found uc '" + knownledgeSpaceName + "' in list: " + RIOUsecasesManager.getInstance(conf.getVersion())
									.getEmbeddedUsecases().stream().map(uc -> uc.getUsecaseDef().getName()));
						}
					}
					// The use case is loaded with isReference and isSharedResource both false and
					// metaModelAlreadyLoaded false, so it builds and publishes its own effective
					// domain. The new empty list records referenced and shared projects for this
					// single load only.
					GJaxbNode uc_kn = loadProject(founduc, fakeUser.getCurrentCollaborationName(), fakeUser.getCurrentKnowledgeSpaceName(), fakeUser, false, false,
							new ArrayList<String>(), false);
					// The pair is recorded right after loading and before the knowledge space is
					// registered again below. A later entry with the same names is therefore
					// skipped, even if the steps below fail.
					USECASES_ALREADY_LOADED.put(idUsecase, new LoadedUsecase(uc_collab, uc_kn));

					// Force to assign REALWORLD_UC_NODE
					if (REALWORLD_UC_NAME.equals(knownledgeSpaceName)) {
						REALWORLD_UC_NODE = uc_kn;
					}

					// Force to assign WORLD_COLLABORATION_NODE
					if (WORLD_COLLABORATION_NAME.equals(collaborationName)) {
						WORLD_COLLABORATION_NODE = uc_collab;
					}

					// After loadProject, the knowledge space node is sent to the system service
					// once more, and its id is replaced by the returned id. It is then attached to
					// the collaboration by name, so uc_kn, which is also stored in the map and
					// possibly in REALWORLD_UC_NODE, ends up holding the service's id.
					GJaxbAddKnowledgeSpace req = new GJaxbAddKnowledgeSpace();
					req.setNode(uc_kn);

					req.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
					req.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
					req.getSelectedKnowledgeSpace().setKnowledgeName(knownledgeSpaceName);
					GJaxbAddKnowledgeSpaceResponse resp = system.getSystemClient().addKnowledgeSpace(req);

					uc_kn.setId(resp.getId());
					system.attachKnowledgeSpaceToCollaboration(fakeUser, uc_kn.getId(), GenericModelHelper.getName(uc_kn), collaborationName);

					if (REALWORLD_UC_NAME.equals(knownledgeSpaceName)) {
						// activateTweetsListener defaults to true when the configuration entry
						// does not contain it.
						Boolean activateTweetsListener = true;
						if (preduc.has("activateTweetsListener")) {
							activateTweetsListener = preduc.getBoolean("activateTweetsListener");
						}
						// A node with a fixed id is read from the RealWorld knowledge space. Its
						// type, nature and activateTweetsListener properties are then overwritten
						// with the literal values SOCIAL and TWITTER and the flag read above. The
						// node is updated only in this request object, not written back through
						// core.
						GJaxbGetNode getNodeReq = new GJaxbGetNode();
						getNodeReq.setId("node_06785c2e-fdae-67d3-dc6c-7b083072ef36");
						getNodeReq.setSelectedKnowledgeSpace(new fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace());
						getNodeReq.getSelectedKnowledgeSpace().setCollaborationName(req.getSelectedKnowledgeSpace().getCollaborationName());
						getNodeReq.getSelectedKnowledgeSpace().setKnowledgeName(req.getSelectedKnowledgeSpace().getKnowledgeName());
						GJaxbGetNodeResponse getNodeResp = core.getNode(fakeUser, getNodeReq);
						GJaxbNode twitterNode = getNodeResp.getNode();
						GenericModelHelper.findProperty("type", twitterNode.getProperty(), true).setValue("SOCIAL");
						GenericModelHelper.findProperty("nature", twitterNode.getProperty(), true).setValue("TWITTER");
						GenericModelHelper.findProperty("activateTweetsListener", twitterNode.getProperty(), true).setValue(activateTweetsListener.toString());

						// The sensor is created in the RealWorld scope, started immediately, and
						// given a context property twitterKey built by
						// SensorManagerResource.createTwitterKey for the fake user. Sensors
						// created by createAllSensors get no context and no start flag.
						GJaxbCreateSensor paReq = new GJaxbCreateSensor();
						paReq.setCollaborationName(req.getSelectedKnowledgeSpace().getCollaborationName());
						paReq.setKnowledgeSpaceName(req.getSelectedKnowledgeSpace().getKnowledgeName());
						paReq.setStartSensor(true);
						paReq.setNode(twitterNode);
						String twitterKey = SensorManagerResource.createTwitterKey(fakeUser);
						paReq.setContext(new GJaxbCreateSensor.Context());
						paReq.getContext().getProperty().add(GenericModelHelper.createProperty("twitterKey", twitterKey));
						sensorManagerResource.createSensor(fakeUser, paReq);
					}
				}
			}
		}
	}

	/**********************************************
	 * 
	 * @return
	 */
	public SystemResource getSystem() {
		// Gives other resources access to the SystemResource passed to the constructor.
		return system;
	}

	/**********************************************
	 * 
	 * @return
	 */
	@GET
	@Path("/findProjectsByUserAndCollaboration/{collaborationName}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public List<GJaxbNode> findProjectsByUserAndCollaboration(@Auth DWUser user, @PathParam("collaborationName") String collaborationName,
			@QueryParam("qCollaborationName") String qCollaborationName) throws Exception {
		// The knowledge spaces are filtered by the caller's user id and by the qCollaborationName
		// query parameter. If the system call fails, the error is logged, printed and passed to
		// manageError, and null is returned if manageError returns.
		assert user != null;
		List<GJaxbNode> knowledges = null;
		try {
			GJaxbFindKnowledgeSpacesByUserAndCollaboration req = new GJaxbFindKnowledgeSpacesByUserAndCollaboration();
			req.setUserId(user.getUser().getId());
			req.setCollaborationName(qCollaborationName);
			knowledges = system.getSystemClient().findKnowledgeSpacesByUserAndCollaboration(req).getNode();
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return knowledges;
	}

	/**********************************************
	 * 
	 * @param user
	 * @param projectNode
	 * @return
	 * @throws Exception
	 */
	@POST
	@Path("/projects")
	@Consumes(MediaType.APPLICATION_JSON)
	public GJaxbNode addProject(@Auth DWUser user, GJaxbNode projectNode) throws Exception {
		// The posted node is registered in the caller's current collaboration with
		// knowledgeSpaceName null, so for a real user _addProject uses the node's name as the new
		// knowledge space name. The same node object is returned after _addProject has rewritten
		// its id and its indicators property.
		assert user != null;
		_addProject(user, projectNode, user.getCurrentCollaborationName(), null, new ArrayList<String>(), false);
		return projectNode;
	}

	/**********************************************
	 * 
	 * @param user
	 * @param projectNode
	 * @throws Exception
	 */
	public void _addProject(DWUser user, GJaxbNode projectNode, String collaborationName, String knowledgeSpaceName, List<String> projectsAlreadyLoaded,
			boolean metaModelAlreadyLoaded) throws Exception {
		// This method is shared by addProject and loadProject. A node that is neither REFERENCE
		// nor SHARE becomes a knowledge space and gets its effective domain built. The referenced
		// and shared projects listed in its properties are then loaded recursively, and
		// projectsAlreadyLoaded is carried through so each one is loaded once.
		try {
			String name = GenericModelHelper.getName(projectNode);
			// Fake users, as used at startup, skip the duplicate-name check, the user update and
			// the knowledge space registration below.
			if (user.isFake() == false) {
				// Verify if a knowledge uses the samme name as this new one
				GJaxbGenericModel model = models.query(user, "match (n:" + Neo4JReqConstant.system("Project") + ":`" + toRegexFriendlyName(collaborationName) + "`) where n.property_name = '"
						+ escapeQueryValue(name) + "' return n;", null);
				// The duplicate check runs a graph query for Project nodes labelled with the
				// friendly collaboration name whose name equals the escaped project name. Any
				// match throws, and the catch below sends that error to manageError.
				if (model != null && model.getNode().size() > 0) {
					throw new Exception("A project with the same name '" + name + "' already exist !!!");
				}
			}
			// Add some additional data
			IndicatorManager indMan = new IndicatorManager(projectNode);
			// IndicatorManager reads the indicators of the node. They are written into one JSON
			// object keyed by indicator name and stored as the node's indicators property, the
			// same step updateProject repeats on every update.
			JSONObject indicatorsJson = new JSONObject();
			for (Entry<String, Indicator> entry : indMan.getIndicators().entrySet()) {
				indicatorsJson.put(entry.getKey(), entry.getValue().toJSON());
			}
			GenericModelHelper.findProperty("indicators", projectNode.getProperty(), true).setValue(indicatorsJson.toString());

			// Generate a model ID, i.e. knowledgespace ID
			if (user.isFake() == false && knowledgeSpaceName == null) {
				// When no knowledge space name is given, the project's own name becomes both the
				// user's current knowledge space and the name used below, and the user record is
				// saved.
				user.setCurrentKnowledgeSpaceName(name);
				knowledgeSpaceName = name;
				system.updateUser(user, user.getUser());
			}
			// A missing id gets "project_" plus a random UUID. The id is then passed through
			// toRegexFriendlyName, so a caller cannot rely on getting back the id it sent.
			if (projectNode.getId() == null) {
				projectNode.setId("project_" + UUID.randomUUID());
			}
			String friendlyProjectId = RegExpHelper.toRegexFriendlyName(projectNode.getId());
			projectNode.setId(friendlyProjectId);
			// Only active projects are registered as knowledge spaces. Nodes that loadProject
			// marks REFERENCE or SHARE are never added. The id returned by the system service
			// replaces the friendly id, the space is attached to the collaboration, and a
			// distance/time matrix is created for the user.
			if (user.isFake() == false && projectNode.getStatus().contains(GJaxbStatusType.REFERENCE) == false
					&& projectNode.getStatus().contains(GJaxbStatusType.SHARE) == false) {
				GJaxbAddKnowledgeSpace req = new GJaxbAddKnowledgeSpace();
				req.setNode(projectNode);
				req.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
				req.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
				req.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
				GJaxbAddKnowledgeSpaceResponse resp = system.getSystemClient().addKnowledgeSpace(req);
				projectNode.setId(resp.getId());
				system.attachKnowledgeSpaceToCollaboration(user, projectNode.getId(), knowledgeSpaceName, collaborationName);
				// Create the distance/time matrix of the user
				GlobalDistanceTimeMatrices.create(user.getUser());
			}
			// Create and return the effective meta model
			if (metaModelAlreadyLoaded == false && projectNode.getStatus().contains(GJaxbStatusType.REFERENCE) == false
					&& projectNode.getStatus().contains(GJaxbStatusType.SHARE) == false) {
				// The flag is set before the call so that the recursive loads below receive true.
				// Referenced and shared projects then skip building a domain of their own.
				metaModelAlreadyLoaded = true;
				// The RIOAbstractProject comes from the user data that loadProject sets on the
				// node. A node posted through addProject normally has none, so
				// createEffectiveDomain takes its branch that builds a read-only domain from the
				// known definition.
				createEffectiveDomain(user, projectNode, (RIOAbstractProject) projectNode.getUserData("project"), collaborationName, knowledgeSpaceName);
			}
			// Charge projects as reference
			loadProjectsAsReferences(user, projectNode, collaborationName, knowledgeSpaceName, projectsAlreadyLoaded, metaModelAlreadyLoaded);
			// Charge projects as shared resources
			loadProjectsAsSharedResources(user, projectNode, collaborationName, knowledgeSpaceName, projectsAlreadyLoaded, metaModelAlreadyLoaded);
		} catch (Exception e) {
			// Any failure in these steps, including the duplicate-name exception, is printed and
			// passed to manageError.
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
	}

	/**********************************************
	 * Escapes a value put into a quoted query string.
	 * 
	 * @param value
	 * @return
	 */
	private static String escapeQueryValue(String value) {
		// Backslashes are doubled first and single quotes are escaped second, so the backslashes
		// added for the quotes are not doubled again. For example, it's a\b becomes it\'s a\\b. A
		// null value is returned as null, and string concatenation then writes it into the query
		// as the text null.
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**********************************************
	 * 
	 * @param user
	 * @param projectNode
	 * @throws Exception
	 */
	public void loadProjectsAsReferences(DWUser user, GJaxbNode projectNode, String collaborationName, String knowledgeSpaceName, List<String> projectsAlreadyLoaded,
			boolean metaModelAlreadyLoaded) throws Exception {
		// The "references projects" property holds a JSON array whose items are arrays that
		// convertJSONArrayToPropertyList turns into properties, each with at least a "project
		// name". A missing, null or blank value means nothing is loaded.
		GJaxbProperty referencesProjectsProp = GenericModelHelper.findProperty("references projects", projectNode.getProperty());
		if (referencesProjectsProp != null && referencesProjectsProp.getValue() != null && referencesProjectsProp.getValue().isBlank() == false) {
			JSONArray referencesProjectsArray = new JSONArray(referencesProjectsProp.getValue());
			for (int i = 0; i < referencesProjectsArray.length(); i++) {
				JSONArray refProjJson = referencesProjectsArray.getJSONArray(i);
				List<GJaxbProperty> projRefProps = GenericModelHelper.convertJSONArrayToPropertyList(refProjJson);
				String projectName = GenericModelHelper.findProperty("project name", projRefProps).getValue();
				GenericModelHelper.findProperty("project id", projRefProps).getValue();
				// The key adds a "##reference" suffix, so the same project can be loaded once as a
				// reference and once as a shared resource. For example, Demo gives
				// "Demo##reference" here and "Demo##shared_resource" in the shared variant.
				String projectKey = projectName + "##reference";
				if (projectsAlreadyLoaded.contains(projectKey) == false) {
					projectsAlreadyLoaded.add(projectKey);
					// The use case is found by the friendly form of its name. An unknown name
					// aborts the whole load. selectUsedResources does nothing when its definition
					// argument is null, so the project keeps the resource selection it already
					// has.
					RIOAbstractProject internalProject = RIOUsecasesManager.getInstance(conf.getVersion()).findAvailableUsecaseByFriendlyName(toRegexFriendlyName(projectName),
							true, null);
					if (internalProject == null) {
						throw new Exception(projectName + " cannot be found !!!");
					}
					selectUsedResources(internalProject, null);
					// The project is loaded into the caller's collaboration and knowledge space
					// with isReference true. Its node therefore gets REFERENCE status and its
					// models are flagged as references. The load can recurse through _addProject
					// into that project's own references.
					loadProject(internalProject, collaborationName, knowledgeSpaceName, user, true, false, projectsAlreadyLoaded, metaModelAlreadyLoaded);
				} else {
					LOG.debug("Project already loaded as reference: " + projectName);
				}
			}
		}
	}

	/**********************************************
	 * 
	 * @param user
	 * @param projectNode
	 */
	public void loadProjectsAsSharedResources(DWUser user, GJaxbNode projectNode, String collaborationName, String knowledgeSpaceName, List<String> projectsAlreadyLoaded,
			boolean metaModelAlreadyLoaded) throws Exception {
		// This method mirrors loadProjectsAsReferences over the "shared resources projects"
		// property. The differences are the "##shared_resource" key suffix and isSharedResource
		// true, which gives the loaded node SHARE status and flags its models as shared resources.
		GJaxbProperty sharedResourcesProjectsProp = GenericModelHelper.findProperty("shared resources projects", projectNode.getProperty());
		if (sharedResourcesProjectsProp != null && sharedResourcesProjectsProp.getValue() != null && sharedResourcesProjectsProp.getValue().isBlank() == false) {
			JSONArray sharedResourcesProjectsArray = new JSONArray(sharedResourcesProjectsProp.getValue());
			for (int i = 0; i < sharedResourcesProjectsArray.length(); i++) {
				JSONArray sharedRscProjJson = sharedResourcesProjectsArray.getJSONArray(i);
				List<GJaxbProperty> projSharedRscProps = GenericModelHelper.convertJSONArrayToPropertyList(sharedRscProjJson);
				String projectName = GenericModelHelper.findProperty("project name", projSharedRscProps).getValue();
				GenericModelHelper.findProperty("project id", projSharedRscProps).getValue();
				String projectKey = projectName + "##shared_resource";
				if (projectsAlreadyLoaded.contains(projectKey) == false) {
					projectsAlreadyLoaded.add(projectKey);
					RIOAbstractProject internalProject = RIOUsecasesManager.getInstance(conf.getVersion()).findAvailableUsecaseByFriendlyName(toRegexFriendlyName(projectName),
							true, null);
					if (internalProject == null) {
						throw new Exception(projectName + " cannot be found !!!");
					}
					selectUsedResources(internalProject, null);
					loadProject(internalProject, collaborationName, knowledgeSpaceName, user, false, true, projectsAlreadyLoaded, metaModelAlreadyLoaded);
				} else {
					LOG.debug("Project already loaded as share resource: " + projectName);
				}
			}
		}
	}

	/**********************************************
	 * 
	 * @param user
	 * @param node
	 * @return
	 */
	@PUT
	@Path("/projects")
	@Consumes(MediaType.APPLICATION_JSON)
	public GJaxbNode updateProject(@Auth DWUser user, GJaxbNode node) throws Exception {
		assert user != null;
		// The indicators property is recomputed as in _addProject, and then the knowledge space is
		// updated. The scope is the caller's current collaboration and knowledge space, not any
		// names stored in the node. The posted node is returned with the new property, including
		// when the update failed and manageError returned.
		try {
			// Add some additional data
			IndicatorManager indMan = new IndicatorManager(node);
			JSONObject indicatorsJson = new JSONObject();
			for (Entry<String, Indicator> entry : indMan.getIndicators().entrySet()) {
				indicatorsJson.put(entry.getKey(), entry.getValue().toJSON());
			}
			GenericModelHelper.findProperty("indicators", node.getProperty(), true).setValue(indicatorsJson.toString());

			GJaxbUpdateKnowledgeSpace req = new GJaxbUpdateKnowledgeSpace();
			req.setNode(node);
			req.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			req.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
			req.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
			system.getSystemClient().updateKnowledgeSpace(req);
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return node;
	}

	/**********************************************
	 * 
	 * @param user
	 * @param projectNode
	 * @param project
	 * @param collaborationName
	 * @param knowledgeSpaceName
	 * @return
	 * @throws Exception
	 */
	private GJaxbEffectiveDomain createEffectiveDomain(DWUser user, GJaxbNode projectNode, RIOAbstractProject project, String collaborationName, String knowledgeSpaceName)
			throws Exception {
		// getDomains returns the checked domain names, and only the first one is used. Each
		// definition name is lower-cased before comparing, so a checked key must already be lower
		// case to match. For example, key core matches a definition named Core, while key Core
		// matches none.
		List<String> selectedDomains = getDomains(projectNode);
		String currentDomain = selectedDomains.get(0);

		// Create effective domain from resources from the selected project
		if (project != null) {
			// When a project is given, a known domain definition is the base and the project's
			// DOMAIN and PACKAGE resources extend it. When the domain is unknown, the domain is
			// built from those resources alone. Both paths then generate icons, publish the domain
			// and cache it.
			GJaxbEffectiveDomain effDomain = null;
			// Extracting domainsDefinition from the effectiveDomain
			GJaxbDomainDefinition knownDomain = null;
			for (GJaxbDomainDefinition dd : EffectiveMetaModelPluginManager.getInstance().getDomainsDefinition()) {
				if (dd.getName().toLowerCase().equals(currentDomain)) {
					knownDomain = dd;
					break;
				}
			}
			// Take the use case domain if it already exists
			if (knownDomain != null) {
				effDomain = EffectiveMetaModelPluginManager.getInstance().createEffectiveDomainFromDefinition(knownDomain);
				// Unmarshall imported ressources
				if (project.getMap().get(GJaxbResourceType.DOMAIN).size() > 0) {
					// Only the first DOMAIN resource is read. Its packages are added to those
					// already registered under the same domain name, and each one is also put into
					// the manager's package map keyed by target namespace and name, so later
					// lookups by QName can find it.
					GJaxbResourceURLType rscDomain = (GJaxbResourceURLType) project.getMap().get(GJaxbResourceType.DOMAIN).get(0);
					GJaxbDomain extendedDomain = (GJaxbDomain) XMLJAXBContext.getInstance().unmarshallDocument(URI.create(rscDomain.getUrl()).toURL(), GJaxbDomain.class);

					Map<String, List<GJaxbPackage>> mapPackagesByDomain = EffectiveMetaModelPluginManager.getInstance().getExistingPackagesByDomainMap();
					List<GJaxbPackage> extendedPackages = new ArrayList<>();
					// Get pre-registered packages
					if (mapPackagesByDomain.get(extendedDomain.getName()) != null) {
						extendedPackages.addAll(mapPackagesByDomain.get(extendedDomain.getName()));
					}
					// Add this extended packages to the extended list
					for (GJaxbResourceURLType rscP : project.getMap().get(GJaxbResourceType.PACKAGE)) {
						GJaxbPackage extendedPackage = (GJaxbPackage) XMLJAXBContext.getInstance().unmarshallDocument(URI.create(rscP.getUrl()).toURL(), GJaxbPackage.class);
						extendedPackages.add(extendedPackage);
						EffectiveMetaModelPluginManager.getInstance().getPackages().put(new QName(extendedPackage.findTargetNamespace(), extendedPackage.getName()),
								extendedPackage);
					}

					// The extension is built as an effective domain of its own and then folded
					// into the base by mergeExtendedEffectiveDomain. That merge replaces ${collab}
					// placeholders with the user's current collaboration, not with the
					// collaborationName argument.
					GJaxbEffectiveDomain extendedEffDomain = EffectiveMetaModelPluginManager.getInstance().createEffectiveDomainFromResources(extendedDomain, extendedPackages);

					// Merge extended effective packages to effective packages
					effDomain = mergeExtendedEffectiveDomain(effDomain, extendedEffDomain, user.getCurrentCollaborationName());

					// Cache Effective domain
					EffectiveMetaModelPluginManager.getInstance().setCacheEffectiveDomainByCollaborationAndKnowledge(user.getCurrentCollaborationName(),
							user.getCurrentKnowledgeSpaceName(), effDomain);

				}
			}
			// Create effective domain from resources from the selected project
			else {
				// Unmarshall imported ressources
				if (project.getMap().get(GJaxbResourceType.DOMAIN).size() > 0) {
					// When the domain definition is unknown, the effective domain is built only
					// from the project's first DOMAIN resource and all of its PACKAGE resources.
					// Each package is also registered in the manager's package map.
					GJaxbResourceURLType rscDomain = (GJaxbResourceURLType) project.getMap().get(GJaxbResourceType.DOMAIN).get(0);
					GJaxbDomain domain = (GJaxbDomain) XMLJAXBContext.getInstance().unmarshallDocument(URI.create(rscDomain.getUrl()).toURL(), GJaxbDomain.class);
					List<GJaxbPackage> _packages = new ArrayList<>();
					List<GJaxbResourceURLType> rscPackages = project.getMap().get(GJaxbResourceType.PACKAGE);
					for (GJaxbResourceURLType rscP : rscPackages) {
						GJaxbPackage _package = (GJaxbPackage) XMLJAXBContext.getInstance().unmarshallDocument(URI.create(rscP.getUrl()).toURL(), GJaxbPackage.class);
						_packages.add(_package);
						EffectiveMetaModelPluginManager.getInstance().getPackages().put(new QName(_package.findTargetNamespace(), _package.getName()), _package);
					}
					// Create effective meta model from the domain definition in the modeler
					effDomain = EffectiveMetaModelPluginManager.getInstance().createEffectiveDomainFromResources(domain, _packages);
				}
			}
			// Generate icons
			SVGGenerator svgGen = new SVGGenerator();
			// Icons are written under the friendly collaboration and knowledge space names.
			// Relations are done per package first and then for the global meta-model.
			for (GJaxbEffectivePackage effPack : effDomain.getEffectivePackage()) {
				for (GJaxbRelation relation : effPack.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getRelation()) {
					DWApplicationService.generateIcon(svgGen, relation, RegExpHelper.toRegexFriendlyName(collaborationName), RegExpHelper.toRegexFriendlyName(knowledgeSpaceName));
				}
			}
			for (GJaxbRelation relation : effDomain.getGlobalEffectiveMetaModel().getEffectiveMetaModel().getRelation()) {
				DWApplicationService.generateIcon(svgGen, relation, RegExpHelper.toRegexFriendlyName(collaborationName), RegExpHelper.toRegexFriendlyName(knowledgeSpaceName));
			}
			// Publish to metamodel GOV
			GJaxbPublishSyncEffectiveDomain publishReq = new GJaxbPublishSyncEffectiveDomain();
			// The domain is published to the meta-model service under friendly names but cached
			// under the raw names. findEffectivePackage, the export methods and the Excel methods
			// look up the cache with the user's raw current names.
			publishReq.setEffectiveDomain(effDomain);
			publishReq.setSelectedKnowledgeSpace(new fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace());
			publishReq.getSelectedKnowledgeSpace().setCollaborationName(toRegexFriendlyName(collaborationName));
			publishReq.getSelectedKnowledgeSpace().setKnowledgeName(toRegexFriendlyName(knowledgeSpaceName));
			metaModel.publishSyncEffectiveDomain(user, publishReq);

			// Cache Effective domain
			EffectiveMetaModelPluginManager.getInstance().setCacheEffectiveDomainByCollaborationAndKnowledge(collaborationName, knowledgeSpaceName, effDomain);

		} else {
			// Extracting domainsDefinition from the effectiveDomain
			GJaxbDomainDefinition knownDomain = null;
			for (GJaxbDomainDefinition dd : EffectiveMetaModelPluginManager.getInstance().getDomainsDefinition()) {
				if (dd.getName().toLowerCase().equals(currentDomain)) {
					knownDomain = dd;
					break;
				}
			}
			// Set readonly status
			GJaxbEffectiveDomain effDomain = EffectiveMetaModelPluginManager.getInstance().createEffectiveDomainFromDefinition(knownDomain);
			// Without a project, the known definition is used as it is. Every concept and
			// relation, both in each package and in the global meta-model, is marked read-only
			// before icons are generated and the domain is published and cached.
			effDomain.getEffectivePackage().stream().forEach(ep -> {
				ep.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getEffectiveConcept().stream().forEach(ec -> ec.setReadonly(true));
				ep.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getRelation().stream().forEach(r -> r.setReadonly(true));
			});
			effDomain.getGlobalEffectiveMetaModel().getEffectiveMetaModel().getEffectiveConcept().stream().forEach(ec -> ec.setReadonly(true));
			effDomain.getGlobalEffectiveMetaModel().getEffectiveMetaModel().getRelation().stream().forEach(r -> r.setReadonly(true));

			// Generate icons
			SVGGenerator svgGen = new SVGGenerator();
			for (GJaxbEffectivePackage effPack : effDomain.getEffectivePackage()) {
				for (GJaxbRelation relation : effPack.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getRelation()) {
					DWApplicationService.generateIcon(svgGen, relation, RegExpHelper.toRegexFriendlyName(collaborationName), RegExpHelper.toRegexFriendlyName(knowledgeSpaceName));
				}
			}
			for (GJaxbRelation relation : effDomain.getGlobalEffectiveMetaModel().getEffectiveMetaModel().getRelation()) {
				DWApplicationService.generateIcon(svgGen, relation, RegExpHelper.toRegexFriendlyName(collaborationName), RegExpHelper.toRegexFriendlyName(knowledgeSpaceName));
			}
			// Publish to metamodel GOV
			GJaxbPublishSyncEffectiveDomain publishReq = new GJaxbPublishSyncEffectiveDomain();
			publishReq.setEffectiveDomain(effDomain);
			publishReq.setSelectedKnowledgeSpace(new fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace());
			publishReq.getSelectedKnowledgeSpace().setCollaborationName(toRegexFriendlyName(collaborationName));
			publishReq.getSelectedKnowledgeSpace().setKnowledgeName(toRegexFriendlyName(knowledgeSpaceName));
			metaModel.publishSyncEffectiveDomain(user, publishReq);

			// Cache Effective domain
			EffectiveMetaModelPluginManager.getInstance().setCacheEffectiveDomainByCollaborationAndKnowledge(collaborationName, knowledgeSpaceName, effDomain);

		}
		// Get effectiveDomain from the metamodel GOV
		GJaxbExtractSyncEffectiveDomain extractReq = new GJaxbExtractSyncEffectiveDomain();
		// Whichever branch ran, the method returns the domain extracted back from the meta-model
		// service for the selected domain name, not the object built locally. _addProject does not
		// use this return value.
		extractReq.setDomain(currentDomain);
		extractReq.setSelectedKnowledgeSpace(new fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace());
		extractReq.getSelectedKnowledgeSpace().setCollaborationName(toRegexFriendlyName(collaborationName));
		extractReq.getSelectedKnowledgeSpace().setKnowledgeName(toRegexFriendlyName(knowledgeSpaceName));
		GJaxbExtractSyncEffectiveDomainResponse extractResp = metaModel.extractSyncEffectiveDomain(user, extractReq);
		return extractResp.getEffectiveDomain();
	}

	/**********************************************
	 * 
	 * @param effDomain
	 * @param extendedEffDomain
	 */
	private GJaxbEffectiveDomain mergeExtendedEffectiveDomain(GJaxbEffectiveDomain effDomain, GJaxbEffectiveDomain extendedEffDomain, String collaborationName) {
		for (GJaxbEffectivePackage extendedEffPack : extendedEffDomain.getEffectivePackage()) {
			boolean found = false;
			for (GJaxbEffectivePackage effPack : effDomain.getEffectivePackage()) {
				// FOUND !!!
				if (toRegexFriendlyName(extendedEffPack.getName()).equals(toRegexFriendlyName(effPack.getName()))) {
					// For each concept ? verify if default namespace start
					// with ${collab} ?
					for (GJaxbEffectiveConceptType concept : extendedEffPack.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getEffectiveConcept()) {
						if (concept.getType().getNamespaceURI().contains("${" + "collab" + "}")) {
							// Set namespace with the collaboration name
							QName newType = new QName(concept.getType().getNamespaceURI().replace("${" + "collab" + "}", toRegexFriendlyName(collaborationName)),
									concept.getType().getLocalPart());
							concept.setType(newType);
						}
					}
					for (GJaxbContainmentRule.Contain _contain : extendedEffPack.getRules().getContainmentRule().getContain()) {
						if (_contain.getType().getNamespaceURI().contains("${" + "collab" + "}")) {
							// Set namespace with the collaboration name
							QName newType = new QName(_contain.getType().getNamespaceURI().replace("${" + "collab" + "}", toRegexFriendlyName(collaborationName)),
									_contain.getType().getLocalPart());
							_contain.setType(newType);
						}
					}
					for (GJaxbConnectionRule rule : extendedEffPack.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getRules().getConnectionRules().getConnectionRule()) {
						// For each connection rule ? verify if relationType
						// namespace start with ${collab} ?
						if (rule.getRelationType().getNamespaceURI().contains("${" + "collab" + "}")) {
							// Set namespace with the collaboration name
							QName newType = new QName(rule.getRelationType().getNamespaceURI().replace("${" + "collab" + "}", toRegexFriendlyName(collaborationName)),
									rule.getRelationType().getLocalPart());
							rule.setRelationType(newType);
						}
						if (rule.getFrom().getNamespaceURI().contains("${" + "collab" + "}")) {
							// Set namespace with the collaboration name
							QName newType = new QName(rule.getFrom().getNamespaceURI().replace("${" + "collab" + "}", toRegexFriendlyName(collaborationName)),
									rule.getFrom().getLocalPart());
							rule.setFrom(newType);
						}
						if (rule.getTo().getNamespaceURI().contains("${" + "collab" + "}")) {
							// Set namespace with the collaboration name
							QName newType = new QName(rule.getTo().getNamespaceURI().replace("${" + "collab" + "}", toRegexFriendlyName(collaborationName)),
									rule.getTo().getLocalPart());
							rule.setTo(newType);
						}
					}
					effPack.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getEffectiveConcept()
							.addAll(extendedEffPack.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getEffectiveConcept());
					effDomain.getGlobalEffectiveMetaModel().getEffectiveMetaModel().getEffectiveConcept()
							.addAll(extendedEffPack.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getEffectiveConcept());
					effPack.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getRules().getConnectionRules().getConnectionRule()
							.addAll(extendedEffPack.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getRules().getConnectionRules().getConnectionRule());
					effPack.getRules().getContainmentRule().getContain().addAll(extendedEffPack.getRules().getContainmentRule().getContain());
					effDomain.getGlobalEffectiveMetaModel().getEffectiveMetaModel().getRules().getConnectionRules().getConnectionRule()
							.addAll(extendedEffPack.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getRules().getConnectionRules().getConnectionRule());
					found = true;
				}
			}
			// An extended package with no package of the same name is added whole, and its
			// placeholders are not replaced. Matched concept objects are not copied, so the same
			// objects now sit in both the package list and the global list.
			if (found == false) {
				effDomain.getEffectivePackage().add(extendedEffPack);
			}
		}
		return effDomain;
	}

	/**********************************************
	 * 
	 * @param user
	 * @param projectNode
	 * @param project
	 * @param collaborationName
	 * @param knowledgeSpaceName
	 * @return
	 * @throws Exception
	 */
	private GJaxbEffectiveDomain getAndRefreshEffectiveDomainIfNotExist(DWUser user, GJaxbNode projectNode, RIOAbstractProject project, String collaborationName,
			String knowledgeSpaceName, boolean forceToRefresh) throws Exception {
		// The cached domain for the raw names is returned as it is. Only on a cache miss or a
		// forced refresh, and only when a project node is given, is the domain extracted again
		// from the meta-model service with reload set, stored in the cache and returned. A cache
		// miss with a null node returns null.
		GJaxbEffectiveDomain effDomain = EffectiveMetaModelPluginManager.getInstance().getCacheEffectiveDomainByCollaborationAndKnowledge(collaborationName,
				knowledgeSpaceName);
		if ((effDomain == null || forceToRefresh == true) && projectNode != null) {
			// Get effectiveDomain from the metamodel GOV
			GJaxbExtractSyncEffectiveDomain extractReq = new GJaxbExtractSyncEffectiveDomain();
			extractReq.setSelectedKnowledgeSpace(new fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace());
			extractReq.getSelectedKnowledgeSpace().setCollaborationName(toRegexFriendlyName(collaborationName));
			extractReq.getSelectedKnowledgeSpace().setKnowledgeName(toRegexFriendlyName(knowledgeSpaceName));
			extractReq.setReload(true);
			GJaxbExtractSyncEffectiveDomainResponse extractResp = metaModel.extractSyncEffectiveDomain(user, extractReq);

			// Cache Effective domain
			EffectiveMetaModelPluginManager.getInstance().setCacheEffectiveDomainByCollaborationAndKnowledge(collaborationName, knowledgeSpaceName,
					extractResp.getEffectiveDomain());
			effDomain = extractResp.getEffectiveDomain();
		}
		return effDomain;
	}

	/**********************************************
	 * 
	 * @param projectNode
	 * @return
	 */
	private List<String> getDomains(GJaxbNode projectNode) {
		// The domains property is a JSON object that maps domain names to objects with a boolean
		// checked. For example, {"core":{"checked":true},"x":{"checked":false}} yields [core].
		// org.json's getBoolean throws when an entry has no checked key.
		List<String> selectedDomains = new ArrayList<>();
		JSONObject domains = new JSONObject(GenericModelHelper.findProperty("domains", projectNode.getProperty()).getValue());
		for (String domain : domains.keySet()) {
			if (domains.getJSONObject(domain).getBoolean("checked")) {
				if (selectedDomains.contains(domain) == false) {
					selectedDomains.add(domain);
				}
			}
		}
		// The single-domain rule is only checked when assertions are enabled. Otherwise several
		// checked names are returned in keySet order, and callers use the first one.
		assert selectedDomains.size() == 1;
		return selectedDomains;
	}

	/**********************************************
	 * 
	 * @param user
	 * @param id
	 * @param qid
	 * @return
	 */
	@GET
	@Path("/projects/{id}")
	public GJaxbNode getProject(@Auth DWUser user, @PathParam("id") String id, @QueryParam("qid") String qid) throws Exception {
		assert user != null;
		GJaxbNode project = null;
		try {
			String collaborationName = user.getCurrentCollaborationName();
			String knowledgeSpaceName = user.getCurrentKnowledgeSpaceName();
			// qid can carry its scope as <id>_c__<collaboration>_k__<space>, but only the part
			// after _k__ overrides the knowledge space; the collaboration stays the user's current
			// one. For example, qid p1_c__team_k__demo gives knowledge space demo. Because the
			// test is indexOf greater than 0, a qid that starts with _k__ is not parsed.
			if (qid.indexOf("_k__") > 0) {
				knowledgeSpaceName = qid.substring(qid.indexOf("_k__") + "_k__".length());
			}
			GJaxbGetKnowledgeSpace req = new GJaxbGetKnowledgeSpace();
			req.setId(Neo4JId.cleanId(qid));
			req.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			req.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
			req.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
			project = system.getSystemClient().getKnowledgeSpace(req).getNode();
			// Reading a project also makes it the user's current knowledge space and saves the
			// user. Later calls that take their scope from the user therefore go to this project.
			user.setCurrentKnowledgeSpaceName(GenericModelHelper.getName(project));
			system.updateUser(null, user.getUser());
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return project;
	}

	/**********************************************
	 * 
	 * @param user
	 * @param projectName
	 * @return
	 * @throws Exception
	 */
	@GET
	@Path("/getProjectByNameInCollaboration")
	public GJaxbNode getProjectByNameInCollaboration(@Auth DWUser user, @QueryParam("projectName") String projectName,
			@QueryParam("collaborationName") String collaborationName) throws Exception {
		assert user != null;
		GJaxbNode project = null;
		try {
			GJaxbGetKnowledgeSpaceByNameInCollaboration req = new GJaxbGetKnowledgeSpaceByNameInCollaboration();
			req.setKnowledgeSpaceName(projectName);
			req.setCollaborationName(collaborationName);
			project = system.getSystemClient().getKnowledgeSpaceByNameInCollaboration(req).getNode();
			// Only a project that is found switches the user's current knowledge space. An unknown
			// name returns null and leaves the user unchanged.
			if (project != null) {
				user.setCurrentKnowledgeSpaceName(GenericModelHelper.getName(project));
				system.updateUser(user, user.getUser());
			}
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return project;
	}

	/**********************************************
	 * 
	 * @param user
	 * @param projectId
	 * @return
	 * @throws Exception
	 */
	@GET
	@Path("/findEffectiveDomainByProjectId")
	public GJaxbEffectiveDomain findEffectiveDomainByProjectId(@Auth DWUser user, @QueryParam("projectId") String projectId,
			@QueryParam("forceToRefresh") Boolean forceToRefresh) throws Exception {
		assert user != null;
		GJaxbEffectiveDomain effDomain = null;
		try {
			String projIdFriendly = projectId;
			String collaborationName = user.getCurrentCollaborationName();
			String knowledgeSpaceName = user.getCurrentKnowledgeSpaceName();
			// An id without _c__ is scoped with the user's current names. For example, p1 with
			// collaboration Team and space Demo becomes p1_c__ plus the friendly Team, then _k__
			// plus the friendly Demo. An id that already contains the markers supplies both names
			// itself, so p1_c__team_k__demo gives team and demo.
			if (projIdFriendly.contains("_c__") == false) {
				projIdFriendly = projectId + "_c__" + toRegexFriendlyName(collaborationName) + "_k__" + toRegexFriendlyName(knowledgeSpaceName);
			} else {
				collaborationName = projIdFriendly.split("_c__")[1].split("_k__")[0];
				knowledgeSpaceName = projIdFriendly.split("_c__")[1].split("_k__")[1];
			}
			GJaxbNode projectNode = system.getKnowledgeSpace(user, projIdFriendly, projIdFriendly);
			// A missing forceToRefresh query parameter counts as false, so the cached domain is
			// returned whenever one exists.
			if (forceToRefresh == null) {
				forceToRefresh = false;
			}
			effDomain = getAndRefreshEffectiveDomainIfNotExist(user, projectNode, null, collaborationName, knowledgeSpaceName, forceToRefresh);
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return effDomain;
	}

	/**********************************************
	 * 
	 * @param user
	 * @return
	 * @throws Exception
	 */
	@GET
	@Path("/findEffectivePackageByNameByProjectId")
	public GJaxbEffectivePackage findEffectivePackageByNameByProjectId(@Auth DWUser user, @QueryParam("projectId") String projectId, @QueryParam("category") String category)
			throws Exception {
		assert user != null;
		GJaxbEffectivePackage mcv = null;
		try {
			mcv = findEffectivePackage(user, projectId, category);
			// A package that is not found becomes an exception, so manageError reports it instead
			// of the endpoint returning null.
			if (mcv == null) {
				throw new Exception("Impossible to find effectiveMetaModel");
			}
		} catch (Exception e) {
			LOG.trace(e.getMessage(), e);
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return mcv;
	}

	/**********************************************
	 * 
	 * @param user
	 * @param category
	 * @return
	 */
	public synchronized GJaxbEffectivePackage findEffectivePackage(DWUser user, String projectId, String category) throws Exception {
		String projId = projectId;
		if (projId.contains("_c__") == false) {
			projId = projectId + "_c__" + user.getCurrentCollaborationName() + "_k__" + user.getCurrentKnowledgeSpaceName();
		}
		String projIdFriendly = projectId;
		if (projIdFriendly.contains("_c__") == false) {
			projIdFriendly = projectId + "_c__" + toRegexFriendlyName(user.getCurrentCollaborationName()) + "_k__" + toRegexFriendlyName(user.getCurrentKnowledgeSpaceName());
		}
		// The scope comes from the user's current collaboration and knowledge space, and only the
		// cache is read. Names are compared in friendly, lower-cased form, so category Process
		// matches a package named process. The method is synchronized, so callers on this instance
		// run one at a time.
		GJaxbEffectiveDomain effDomain = EffectiveMetaModelPluginManager.getInstance().getCacheEffectiveDomainByCollaborationAndKnowledge(user.getCurrentCollaborationName(),
				user.getCurrentKnowledgeSpaceName());
		GJaxbEffectivePackage mcv = effDomain.getEffectivePackage().stream().filter(m -> toRegexFriendlyName(m.getName().toLowerCase()).equals(toRegexFriendlyName(category.toLowerCase()))).findFirst().orElse(null);
		return mcv;
	}

	/**********************************************
	 * 
	 * @param ucDef
	 * @return
	 */
	@POST
	@Path("/downloadRemoteUsecase")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String downloadRemoteUsecaseString(@Auth DWUser user, GJaxbShortUsecaseDefinitionType ucDef) throws Exception {
		GJaxbCompleteUsecaseDefinition projectDef = downloadRemoteUsecase(user, ucDef);
		// The definition is marshalled to JSON, and only the inner completeUsecaseDefinition
		// object is returned, without its root wrapper.
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(projectDef)).getJSONObject("completeUsecaseDefinition").toString();
	}

	/**********************************************
	 * 
	 * @param ucDef
	 * @return
	 */
	public GJaxbCompleteUsecaseDefinition downloadRemoteUsecase(@Auth DWUser user, GJaxbShortUsecaseDefinitionType ucDef) throws Exception {
		// The use case is downloaded through the use case manager for the configured version, and
		// its complete definition is built from the downloaded project.
		RIOAbstractProject project = RIOUsecasesManager.getInstance(conf.getVersion()).download(ucDef);
		return project.createCompleteUsecaseDefinition();
	}

	/**********************************************
	 * 
	 * @param usecase
	 * @param collaborationName
	 * @return
	 */
	@POST
	@Path("/loadProjectFromUsecase")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String loadProjectFromUsecase(@Auth DWUser user, GJaxbCompleteUsecaseDefinition usecase, @QueryParam("collaborationName") String collaborationName)
			throws Exception {
		JSONObject response = new JSONObject();
		assert user != null;
		assert usecase != null;
		LOG.debug("[user]:" + user.getName() + " - [loadProjectFromUsecase] with usecase: " + usecase.getName());
		// Charge desired collaboration
		if (collaborationName != null && user.getCurrentCollaborationName().equals(collaborationName) == false) {
			// When another collaboration is requested, the first collaboration found with that
			// name is selected for the user, or a new one is created when none exists. A null name
			// keeps the current collaboration and is replaced by its name just below.
			GJaxbNode collab = null;
			List<GJaxbNode> collabs = system.findCollaborationsByName(user, collaborationName);
			if (collabs.isEmpty()) {
				collab = SystemResource.createCollaboration(collaborationName, system.getSystemClient(), system.getCollaborationMetaModel());
			} else {
				collab = collabs.get(0);
			}
			system.selectCollaboration(user, collab.getId(), collab.getId());
		}
		if (collaborationName == null) {
			collaborationName = user.getCurrentCollaborationName();
		}
		// The use case is resolved by friendly name together with the browser's definition.
		// selectUsedResources then applies the browser's selections before the project is loaded
		// into a knowledge space named after the use case.
		RIOAbstractProject internalProject = RIOUsecasesManager.getInstance(conf.getVersion()).findAvailableUsecaseByFriendlyName(usecase.getFriendlyName(), true, usecase);
		selectUsedResources(internalProject, usecase);
		GJaxbNode projectNode = loadProject(internalProject, collaborationName, usecase.getName(), user, false, false, new ArrayList<String>(), false);
		response.put("projectId", projectNode.getId());
		response.put("projectName", GenericModelHelper.getName(projectNode));
		return response.toString();
	}

	/**********************************************
	 * 
	 * @param project
	 * @param collaborationName
	 * @param knowledgeSpaceName
	 * @param user
	 * @return
	 */
	public GJaxbNode loadProject(RIOAbstractProject project, String collaborationName, String knowledgeSpaceName, DWUser user, boolean isReference, boolean isSharedResource,
			List<String> projectsAlreadyLoaded, boolean metaModelAlreadyLoaded) throws Exception {
		// The steps run in a fixed order: scope the user, register the project node, copy files,
		// load freeze models then active models, add rules, matrices, game scenarios, time-series
		// and RAG data, and recreate sensors. If any Throwable is raised after the project node
		// exists, deleteProject is called on that node's id before the error is rethrown.
		GJaxbNode projectModel = null;
		try {
			// Switch to the collaboration and knowledge space
			if (user.isFake() == false) {
				// A real user is switched to the target collaboration and knowledge space and
				// saved, because the later steps read the user's current names. Fake users already
				// carry those names from the constructor.
				if (user.getCurrentCollaborationName() == null || user.getCurrentCollaborationName().equals(collaborationName) == false) {
					user.setCurrentCollaborationName(collaborationName);
				}
				if (user.getCurrentKnowledgeSpaceName() == null || user.getCurrentKnowledgeSpaceName().equals(knowledgeSpaceName) == false) {
					user.setCurrentKnowledgeSpaceName(knowledgeSpaceName);
				}
				system.updateUser(user, user.getUser());
			}
			// Only a use case with a project resource produces a project node. Otherwise only its
			// resources, models and data are loaded into the current scope, and null is returned.
			if (project.getProject() != null) {
				LOG.debug("load project: " + project.getUsecaseDef().getName());
				projectModel = ((GJaxbGenericModel) XMLJAXBContext.getInstance().unmarshallDocument(URI.create(project.getProject().getUrl()).toURL(), GJaxbGenericModel.class))
						.getNode().get(0);
				// FREEZE is dropped and ACTIVE is set. A reference or shared load then swaps
				// ACTIVE for REFERENCE or SHARE, and if both flags are true the node gets both
				// statuses.
				projectModel.getStatus().remove(GJaxbStatusType.ACTIVE);
				projectModel.getStatus().remove(GJaxbStatusType.FREEZE);
				projectModel.getStatus().add(GJaxbStatusType.ACTIVE);
				if (isReference) {
					projectModel.getStatus().remove(GJaxbStatusType.ACTIVE);
					projectModel.getStatus().add(GJaxbStatusType.REFERENCE);
				}
				if (isSharedResource) {
					projectModel.getStatus().remove(GJaxbStatusType.ACTIVE);
					projectModel.getStatus().add(GJaxbStatusType.SHARE);
				}
				// The project is attached as user data so that _addProject can pass it on to
				// createEffectiveDomain.
				projectModel.setUserData("project", project);
				_addProject(user, projectModel, collaborationName, knowledgeSpaceName, projectsAlreadyLoaded, metaModelAlreadyLoaded);
			} else {
				LOG.debug("load project as reference or share resources knowledge: " + project.getUsecaseDef().getName());
			}

			// Copy all resources
			copyResourcesInRioResourcesFolder(project, user, collaborationName, knowledgeSpaceName);

			// Selected MODEL resources other than the one named project are loaded in two passes,
			// FREEZE models first and ACTIVE models second. Each is copied into a new URL entry
			// that carries the reference and shared flags, and models with any other status are
			// not loaded. Resource files have already been copied to the resources folder just
			// above.
			List<GJaxbModelURLType> modelsByUrlSelected = new ArrayList<>();
			// Then add freeze models
			project.getMap().get(GJaxbResourceType.MODEL).forEach(r -> {
				if (r.isSelected() && r.getName().equals("project") == false) {
					GJaxbModelURLType m = (GJaxbModelURLType) r;
					if (m.getStatus().equals(GJaxbStatusType.FREEZE)) {
						GJaxbModelURLType model = new GJaxbModelURLType();
						model.setName(m.getName());
						model.setUrl(m.getUrl().toString());
						model.setStatus(m.getStatus());
						model.setIsReference(isReference);
						model.setIsSharedResource(isSharedResource);
						model.setCategory(m.getCategory());
						modelsByUrlSelected.add(model);
						LOG.debug("project freeze model to load: " + model.getUrl());
					}
				}
			});
			models.addModelsFromURL(Optional.of(user), modelsByUrlSelected);
			LOG.debug("project freeze models loaded: " + modelsByUrlSelected.size());

			// Then add all active models
			modelsByUrlSelected.clear();
			project.getMap().get(GJaxbResourceType.MODEL).forEach(r -> {
				if (r.isSelected() && r.getName().equals("project") == false) {
					GJaxbModelURLType m = (GJaxbModelURLType) r;
					if (m.getStatus().equals(GJaxbStatusType.ACTIVE)) {
						GJaxbModelURLType model = new GJaxbModelURLType();
						model.setName(m.getName());
						model.setUrl(m.getUrl().toString());
						model.setStatus(m.getStatus());
						model.setIsReference(isReference);
						model.setIsSharedResource(isSharedResource);
						model.setCategory(m.getCategory());
						modelsByUrlSelected.add(model);
						LOG.debug("project active model to load: " + model.getUrl());
					}
				}
			});
			models.addModelsFromURL(Optional.of(user), modelsByUrlSelected);
			LOG.debug("project active models loaded: " + modelsByUrlSelected.size());

			// Partial interpreters are analysed for the target scope. Then the selected CEP and ML
			// rule files are unmarshalled and added together in one call to interpretationRules.
			LLManager.getInstance().analyzePartialInterpretors(collaborationName, knowledgeSpaceName);
			List<GJaxbInterpretationConfig> configs = new ArrayList<>();
			for (GJaxbResourceURLType r : project.getMap().get(GJaxbResourceType.CEP_RULE)) {
				if (r.isSelected()) {
					GJaxbInterpretationConfig rule = (GJaxbInterpretationConfig) XMLJAXBContext.getInstance().unmarshallDocument(URI.create(r.getUrl()).toURL(),
							GJaxbInterpretationConfig.class);
					configs.add(rule);
				}
			}
			for (GJaxbResourceURLType r : project.getMap().get(GJaxbResourceType.ML_RULE)) {
				if (r.isSelected()) {
					GJaxbInterpretationConfig rule = (GJaxbInterpretationConfig) XMLJAXBContext.getInstance().unmarshallDocument(URI.create(r.getUrl()).toURL(),
							GJaxbInterpretationConfig.class);
					configs.add(rule);
				}
			}
			interpretationRules.addRules(user, configs);

			// Every DISTANCE_TIME_MATRIX resource is unmarshalled and set for the user, whether or
			// not it is selected.
			for (GJaxbResourceURLType r : project.getMap().get(GJaxbResourceType.DISTANCE_TIME_MATRIX)) {
				GJaxbDistanceTimeMatrix cachedMatrixModel = (GJaxbDistanceTimeMatrix) XMLJAXBContext.getInstance().unmarshallDocument(URI.create(r.getUrl()).toURL(),
						GJaxbDistanceTimeMatrix.class);
				GlobalDistanceTimeMatrices.set(user.getUser(), cachedMatrixModel);
			}

			// Creation of game scenarios
			for (GJaxbResourceURLType r : project.getMap().get(GJaxbResourceType.GAME_SCENARIO)) {
				// Every GAME_SCENARIO resource is loaded regardless of selection. Each dataset a
				// scenario names is looked up among the DATASET resources; its XML is cleaned of
				// namespaces, gzipped and embedded, and its URL is cleared, so the game master
				// receives the data inline. A dataset that cannot be found aborts the load.
				GJaxbGameScenario gs = (GJaxbGameScenario) XMLJAXBContext.getInstance().unmarshallDocument(URI.create(r.getUrl()).toURL(), GJaxbGameScenario.class);
				// Set GZIP content
				for (GJaxbSensorControlerBackup rds : gs.getSensorControlerBackup()) {
					GJaxbResourceURLType dr = project.findResourceByName(rds.getDatasetInfo().getName().strip().stripIndent(), GJaxbResourceType.DATASET);
					if (dr == null) {
						throw new Exception("Impossible to find: " + rds.getDatasetInfo().getName());
					}
					String buffer = XMLNSCleaner.clean(FileUtil.getContents(URI.create(dr.getUrl()).toURL().openStream()));
					byte[] compressedBuffer = GZipUtil.zip(buffer);
					rds.getDatasetInfo().setZip(new DataHandler(new ByteArrayDataSource(compressedBuffer, "application/gzip")));
					rds.getDatasetInfo().setUrl(null);
				}
				GJaxbCreateGameScenario createReq = new GJaxbCreateGameScenario();
				createReq.setCollaborationName(user.getCurrentCollaborationName());
				createReq.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
				createReq.setGameScenario(gs);
				gmClient.createGameScenario(createReq);
			}

			// Restore time series db
			GJaxbRestoreTimeSeriesDB restoreReq = new GJaxbRestoreTimeSeriesDB();
			// Selected BACKUP_DATABASE resources whose name contains timeseries are collected into
			// a single request. The sensor manager is called only when at least one was found.
			for (GJaxbResourceURLType r : project.getMap().get(GJaxbResourceType.BACKUP_DATABASE)) {
				if (r.isSelected() && r.getName().contains("timeseries")) {
					restoreReq.setCollaborationName(user.getCurrentCollaborationName());
					restoreReq.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
					DataHandler dh = new DataHandler(URI.create(r.getUrl()).toURL());
					restoreReq.getZip().add(dh);
				}
			}
			if (restoreReq.getZip().isEmpty() == false) {
				sensorManagerClient.restoreTimeSeriesDB(restoreReq);
			}

			// Update RAG
			if (project.getMap().get(GJaxbResourceType.RAG).size() > 0) {
				// Selected RAG files are copied into the RAG directory of the user's current
				// scope, and then the chatbot restores from that directory once. This block runs
				// only when RAG resources exist, and the restore is called even if none of them is
				// selected.
				GJaxbRestoreRAGFromDirectory restoreRag = new GJaxbRestoreRAGFromDirectory();
				restoreRag.setContext(new GJaxbContext());
				restoreRag.getContext().setCurrentCollaborationName(user.getCurrentCollaborationName());
				restoreRag.getContext().setCurrentKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
				for (GJaxbResourceURLType r : project.getMap().get(GJaxbResourceType.RAG)) {
					if (r.isSelected()) {
						URL url = URI.create(r.getUrl()).toURL();
						// The file keeps the last segment of its URL path. For example,
						// .../rag/notes.txt is copied as notes.txt.
						String fileName = url.getFile().substring(url.getFile().lastIndexOf("/") + "/".length());
						File ragFileInFolder = new File(AIChatbotImpl.getOrCreateRAGDirectory(restoreRag.getContext()), fileName);
						FileOutputStream out = new FileOutputStream(ragFileInFolder);
						FileUtil.copy(url.openStream(), out);
						out.close();
					}
				}
				GJaxbRestoreRAGFromDirectoryResponse restoreRagResp = aichatBotResource.restoreRAGFromDirectory(restoreRag);
				LOG.debug("RAG Initialized: " + JSONJAXBContext.getInstance().marshallAnyElement(restoreRagResp));

			}
			// Re-create all sensors
			createAllSensors(user);
		} catch (Throwable e) {
			// The project created by this call is deleted before the error is rethrown. A load
			// that fails before the node exists only propagates the error.
			e.printStackTrace();
			if (projectModel != null) {
				deleteProject(user, projectModel.getId(), projectModel.getId());
			}
			throw e;
		}
		return projectModel;
	}

	/**********************************************
	 * 
	 * @param user
	 * @throws Exception
	 */
	private void createAllSensors(DWUser user) throws Exception {
		// Finds ACTIVE nodes of type Data_Source in the core-model namespace within the user's
		// current scope, and creates a sensor for each one with neither a start flag nor a
		// context.
		List<GJaxbNode> dataSources = core.findNodesByTypesAndOrProperties(user,
				Arrays.asList(new QName("http://fr.belmerix.gind/core-model", "Data_Source")), (List) null, Arrays.asList("ACTIVE"),
				user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName());
		for (GJaxbNode dataSource : dataSources) {
			GJaxbCreateSensor req = new GJaxbCreateSensor();
			req.setNode(dataSource);
			req.setCollaborationName(user.getCurrentCollaborationName());
			req.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			sensorManagerResource.createSensor(user, req);
		}
	}

	/**********************************************
	 * 
	 * @param project
	 * @param user
	 * @param collaborationName
	 * @param knowledgeSpaceName
	 * @throws Exception
	 */
	private void copyResourcesInRioResourcesFolder(RIOAbstractProject project, DWUser user, String collaborationName, String knowledgeSpaceName) throws Exception {
		// Embedded use cases are resolved through the context class loader and the others as a
		// file path. If the root cannot be resolved, nothing is copied.
		String rootDir = project.getRootDirectory();
		URL root = null;
		LOG.debug("project mode (location): " + project.getUsecaseDef().getLocation());

		// Get the root url
		if (project.getUsecaseDef().getLocation().equals(GJaxbLocationType.EMBEDDED)) {
			root = Thread.currentThread().getContextClassLoader().getResource(rootDir);
		} else {
			root = new File(rootDir).toURI().toURL();
		}
		if (root != null) {
			LOG.debug("project root: " + root);
			// Copy resources
			String friendlyCollaborationName = toRegexFriendlyName(WORLD_COLLABORATION_NAME);
			// The collaboration folder is the lower-cased friendly collaboration name, or the
			// friendly World name when none is given. The knowledge space folder defaults to the
			// lower-cased friendly name of the use case.
			if (collaborationName != null) {
				friendlyCollaborationName = toRegexFriendlyName(collaborationName).toLowerCase();
			}
			LOG.debug("project friendlyCollaborationName: " + friendlyCollaborationName);
			String friendlyKnowledgeSpaceName = toRegexFriendlyName(project.getUsecaseDef().getFriendlyName()).toLowerCase();
			if (knowledgeSpaceName != null) {
				friendlyKnowledgeSpaceName = toRegexFriendlyName(knowledgeSpaceName).toLowerCase();
			}
			LOG.debug("project friendlyKnowledgeSpaceName: " + friendlyKnowledgeSpaceName);

			java.nio.file.Path myPath;
			// A root inside a jar has to be walked through the zip file system registered for that
			// URI. FileSystems.getFileSystem throws FileSystemNotFoundException when none is open.
			if (root != null && root.toURI().getScheme().equals("jar")) {
				FileSystem fileSystem = FileSystems.getFileSystem(root.toURI());
				myPath = fileSystem.getPath(rootDir);
			} else {
				myPath = Paths.get(root.toURI());
			}
			Stream<java.nio.file.Path> walk = Files.walk(myPath);
			for (Iterator<java.nio.file.Path> it = walk.iterator(); it.hasNext();) {
				java.nio.file.Path p = it.next();
				URL url = p.toUri().toURL();

				// Each path is cut right after /META-INF/resources/. When the marker is missing,
				// indexOf returns -1 and the cut starts at character 19, since -1 plus the marker
				// length of 20 is 19.
				String shortPath = url.getFile().substring(
						url.getFile().indexOf("/META-INF/resources/") + "/META-INF/resources/".length(),
						url.getFile().length());

				// Only entries with a dot after their last slash are treated as files. For
				// example, x/uc/resources/img/a.png is processed, while x/uc/resources/img is
				// skipped.
				if (shortPath.indexOf(".", shortPath.lastIndexOf("/")) > 0) {
					if (shortPath.contains("/resources/")) {

						// For files under a /resources/ segment, the part after the use case's
						// friendly name is kept, and an optional
						// -uc-resources/gind/usecases/<friendly>/ prefix is removed. For example,
						// with friendly name demo, .../demo/resources/img/a.png is copied to
						// RESOURCES_FOLDER/<collab>/<space>/resources/img/a.png.
						String pathAndFileName = shortPath.substring(shortPath.indexOf(project.getUsecaseDef().getFriendlyName()) + project.getUsecaseDef().getFriendlyName().length(),
								shortPath.length());
						String path = pathAndFileName.substring(0, pathAndFileName.lastIndexOf("/") + 1);

						String beginIndex = "-uc-resources/gind/usecases/" + project.getUsecaseDef().getFriendlyName() + "/";
						if (path.indexOf(beginIndex) >= 0) {
							path = path.substring(path.indexOf(beginIndex) + beginIndex.length());
						}

						String fileName = pathAndFileName.substring(pathAndFileName.lastIndexOf("/") + 1, pathAndFileName.length());

						File rscDir = new File(RIOConstant.RESOURCES_FOLDER + "/" + friendlyCollaborationName + "/" + friendlyKnowledgeSpaceName + "/" + path);
						rscDir.mkdirs();
						File rsc = new File(rscDir, fileName);
						rsc.createNewFile();
						FileUtils.copyURLToFile(url, rsc);
					} else if (url.toString().contains("/users/user_node_") && url.toString().contains(".")) {
						// Files under /users/user_node_ are copied below ./target/listener,
						// keeping the path after /users/. Each XML file is also read as a user
						// node, marked Available with its current collaboration and knowledge
						// space set, saved, and connected to the first collaboration found with
						// that name.
						String queryPath = url.toString().substring(url.toString().indexOf("/users/") + "/users/".length());
						File destination = new File("./target/listener", queryPath);
						FileUtils.copyURLToFile(url, destination);

						if (url.toString().endsWith(".xml")) {
							// Set the status to "Available"
							// Set the current collaboration and knowledgeSpace
							GJaxbNode predefinedUser = (GJaxbNode) XMLJAXBContext.getInstance().unmarshallDocument(url, GJaxbNode.class);
							GenericModelHelper.findProperty("Presence", predefinedUser.getProperty(), true).setValue("Available");
							GenericModelHelper.findProperty("currentCollaborationName", predefinedUser.getProperty(), true).setValue(collaborationName);
							GenericModelHelper.findProperty("currentKnowledgeSpaceName", predefinedUser.getProperty(), true).setValue(knowledgeSpaceName);

							// Update the db
							GJaxbUpdateUser upReq = new GJaxbUpdateUser();
							upReq.setNode(predefinedUser);
							upReq.setCreateIfNotExist(true);
							system.updateUser(null, predefinedUser);

							// Reconnect the user to the collaboration
							List<GJaxbNode> collabNodes = system.findCollaborationsByName(user, collaborationName);
							GJaxbNode collabNode = collabNodes.get(0);
							GJaxbConnectUserToCollaboration reqConnColl = new GJaxbConnectUserToCollaboration();
							reqConnColl.setCollaborationId(collabNode.getId());
							reqConnColl.setUserId(predefinedUser.getId());
							system.connectUserToCollaboration(user, reqConnColl);
						}
					}
				}
			}
			// Closes the Files.walk stream once every path has been handled.
			walk.close();
		}
	}

	/**********************************************
	 * 
	 * @param internalProject
	 * @param usecase
	 */
	private void selectUsedResources(RIOAbstractProject internalProject, GJaxbCompleteUsecaseDefinition usecase) {
		// With a null definition nothing changes. A definition with resource lists first deselects
		// everything and then selects each resource the browser marked as selected, matched by
		// name and type. An empty or missing list selects every resource.
		if (usecase != null) {
			if (usecase.getResourcesByType() != null && usecase.getResourcesByType().isEmpty() == false) {
				// un-select all
				internalProject.getMap().values().forEach(rscs -> rscs.forEach(rsc -> rsc.setSelected(false)));
				// set browser selected info
				for (GJaxbCompleteUsecaseDefinition.ResourcesByType rscsByType : usecase.getResourcesByType()) {
					for (GJaxbResourceURLType rscBrowser : rscsByType.getResources()) {
						GJaxbResourceURLType rsc = internalProject.findResourceByName(rscBrowser.getName(), rscsByType.getType());
						if (rscBrowser.isSelected()) {
							rsc.setSelected(true);
						}
					}
				}
			} else {
				// set all as selected
				internalProject.getMap().values().forEach(rscs -> rscs.forEach(rsc -> rsc.setSelected(true)));
			}
		}
	}

	/**********************************************
	 * 
	 * @param user
	 * @param id
	 * @param qid
	 * @return
	 */
	@DELETE
	@Path("/projects/{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String deleteProject(@Auth DWUser user, @PathParam("id") String id, @QueryParam("qid") String qid) throws Exception {
		// Rules, game scenarios and deployed processes are removed first, then the graph data, the
		// knowledge space, the current-space setting and the resource folder. Rules, scenarios and
		// processes, like the graph labels and the folder, come from the user's current scope or
		// the project's name rather than from the id.
		JSONObject resp = new JSONObject();
		try {
			assert user != null;
			GJaxbNode project = system.getKnowledgeSpace(user, id, qid);
			if (project != null) {
				String projectName = GenericModelHelper.getName(project);
				interpretationRules.deleteRules(user, interpretationRules.getRules(user));

				// Delete game scenarios from gameMasterManager
				GJaxbDeleteGameScenarios delReq = new GJaxbDeleteGameScenarios();
				delReq.setCollaborationName(user.getCurrentCollaborationName());
				delReq.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
				gmClient.deleteGameScenarios(delReq);
				// Undeploy all processes
				List<ProcessListResponse> list = process.processDeployedList(user);
				for (ProcessListResponse respP : list) {
					for (GJaxbDeployResult deploy : respP.getDeployedProcesses().getResult()) {
						GJaxbProcessToDeploy sampledProcess = new GJaxbProcessToDeploy();
						// Each deployed result is undeployed using the local part of its service
						// QName as the process name.
						sampledProcess.setProcessName(deploy.getServiceQName().getLocalPart());
						process.undeploy(user, sampledProcess);
					}
				}

				// Graph nodes that carry both the friendly collaboration label and the friendly
				// project-name label are detach-deleted together with their relations. The query
				// runs with a null user.
				String currentKnowledge = RegExpHelper.toRegexFriendlyName(projectName);
				String currentCollaboration = RegExpHelper.toRegexFriendlyName(user.getCurrentCollaborationName());

				// Delete the knowledgeSpace
				models.query(null, "match (n:`" + currentCollaboration + "`:`" + currentKnowledge + "`) optional match (n1:`" + currentCollaboration + "`:`" + currentKnowledge
						+ "`)-[r]-(n2:`" + currentCollaboration + "`:`" + currentKnowledge + "`) detach delete n1, n2, n, r", null);
				system.deleteKnowledgeSpace(user, id, qid);
				// If the deleted project was the current knowledge space, the user's current space
				// is cleared and the user is saved.
				if (projectName.equals(user.getCurrentKnowledgeSpaceName())) {
					user.setCurrentKnowledgeSpaceName(null);
					system.updateUser(user, user.getUser());
				}
				// Delete resources of this project
				FileUtils.deleteQuietly(new File(RIOConstant.RESOURCES_FOLDER + "/" + (RegExpHelper.toRegexFriendlyName(user.getCurrentCollaborationName())) + "/"
						+ RegExpHelper.toRegexFriendlyName(projectName)));
				// The returned JSON contains projectName only when the project was found;
				// otherwise it is an empty object.
				resp.put("projectName", projectName);
			}
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return resp.toString();
	}

	/**********************************************
	 * 
	 * @param user
	 * @return
	 * @throws Exception
	 */
	@DELETE
	@Path("/resetAll")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String resetAll(@Auth DWUser user) throws Exception {
		// Rules and deployed processes are removed first. Then every node and relation not
		// labelled as a system User or Collaboration is deleted through one synchronize request
		// built from the query result. Finally the current knowledge space is cleared and the
		// collaboration's resource folder is deleted. The graph query has no collaboration label.
		// On success the result is {"result":true}.
		JSONObject resp = new JSONObject();
		try {
			assert user != null;
			// Delete rules
			interpretationRules.deleteRules(user, interpretationRules.getRules(user));

			// Delete all processes
			List<ProcessListResponse> list = process.processDeployedList(user);
			for (ProcessListResponse respP : list) {
				for (GJaxbDeployResult deploy : respP.getDeployedProcesses().getResult()) {
					GJaxbProcessToDeploy sampledProcess = new GJaxbProcessToDeploy();
					sampledProcess.setProcessName(deploy.getServiceQName().getLocalPart());
					process.undeploy(user, sampledProcess);
				}
			}

			// List all NODES
			GJaxbGenericModel models = this.models.query(null,
					"match (n), (n1)-[r]-(n2) where not n:" + Neo4JReqConstant.system("User") + " and not n1:" + Neo4JReqConstant.system("User")
							+ " and not n2:" + Neo4JReqConstant.system("User") + " and not n:" + Neo4JReqConstant.system("Collaboration") + " and not n1:"
							+ Neo4JReqConstant.system("Collaboration") + " and not n2:" + Neo4JReqConstant.system("Collaboration") + " return n1, n2, n, r",
					null);
			GJaxbSynchronizeRequest m = new GJaxbSynchronizeRequest();
			m.setJsonModel(JSONJAXBContext.getInstance().marshallAnyElement(models));

			// Delete all models
			this.models.deleteModels(user, Arrays.asList(m));

			// Reset current knowledgeSpace
			user.setCurrentKnowledgeSpaceName(null);
			system.updateUser(null, user.getUser());
			// Delete all resources
			FileUtils.deleteQuietly(new File(RIOConstant.RESOURCES_FOLDER + "/" + (RegExpHelper.toRegexFriendlyName(user.getCurrentCollaborationName()))));
			resp.put("result", true);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return resp.toString();
	}

	/**********************************************
	 * 
	 * @param user
	 * @param request
	 * @return
	 * @throws Exception
	 */
	@POST
	@Path("/exportProject")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response exportProject(@Auth DWUser user, ExportProjectRequest request) throws Exception {
		// Every archive entry is first collected in array as a fileName and a byte-array
		// fileContent. The zip itself is written only when the response body is streamed.
		Response response = null;
		try {
			GJaxbNode projModel = system.getKnowledgeSpace(user, request.getProjectId(), request.getProjectId());
			if (projModel == null) {
				throw new Exception("Impossible to find project with this id: " + request.getProjectId());

			}
			GJaxbGenericModel projectModel = new GJaxbGenericModel();
			projectModel.setName(request.getProjectName());
			projectModel.getNode().add(projModel);

			// The scope suffix is removed so the exported project node has a plain id. For
			// example, p1_c__team_k__demo becomes p1.
			String shortProjectId = request.getProjectId();
			if (request.getProjectId().indexOf("_c__") > 0) {
				shortProjectId = shortProjectId.substring(0, request.getProjectId().indexOf("_c__"));
			}
			projectModel.getNode().get(0).setId(shortProjectId);
			Document docProject = XMLJAXBContext.getInstance().marshallAnyElement(projectModel);
			JSONArray array = new JSONArray();

			// Check if the collaboration uses a dynamic meta-model
			GJaxbProperty useDynamicMMProp = GenericModelHelper.findProperty("use dynamic MetaModel", projModel.getProperty());
			// Only when use dynamic MetaModel is yes, ignoring case and surrounding spaces, are
			// the classes added by the collaboration exported. They are written as packages, a
			// meta-model and a domain under metamodel/, all with ${collab} in the target
			// namespace.
			if (useDynamicMMProp != null && useDynamicMMProp.getValue() != null && useDynamicMMProp.getValue().toLowerCase().trim().equals("yes")) {
				// Create new packages from effective domain where nodes are already enrich
				String targetNameSpace = "http://fr.belmerix.gind/${collab}/" + toRegexFriendlyName(user.getCurrentKnowledgeSpaceName());
				// The domain is cloned before keepOnlyAddedClassInPackage and the edits further
				// down, because those steps change concept namespaces and clear the domain's
				// packages.
				GJaxbEffectiveDomain dom = getAndRefreshEffectiveDomainIfNotExist(user, projModel, null, user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(),
						false);
				// Clone, we doesn't modify the real effective domain
				GJaxbEffectiveDomain cloned_domain = (GJaxbEffectiveDomain) GenericModelHelper.clone(dom, dom.getClass());
				List<GJaxbEffectivePackage> validEffPacks = new ArrayList<>();
				for (GJaxbEffectivePackage effP : cloned_domain.getEffectivePackage()) {
					// Keep only classes added by collaboration and non predifined classes
					GJaxbEffectivePackage effPack = keepOnlyAddedClassInPackage(effP, user.getCurrentCollaborationName());
					// Packages left with no collaboration concepts are dropped and produce no
					// files.
					if (effPack.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getEffectiveConcept().isEmpty() == false) {
						validEffPacks.add(effPack);
					}
				}

				// We take only created packages from effective meta models
				for (GJaxbEffectivePackage validEffPack : validEffPacks) {
					GJaxbPackage _package = EffectiveMetaModelPluginManager.getInstance().createPackageFromEffectivePackage(targetNameSpace, validEffPack);
					// Add the extended packages
					JSONObject fileEffPackage = new JSONObject();
					fileEffPackage.put("fileName", "metamodel/Extended_" + _package.getName() + "_Package.xml");
					fileEffPackage.put("fileContent", XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(_package)).getBytes());
					array.put(fileEffPackage);
				}

				GJaxbMetaModel extendedMetaModel = EffectiveMetaModelPluginManager.getInstance().createMetaModelFromEffectivePackages(targetNameSpace, validEffPacks);
				// Adding metamodel
				JSONObject fileEffPackage = new JSONObject();
				fileEffPackage.put("fileName", "metamodel/Extended_Collaborative_MetaModel.xml");
				fileEffPackage.put("fileContent", XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(extendedMetaModel)).getBytes());
				array.put(fileEffPackage);

				// Create a new domain which references new packages and metamodel
				cloned_domain.setName("Collaborative");
				// The exported domain is renamed Collaborative and stripped of its packages and
				// its global meta-model before it is written as metamodel/domain.xml.
				cloned_domain.setGlobalEffectiveMetaModel(null);
				cloned_domain.getEffectivePackage().clear();
				// Adding domain
				JSONObject fileEffDomain = new JSONObject();
				fileEffDomain.put("fileName", "metamodel/domain.xml");
				fileEffDomain.put("fileContent", XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(cloned_domain)).getBytes());
				array.put(fileEffDomain);
			}
			// Extract Active Resources
			Map<String, Document> otherModelDocuments = new HashMap<>();

			// otherModelDocuments is keyed by category: active models use the package name and
			// freeze models use freezed_ plus the name. Groups split off by
			// extractSpecificExportDocuments go into the same map, so a later put with the same
			// key replaces the earlier document.
			for (GJaxbEffectivePackage mcv : EffectiveMetaModelPluginManager.getInstance()
					.getCacheEffectiveDomainByCollaborationAndKnowledge(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName()).getEffectivePackage()) {
				String category = mcv.getName();
				// extract models

				GJaxbSynchronizeResponse extractResourcesResp = models.extraction(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(),
						new QName(mcv.getTargetNamespace(), mcv.getName()), null, Arrays.asList(GJaxbStatusType.ACTIVE),
						Arrays.asList(GJaxbStatusType.SHARE), null, null);

				// Nodes and edges that have a specific export package are moved into their own
				// documents first, so the category document keeps only the rest.
				GJaxbGenericModel model = extractResourcesResp.getSyncResponse().getExtractSyncModelResponse().getGenericModel();
				if (extractResourcesResp.getSyncResponse().getExtractSyncModelResponse().getGenericModel() != null) {
					// Save in the right package and remove others
					extractSpecificExportDocuments(model, otherModelDocuments, user.getCurrentCollaborationName());
					Document docResources = XMLJAXBContext.getInstance().marshallAnyElement(model);
					otherModelDocuments.put(category, docResources);
				}
			}
			// Extract Freeze Resources
			for (GJaxbEffectivePackage mcv : EffectiveMetaModelPluginManager.getInstance()
					.getCacheEffectiveDomainByCollaborationAndKnowledge(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName()).getEffectivePackage()) {
				String category = mcv.getName();
				// extract models

				GJaxbSynchronizeResponse extractResourcesResp = models.extraction(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(),
						new QName(mcv.getTargetNamespace(), mcv.getName()), null, Arrays.asList(GJaxbStatusType.FREEZE),
						Arrays.asList(GJaxbStatusType.SHARE), null, null);

				GJaxbGenericModel model = extractResourcesResp.getSyncResponse().getExtractSyncModelResponse().getGenericModel();
				if (extractResourcesResp.getSyncResponse().getExtractSyncModelResponse().getGenericModel() != null) {
					// Save in the right package and remove others
					extractSpecificExportDocuments(model, otherModelDocuments, user.getCurrentCollaborationName());
					Document docResources = XMLJAXBContext.getInstance().marshallAnyElement(model);
					otherModelDocuments.put("freezed_" + category, docResources);
				}
			}

			// The project node becomes models/project.xml, and each collected model document
			// becomes models/<lower-cased key>.xml.
			JSONObject fileProject = new JSONObject();
			fileProject.put("fileName", "models/project.xml");
			fileProject.put("fileContent", XMLPrettyPrinter.print(docProject).getBytes());
			array.put(fileProject);

			// Add others collaborative packages within the project
			for (Entry<String, Document> entry : otherModelDocuments.entrySet()) {
				JSONObject fileResources = new JSONObject();
				fileResources.put("fileName", "models/" + entry.getKey().toLowerCase() + ".xml");
				fileResources.put("fileContent", XMLPrettyPrinter.print(entry.getValue()).getBytes());
				array.put(fileResources);
			}

			// add users with images
			GJaxbGenericModel users = models.query(user, "match (personOrCommunity:ACTIVE)-[:`" + GenericModelHelper.collab("Assigned_To") + "`]->(u:`"
					+ GenericModelHelper.system("User") + "`) return distinct u", null);
			// Users reached through Assigned_To from ACTIVE nodes are written to
			// users/<id>/<id>.xml, the layout copyResourcesInRioResourcesFolder reads back for
			// user_node_ files. A picture outside /share/assets is added from RESOURCES_FOLDER,
			// using the part of its value after WEBJARS_RESOURCES_FOLDER as both path and entry
			// name.
			for (GJaxbNode userN : users.getNode()) {
				System.out.println("user name: " + GenericModelHelper.getName(userN));
				Document docUser = XMLJAXBContext.getInstance().marshallAnyElement(userN);
				JSONObject userResources = new JSONObject();
				userResources.put("fileName", "users/" + userN.getId() + "/" + userN.getId() + ".xml");
				userResources.put("fileContent", XMLPrettyPrinter.print(docUser).getBytes());
				array.put(userResources);
				GJaxbProperty pictureProp = GenericModelHelper.findProperty("picture", userN.getProperty());
				if (pictureProp != null && pictureProp.getValue() != null && pictureProp.getValue().contains("/share/assets") == false) {
					String pictureFile = pictureProp.getValue().substring(pictureProp.getValue().indexOf(RIOConstant.WEBJARS_RESOURCES_FOLDER) + RIOConstant.WEBJARS_RESOURCES_FOLDER
							.length(), pictureProp.getValue().length());
					String fileName = pictureFile.replace("\\", "/");
					String path = RIOConstant.RESOURCES_FOLDER + "/" + pictureFile;
					JSONObject fileResources = new JSONObject();
					fileResources.put("fileName", fileName);
					fileResources.put("fileContent", FileUtils.readFileToByteArray(new File(path)));
					array.put(fileResources);
				}
			}

			// add rules
			List<GJaxbInterpretationConfig> interpretaionConfigs = interpretationRules.getRules(user);
			for (GJaxbInterpretationConfig rule : interpretaionConfigs) {
				LOG.debug("exporting rule " + rule.getName());
				// Export rules with modified event destinations
				List<GJaxbEventAction> eventActionsCloned = new ArrayList<>();
				// Each rule's event actions are cloned, and destinations containing
				// HighLevelInterpretationNotifier are stripped for the export. The clones are put
				// back afterwards, so the live rule keeps all of its destinations.
				for (GJaxbEventAction ea : rule.getEventAction()) {
					GJaxbEventAction eaCloned = (GJaxbEventAction) GenericModelHelper.clone(ea, GJaxbEventAction.class);
					eventActionsCloned.add(eaCloned);
				}

				rule.getEventAction().forEach(ea -> ea.getPublishDestination().removeIf(dest -> dest.contains("HighLevelInterpretationNotifier")));
				String pathOfRules = INTERPRETATION_RULES_FOLDER + "/";
				// A rule with an ML config is written as mlConfig.xml in its own folder, and any
				// other rule as <friendly id>.xml under cep_rules.
				if (rule.getMlConfig() != null) {
					pathOfRules += "ml_rules" + "/" + RegExpHelper.toRegexFriendlyName(rule.getName()) + "/resources/";
					JSONObject fileResources = new JSONObject();
					fileResources.put("fileName", pathOfRules + "mlConfig.xml");
					fileResources.put("fileContent", XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(rule)).getBytes());
					array.put(fileResources);
				} else {
					pathOfRules += "cep_rules" + "/";
					JSONObject fileResources = new JSONObject();
					fileResources.put("fileName", pathOfRules + RegExpHelper.toRegexFriendlyName(rule.getId()) + ".xml");
					fileResources.put("fileContent", XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(rule)).getBytes());
					array.put(fileResources);
				}

				// Reimport cloned event actions
				rule.getEventAction().clear();
				rule.getEventAction().addAll(eventActionsCloned);
			}

			// Add mmatrix
			DistanceTimeMatrixManager matrixCache = GlobalDistanceTimeMatrices.get(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName());
			// The matrix entry is added only when a matrix manager exists for the current scope.
			if (matrixCache != null) {
				GJaxbDistanceTimeMatrix matrixCacheModel = matrixCache.getCachedMatrix();
				JSONObject fileResources = new JSONObject();
				fileResources.put("fileName", CACHE_MATRIX_PATH);
				fileResources.put("fileContent", XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(matrixCacheModel)).getBytes());
				array.put(fileResources);
			}
			// Add game scenarios
			String pathOfGameScenarios = "game_scenarios/";
			String pathOfMainData = pathOfGameScenarios + "datasets/";
			GJaxbExportGameScenarios exportReq = new GJaxbExportGameScenarios();
			exportReq.setCollaborationName(user.getCurrentCollaborationName());
			exportReq.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			GJaxbExportGameScenariosResponse exportResp = gmClient.exportGameScenarios(exportReq);
			// Each scenario's gzipped dataset is unpacked to XML, written once to
			// game_scenarios/datasets/<scenarioId>/<name>.xml, and referenced by the relative URL
			// ./datasets/<scenarioId>/<name>.xml. The scenario itself goes to
			// game_scenarios/<name>.xml unless that name is already taken. This reverses
			// loadProject's inline-gzip step.
			for (GJaxbGameScenario gs : exportResp.getGameScenario()) {
				gs.setMongoDBId(null);
				for (GJaxbSensorControlerBackup rds : gs.getSensorControlerBackup()) {
					if (rds.getDatasetInfo() != null) {
						DataHandler dh = rds.getDatasetInfo().getZip();
						String buffer = GZipUtil.unzip(dh.getDataSource().getInputStream().readAllBytes());
						String datasetName = rds.getDatasetInfo().getName();
						rds.getDatasetInfo().setZip(null);
						// To avoid zipping a zipped file
						rds.getDatasetInfo().setUrl("./datasets/" + gs.getScenarioId() + "/" + datasetName + ".xml");
						JSONObject fileResources = new JSONObject();
						String datasetFileName = pathOfMainData + gs.getScenarioId() + "/" + datasetName + ".xml";
						// Avoid saving dataset twice
						if (containsFile(array, datasetFileName) == false) {

							fileResources.put("fileName", datasetFileName);
							fileResources.put("fileContent", buffer.getBytes());
							array.put(fileResources);
						}
					}
				}
				String gsFileName = pathOfGameScenarios + gs.getName() + ".xml";
				// Avoid saving twice
				if (containsFile(array, gsFileName) == false) {
					JSONObject fileResources = new JSONObject();
					fileResources.put("fileName", gsFileName);
					fileResources.put("fileContent", XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(gs)).getBytes());
					array.put(fileResources);
				}
			}

			// Add timeseriesDB
			if (user.isAdmin() && request.getOptions().getSaveTimeSeriesDb()) {
				// Time-series backups are included only for admin users whose request options ask
				// for them. Each returned file keeps its simple name under
				// database/backup/timeseries/, a name that contains timeseries as loadProject's
				// restore filter requires.
				GJaxbBackupTimeSeriesDB backupReq = new GJaxbBackupTimeSeriesDB();
				backupReq.setCollaborationName(user.getCurrentCollaborationName());
				backupReq.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
				GJaxbBackupTimeSeriesDBResponse backupResp = sensorManagerClient.backupTimeSeriesDB(backupReq);
				for (DataHandler dh : backupResp.getZip()) {
					String pathOfDatabase = "database/";
					JSONObject fileResources = new JSONObject();
					String tsSimpleName = dh.getName().substring(dh.getName().lastIndexOf("/") + "/".length(), dh.getName().length());
					String tsDbFileName = pathOfDatabase + "backup/timeseries" + "/" + tsSimpleName;
					fileResources.put("fileName", tsDbFileName);
					fileResources.put("fileContent", IOUtils.toByteArray(dh.getInputStream()));
					array.put(fileResources);
				}
			}

			// Add resources
			File rootDirectory = new File(RIOConstant.RESOURCES_FOLDER);
			// Files in the project's folder RESOURCES_FOLDER/<friendly lower collab>/<friendly
			// lower project name> are added with paths relative to that folder. Names starting
			// with a dot are rejected for both files and directories, so hidden folders are not
			// descended into.
			rootDirectory = new File(rootDirectory, RegExpHelper.toRegexFriendlyName(user.getCurrentCollaborationName()).toLowerCase());
			rootDirectory = new File(rootDirectory, RegExpHelper.toRegexFriendlyName(request.getProjectName()).toLowerCase());
			IOFileFilter filter = new IOFileFilter() {

				@Override
				public boolean accept(File dir, String name) {
					if (name.startsWith(".")) {
						return false;
					}
					return true;
				}

				@Override
				public boolean accept(File file) {
					if (file.getName().startsWith(".")) {
						return false;
					}
					return true;
				}

			};
			if (rootDirectory.exists() && rootDirectory.isDirectory()) {
				Collection<File> files = FileUtils.listFilesAndDirs(rootDirectory, filter, filter);
				if (files != null && files.size() > 0) {
					for (File file : files) {
						JSONObject fileResources = new JSONObject();
						if (file.isFile()) {
							// The path between the project folder name and the file name becomes
							// the entry folder. For example, .../team/demo/resources/img/a.png
							// with project demo gives the entry /resources/img/a.png.
							String path = file.getPath().substring(
									file.getPath().indexOf(toRegexFriendlyName(request.getProjectName()).toLowerCase()) + toRegexFriendlyName(request.getProjectName()).toLowerCase().length(),
									file.getPath().indexOf(file.getName()));
							path = path.replace("\\", "/");
							fileResources.put("fileName", path + file.getName());
							fileResources.put("fileContent", FileUtils.readFileToByteArray(file));
							array.put(fileResources);
						}
					}
				}
			}

			// Zip all
			StreamingOutput stream = new StreamingOutput() {
				@Override
				public void write(OutputStream output) throws IOException, WebApplicationException {
					// The ZipOutputStream wraps the response stream and writes entries in array
					// order; closing it also closes the output. ZipOutputStream throws
					// ZipException on a duplicate entry name, which is why game scenarios and
					// datasets are checked with containsFile.
					ZipOutputStream zos = new ZipOutputStream(output);
					for (int i = 0; i < array.length(); i++) {
						ZipEntry ze = new ZipEntry(array.getJSONObject(i).getString("fileName"));
						zos.putNextEntry(ze);
						zos.write((byte[]) array.getJSONObject(i).get("fileContent"));
						zos.closeEntry();
					}
					zos.flush();
					zos.close();
				}
			};

			// The download file name is the lower-cased friendly project name with .zip added.
			response = Response.ok(stream).header("Content-Disposition", "attachment; filename=" + RegExpHelper.toRegexFriendlyName(request.getProjectName()).toLowerCase() + ".zip")
					.header("Content-Transfer-Encoding", "binary").build();
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	/**********************************************
	 * 
	 * @param effP
	 * @param collaborationName
	 * @return
	 */
	private GJaxbEffectivePackage keepOnlyAddedClassInPackage(GJaxbEffectivePackage effP, String collaborationName) throws Exception {
		// Builds a new package with empty rules that holds only the concepts whose namespace
		// contains the friendly collaboration name, the connection rules touching them, and a
		// containment rule for each non-abstract one. It then turns the collaboration name back
		// into ${collab} in their namespaces, the reverse of mergeExtendedEffectiveDomain.
		GJaxbEffectivePackage neffP = new GJaxbEffectivePackage();
		neffP.setName(effP.getName());
		neffP.setEffectiveMetaModelOfPackage(new GJaxbEffectivePackage.EffectiveMetaModelOfPackage());
		neffP.getEffectiveMetaModelOfPackage().setEffectiveMetaModel(new GJaxbEffectiveMetaModel());
		neffP.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().setName(effP.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getName());
		neffP.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().setRules(new GJaxbRules());
		neffP.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getRules().setConnectionRules(new GJaxbConnectionRules());
		neffP.setRules(new GJaxbEffectivePackage.Rules());
		neffP.getRules().setContainmentRule(new GJaxbContainmentRule());

		// Keep only concepts whose namespace contains the collaboration name
		for (GJaxbEffectiveConceptType concept : effP.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getEffectiveConcept()) {
			if (concept.getType().getNamespaceURI().contains(toRegexFriendlyName(collaborationName))) {
				neffP.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getEffectiveConcept().add(concept);
			}
		}

		// Remove all connect rules which are not accessible
		for (GJaxbConnectionRule rule : effP.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getRules().getConnectionRules().getConnectionRule()) {
			// Rules whose from and to types are both unknown to the plugin manager are skipped.
			// Any other rule is added for each kept concept that is its from or to type.
			GJaxbEffectiveConceptType from = EffectiveMetaModelPluginManager.getInstance().getConceptByType(rule.getFrom());
			GJaxbEffectiveConceptType to = EffectiveMetaModelPluginManager.getInstance().getConceptByType(rule.getTo());
			if (from == null && to == null) {
				continue;
			}
			for (GJaxbEffectiveConceptType concept : neffP.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getEffectiveConcept()) {
				if (concept.getType().equals(rule.getFrom()) || concept.getType().equals(rule.getTo())) {
					neffP.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getRules().getConnectionRules().getConnectionRule().add(rule);
				}
			}
		}

		// Set effective classes namespace to ${collab}/knowledgeSpace

		for (GJaxbEffectiveConceptType concept : neffP.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getEffectiveConcept()) {
			// The kept concepts and rules are the same objects as in the source package, so
			// replacing their types also changes that source. exportProject passes a cloned domain
			// for this reason.
			if (concept.getType().getNamespaceURI().contains(toRegexFriendlyName(collaborationName))) {
				// Set namespace ${collab}/knowledgeSpace
				QName newType = new QName(concept.getType().getNamespaceURI().replace(toRegexFriendlyName(collaborationName), "${" + "collab" + "}"),
						concept.getType().getLocalPart());
				concept.setType(newType);
			}
		}

		for (GJaxbConnectionRule rule : neffP.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getRules().getConnectionRules().getConnectionRule()) {
			if (rule.getRelationType().getNamespaceURI().contains(toRegexFriendlyName(collaborationName))) {
				// Set namespace ${collab}/knowledgeSpace
				QName newType = new QName(rule.getRelationType().getNamespaceURI().replace(toRegexFriendlyName(collaborationName), "${collab}"), rule.getRelationType()
						.getLocalPart());
				rule.setRelationType(newType);
			}
			if (rule.getFrom().getNamespaceURI().contains(toRegexFriendlyName(collaborationName))) {
				// Set namespace ${collab}/knowledgeSpace
				QName newType = new QName(rule.getFrom().getNamespaceURI().replace(toRegexFriendlyName(collaborationName), "${collab}"), rule.getFrom().getLocalPart());
				rule.setFrom(newType);
			}
			if (rule.getTo().getNamespaceURI().contains(toRegexFriendlyName(collaborationName))) {
				// Set namespace ${collab}/knowledgeSpace
				QName newType = new QName(rule.getTo().getNamespaceURI().replace(toRegexFriendlyName(collaborationName), "${collab}"), rule.getTo().getLocalPart());
				rule.setTo(newType);
			}
		}

		// Every non-abstract kept concept gets a containment entry for its new ${collab} type.
		for (GJaxbEffectiveConceptType concept : neffP.getEffectiveMetaModelOfPackage().getEffectiveMetaModel().getEffectiveConcept()) {
			if (concept.isAbstract() == false) {
				GJaxbContainmentRule.Contain _contain = new GJaxbContainmentRule.Contain();
				_contain.setType(concept.getType());
				neffP.getRules().getContainmentRule().getContain().add(_contain);
			}
		}
		return neffP;

	}

	/**********************************************
	 * 
	 * @param model
	 * @param otherDocuments
	 * @param collaborationName
	 * @throws Exception
	 */
	private void extractSpecificExportDocuments(GJaxbGenericModel model, Map<String, Document> otherDocuments, String collaborationName) throws Exception {
		// Sort concept by specificExportPackage
		Map<String, GJaxbGenericModel> newExportedModels = new HashMap<>();
		// In each node's type namespace, the collaboration name becomes ${collab}. Nodes and edges
		// with a non-blank specific export package are grouped into one model per package name,
		// removed from the input model, and marshalled into otherDocuments under that name. For
		// example, a node with package geo ends up only in the geo document.
		for (GJaxbNode n : model.getNode()) {
			// Replace namespace by ${collab}/knowledgespace
			if (n.getType().getNamespaceURI().contains(toRegexFriendlyName(collaborationName))) {
				// Set namespace ${collab}/knowledgeSpace
				QName newType = new QName(n.getType().getNamespaceURI().replace(toRegexFriendlyName(collaborationName), "${collab}"), n.getType().getLocalPart());
				n.setType(newType);
			}
			if (n.isSetSpecificExportPackage() == true && n.getSpecificExportPackage().isBlank() == false) {
				GJaxbGenericModel newModel = newExportedModels.get(n.getSpecificExportPackage());
				if (newModel == null) {
					newModel = new GJaxbGenericModel();
					newExportedModels.put(n.getSpecificExportPackage(), newModel);
				}
				newModel.getNode().add(n);
			}
		}

		for (GJaxbEdge e : model.getEdge()) {
			if (e.isSetSpecificExportPackage() == true && e.getSpecificExportPackage().isBlank() == false) {
				GJaxbGenericModel newModel = newExportedModels.get(e.getSpecificExportPackage());
				if (newModel == null) {
					newModel = new GJaxbGenericModel();
					newExportedModels.put(e.getSpecificExportPackage(), newModel);
				}
				newModel.getEdge().add(e);
			}
		}
		// Remove from the main model the nodes and edges moved into a specific model
		for (GJaxbGenericModel newModel : newExportedModels.values()) {
			// Removal is done after grouping, using GenericModelHelper.contains against each new
			// model's lists.
			model.getNode().removeIf(n -> GenericModelHelper.contains(n, newModel.getNode()));
			model.getEdge().removeIf(e -> GenericModelHelper.contains(e, newModel.getEdge()));
		}

		for (Entry<String, GJaxbGenericModel> entry : newExportedModels.entrySet()) {
			otherDocuments.put(entry.getKey(), XMLJAXBContext.getInstance().marshallAnyElement(entry.getValue()));
		}
	}

	/**********************************************
	 * 
	 * @param array
	 * @param fileName
	 * @return
	 */
	private boolean containsFile(JSONArray array, String fileName) {
		// A linear scan for an exact fileName, used to avoid writing the same archive entry twice.
		for (int i = 0; i < array.length(); i++) {
			JSONObject rsc = array.getJSONObject(i);
			if (rsc.getString("fileName").equals(fileName)) {
				return true;
			}
		}
		return false;
	}

	/**********************************************
	 * 
	 * @param is
	 * @param fileDetail
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@POST
	@Path("/importProject")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	public String importProject(@Auth DWUser user, @FormDataParam("file") InputStream is, @FormDataParam("file") FormDataContentDisposition fileDetail,
			@QueryParam("data") String data) throws Exception {
		JSONObject response = new JSONObject();
		// The project name is the upload's file name without its last extension, with copy
		// suffixes removed. For example, demo (1) (2).zip gives demo. The pattern matches a single
		// digit only, so demo (12) keeps its suffix.
		String projectName = fileDetail.getFileName().substring(0, fileDetail.getFileName().lastIndexOf("."));
		// Remove copy suffixes like " (1)" from the file name
		projectName = projectName.replaceAll("(\\s\\(\\d\\))+", "");
		String newKnowledgeSpaceName = toRegexFriendlyName(projectName);
		// The archive is read into memory, checked, and then unpacked under
		// RESOURCES_FOLDER/users/<userId>/<friendly name>. checkZipEntries runs first, so nothing
		// is written if any entry would resolve outside that folder.
		File userProjectDir = new File(RIOConstant.RESOURCES_FOLDER + "/users/" + user.getUserId() + "/" + newKnowledgeSpaceName);
		byte[] zipContent = IOUtils.toByteArray(is);
		checkZipEntries(zipContent, userProjectDir);
		ZipUtil.unZip(new ByteArrayInputStream(zipContent), userProjectDir);
		// An anonymous RIOAbstractProject with empty init hooks reads the unpacked folder.
		RIOAbstractProject internalProject = new RIOAbstractProject(userProjectDir.toString()) {

			@Override
			public void beforeInit() throws Exception {
				// Nothing
			}

			@Override
			public void afterInit() throws Exception {
				// Nothing
			}
		};
		// Marked DOWNLOADED so that copyResourcesInRioResourcesFolder treats the root as a file
		// path rather than a class-path resource. Every resource is then selected, because an
		// imported archive has no browser selection.
		internalProject.getUsecaseDef().setLocation(GJaxbLocationType.DOWNLOADED);
		// Select all resources
		internalProject.getMap().forEach((k, v) -> v.forEach(r -> r.setSelected(true)));
		// The knowledge space is named after the definition read from the archive, not after the
		// uploaded file name.
		GJaxbNode projectNode = loadProject(internalProject, user.getCurrentCollaborationName(), internalProject.getUsecaseDef().getName(), user, false, false,
				new ArrayList<String>(), false);
		response.put("projectId", projectNode.getId());
		response.put("projectName", GenericModelHelper.getName(projectNode));
		// The unpacked folder is deleted only after a successful load, because loadProject
		// rethrows on failure.
		FileUtils.deleteQuietly(userProjectDir);
		return response.toString();
	}

	/**********************************************
	 * Verifies that every entry of the archive stays inside the target directory.
	 * 
	 * @param zip
	 * @param targetDir
	 * @throws IOException
	 */
	private static void checkZipEntries(byte[] zip, File targetDir) throws IOException {
		// Each entry name is resolved against the absolute, normalised target and normalised
		// again. For example, with base /r/u/p, ../x resolves to /r/u/x and is rejected, while
		// models/a.xml gives /r/u/p/models/a.xml and passes.
		java.nio.file.Path base = targetDir.toPath().toAbsolutePath().normalize();
		try (ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(zip))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// Path.startsWith compares whole name elements, so /r/u/p2 does not count as
				// inside /r/u/p.
				if (!base.resolve(entry.getName()).normalize().startsWith(base)) {
					throw new IOException("Zip entry outside of target directory: " + entry.getName());
				}
			}
		}
	}

	/**********************************************
	 * 
	 * @param user
	 * @param projectId
	 * @return
	 * @throws Exception
	 */
	@GET
	@Path("/exportExcelData/{projectId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response exportExcelData(@Auth DWUser user, @PathParam("projectId") String projectId, @QueryParam("projectName") String projectName) throws Exception {

		// The project node is found by a Project-typed query in the current scope whose
		// modelNodeId matches the escaped id as a regular-expression fragment. The first match
		// supplies the workbook model's name.
		GJaxbGenericModel projectModel = models.query(user, "Match (n:`" + toRegexFriendlyName(user.getCurrentCollaborationName()) + "`:`" + toRegexFriendlyName(user.getCurrentKnowledgeSpaceName())
				+ "` { type : '{" + projectEffectiveModeler.getTargetNamespace() + "}Project'}) where n.modelNodeId =~ '.*" + escapeQueryValue(projectId)
				+ ".*' return n;", null);
		projectModel.setName(GenericModelHelper.getName(projectModel.getNode().get(0)));

		projectId = RegExpHelper.toRegexFriendlyName(projectId);

		Map<String, GJaxbGenericModel> otherDocuments = new HashMap<>();
		// Active models of every cached package are collected by category, and every package
		// except the process package supplies a meta-model for the writer. The workbook bytes are
		// returned whole, not streamed.
		for (GJaxbEffectivePackage mcv : EffectiveMetaModelPluginManager.getInstance()
				.getCacheEffectiveDomainByCollaborationAndKnowledge(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName()).getEffectivePackage()) {
			String category = mcv.getName();
			GJaxbSynchronizeResponse extractResourcesResp = models.extraction(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(),
					new QName(mcv.getTargetNamespace(), mcv.getName()), null, Arrays.asList(GJaxbStatusType.ACTIVE),
					Arrays.asList(GJaxbStatusType.SHARE), null, null);

			otherDocuments.put(category, extractResourcesResp.getSyncResponse().getExtractSyncModelResponse().getGenericModel());
		}

		// Extract nodes
		List<GJaxbEffectiveMetaModel> effmodels = new ArrayList<>();
		for (GJaxbEffectivePackage mcv : EffectiveMetaModelPluginManager.getInstance()
				.getCacheEffectiveDomainByCollaborationAndKnowledge(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName()).getEffectivePackage()) {
			if (mcv.getName().toLowerCase().equals(PluginCollaborativeModel.PROCESS_PACKAGE_NAME.toLowerCase()) == false) {
				effmodels.add(mcv.getEffectiveMetaModelOfPackage().getEffectiveMetaModel());
			}
		}
		ExcelModelWriter writer = new ExcelModelWriter(effmodels.toArray(new GJaxbEffectiveMetaModel[effmodels.size()]));
		ByteArrayOutputStream os = writer.writeInByteArray(otherDocuments.values().toArray(new GJaxbGenericModel[otherDocuments.values().size()]));
		return Response.ok(os.toByteArray(), MediaType.APPLICATION_OCTET_STREAM).build();
	}

	/**********************************************
	 * 
	 * @param is
	 * @param fileDetail
	 * @param data
	 * @return
	 * @throws Exception
	 */
	@POST
	@Path("/importExcelData")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	public String importExcelData(@Auth DWUser user, @FormDataParam("file") InputStream is, @FormDataParam("file") FormDataContentDisposition fileDetail,
			@QueryParam("data") String data) throws Exception {
		JSONObject response = new JSONObject();
		// data must be a JSON object containing projectId. org.json's get throws when the key is
		// missing.
		JSONObject dataJson = new JSONObject(data);
		String projectId = dataJson.get("projectId").toString();
		String shortProjectId = projectId;
		if (projectId.indexOf("_c__") > 0) {
			shortProjectId = shortProjectId.substring(0, projectId.indexOf("_c__"));
		}

		// get all up-to-date effective classes
		List<GJaxbEffectiveMetaModel> effmodels = new ArrayList<>();
		// The process package is left out, matching exportExcelData. Every model the reader
		// returns is published to the user's current scope, and the response is an empty JSON
		// object.
		for (GJaxbEffectivePackage mcv : EffectiveMetaModelPluginManager.getInstance()
				.getCacheEffectiveDomainByCollaborationAndKnowledge(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName()).getEffectivePackage()) {
			if (mcv.getName().toLowerCase().equals(PluginCollaborativeModel.PROCESS_PACKAGE_NAME.toLowerCase()) == false) {
				effmodels.add(mcv.getEffectiveMetaModelOfPackage().getEffectiveMetaModel());
			}
		}

		// Extract all data from excel file
		ExcelModelReader excelReader = new ExcelModelReader(effmodels.toArray(new GJaxbEffectiveMetaModel[effmodels.size()]));
		Map<String, GJaxbGenericModel> dataModels = excelReader.read(is);
		for (Entry<String, GJaxbGenericModel> dataModel : dataModels.entrySet()) {
			this.models.publish(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), dataModel.getValue(), null, null);
		}
		return response.toString();
	}

	/**********************************************
	 * 
	 * @param user
	 * @param id
	 * @param qid
	 * @return
	 */
	@GET
	@Path("/containsRangeOnMetricsOrIndicators/{id}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String containsRangeOnMetricsOrIndicators(@Auth DWUser user, @PathParam("id") String id, @QueryParam("qid") String qid) throws Exception {
		JSONObject res = new JSONObject();
		String collaborationName = user.getCurrentCollaborationName();
		String knowledgeSpaceName = user.getCurrentKnowledgeSpaceName();

		GJaxbNode project = null;
		try {
			project = system.getKnowledgeSpace(user, id, qid);
			IndicatorManager indManager = new IndicatorManager(project);
			// The candidate names are every METRIC meta-property in the global effective
			// meta-model plus the project's indicator names. Indicator names are added without a
			// duplicate check.
			List<String> metricsOrIndicatorsProperties = new ArrayList<>();
			GJaxbEffectiveDomain effDomain = EffectiveMetaModelPluginManager.getInstance().getCacheEffectiveDomainByCollaborationAndKnowledge(
					user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName());
			GJaxbEffectiveMetaModel effMeta = effDomain.getGlobalEffectiveMetaModel().getEffectiveMetaModel();
			effMeta.getEffectiveConcept().forEach(n -> n.getMetaProperty().forEach(p -> {
				if (p.getType() == GJaxbFormtypeType.METRIC && metricsOrIndicatorsProperties.contains(p.getName()) == false) {
					metricsOrIndicatorsProperties.add(p.getName());
				}
			}));
			indManager.getIndicators().keySet().forEach(indicatorName -> metricsOrIndicatorsProperties.add(indicatorName));
			if (metricsOrIndicatorsProperties.isEmpty()) {
				// No metric nor indicator, so no range
				res.put("hasRanges", false);
			} else {
				StringBuffer condition = new StringBuffer();
				// Each name p adds a clause testing that property_p is set and contains ranges,
				// with backticks doubled for quoting. The trailing " or " of 4 characters is then
				// cut off. For example, names speed and cost give (c.`property_speed` IS NOT NULL
				// and c.`property_speed` contains 'ranges') or the same clause for cost.
				metricsOrIndicatorsProperties.forEach(p -> condition.append("(c.`property_" + p.replace("`", "``") + "` IS NOT NULL and c.`property_" + p.replace("`", "``") + "` contains 'ranges') or "));
				GJaxbGenericModel rangesModel = models.query(user, "match (c:ACTIVE:`" + toRegexFriendlyName(collaborationName) + "`:`"
						+ toRegexFriendlyName(knowledgeSpaceName) + "` ) where "
						+ condition.toString().substring(0, condition.toString().length() - " or ".length()) + " return c;", null);
				// hasRanges is true as soon as one ACTIVE node in the current scope matches any
				// clause.
				if (rangesModel.getNode().isEmpty() == false) {
					res.put("hasRanges", true);
				} else {
					res.put("hasRanges", false);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return res.toString();
	}

}
