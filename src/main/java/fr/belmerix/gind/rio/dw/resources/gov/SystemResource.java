/*
 * Exposes JSON REST endpoints under /{app}/generic-application/system for users, collaborations
 * and knowledge spaces. Most endpoints forward to the system governance client. Login, logout and
 * registration also call the core, models and AI chatbot governance clients to keep a real-world
 * Person node in step with the user. The constructor derives the four client endpoints from the
 * "governance" property, resolves the system metamodel concepts, and fills the static
 * DEFAULT_ADMIN and CURRENT_USER nodes that every instance shares. Most endpoints pass any
 * exception to GindWebApplicationException.manageError and then return null or whatever partial
 * result they had built.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.commons.utils.RIOConstant;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.generic.application.utils.GindCrypto;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.generic.application.ApplicationContext;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.generic.application.utils.LoadedUsecase;
import fr.belmerix.gind.gov.ai.chatbot.client.AIChatbotClient;
import fr.belmerix.gind.gov.ai_chatbot.AiChatbot;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAiChatBotType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPersons;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPersonsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbPersonInput;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.SystemGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core.client.util.Neo4JReqConstant;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.FaultMessage;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.gov.models.client.ModelsGovClient;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.gov.system_gov.GJaxbAddCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbAddCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbAddUser;
import fr.belmerix.gind.gov.system_gov.GJaxbAttachKnowledgeSpaceToCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbConnectUserToCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbConnectUserToCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbExportCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbFindCollaborationsByName;
import fr.belmerix.gind.gov.system_gov.GJaxbFindCollaborationsByNameResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbFindCollaborationsOfUser;
import fr.belmerix.gind.gov.system_gov.GJaxbFindUserByEmail;
import fr.belmerix.gind.gov.system_gov.GJaxbFindUserByLoginAndPassword;
import fr.belmerix.gind.gov.system_gov.GJaxbGetAdministrators;
import fr.belmerix.gind.gov.system_gov.GJaxbGetAllCollaborations;
import fr.belmerix.gind.gov.system_gov.GJaxbGetAllUsers;
import fr.belmerix.gind.gov.system_gov.GJaxbGetCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpaceResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetKnowledgeSpacesInCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbGetUser;
import fr.belmerix.gind.gov.system_gov.GJaxbGetUserResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbGetUsersInCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbRemoveCollaboration;
import fr.belmerix.gind.gov.system_gov.GJaxbRemoveCollaborationResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbRemoveKnowledgeSpace;
import fr.belmerix.gind.gov.system_gov.GJaxbRemoveUser;
import fr.belmerix.gind.gov.system_gov.GJaxbRemoveUserResponse;
import fr.belmerix.gind.gov.system_gov.GJaxbUpdateUser;
import fr.belmerix.gind.gov.system_gov.GJaxbUpdateUserResponse;
import fr.belmerix.gind.gov.system_gov.SystemGov;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbRelationModeType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;
import fr.belmerix.gind.models.generic.modeler.effective_meta_model.EffectiveMetaModelManager;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.rio.PluginCollaborativeModel;
import fr.belmerix.gind.rio.dw.resources.UserResource;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import io.dropwizard.auth.Auth;
import io.dropwizard.auth.AuthenticationException;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Every route takes the {app} path segment first. JSON is the default for both request and
 * response unless a method overrides it, as login, exportUser and ping do.
 */
@Path("/{app}/generic-application/system")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SystemResource {
	private static Logger LOG = LoggerFactory.getLogger(SystemResource.class);
	/**
	 * Targets the system governance service. Nearly every endpoint goes through it to read or
	 * write user, collaboration and knowledge space nodes.
	 */
	private SystemGov systemClient = null;
	private ModelsGov modelsClient = null;
	/**
	 * Runs graph queries and node updates against a chosen collaboration and knowledge space. Here
	 * it is used to find and update the Person node assigned to a user.
	 */
	private CoreGov coreClient = null;
	/**
	 * Used only when a user has no Person in the real-world knowledge space yet, to generate one
	 * together with a phone and a watch.
	 */
	private AiChatbot aiChatBotClient = null;
	private Configuration conf = null;
	private ApplicationContext applicationContext = null;
	/**
	 * Resolved once in the constructor from the system metamodel. New collaboration nodes take
	 * their type from it, so it must be set before any registration runs.
	 */
	private GJaxbEffectiveConceptType collaborationMetaModel = null;
	private GJaxbEffectiveConceptType knowledgeSpaceMetaModel = null;
	private GJaxbRelation connectedToMetaModel = null;
	private EffectiveMetaModelManager manager = null;
	/**
	 * Static, so it is shared by all instances and readable through getDEFAULT_ADMIN. It holds the
	 * first administrator found or created when the constructor runs, and stays null if there is
	 * none and "defaultAdmin" is not "true".
	 */
	private static GJaxbNode DEFAULT_ADMIN = null;
	/**
	 * Static like DEFAULT_ADMIN. It is set to the user found by the fixed email string in the
	 * constructor, or to the node that createCurrentUser builds and registers.
	 */
	private static GJaxbNode CURRENT_USER = null;

	/**
	 * The order of steps matters. The clients and metamodel concepts must exist before
	 * createFirstAdmin and createCurrentUser run, because both call register, which uses
	 * systemClient and collaborationMetaModel through createUserWorkSpace. Any failure here
	 * propagates, and the resource is not built.
	 */
	public SystemResource(ApplicationContext applicationContext, Configuration conf) throws Exception {
		this.conf = conf;
		this.applicationContext = applicationContext;
		// String.replace swaps every "/gov" in the configured value, so a value ending in "/gov"
		// becomes one ending in "/GovSystem". The same pattern gives "/GovModels", "/GovCore" and
		// "/GovAIChatbot" on the next lines.
		systemClient = SystemGovClient.createClient(((String) conf.getProperties().get("governance")).replace("/gov", "/GovSystem"));
		modelsClient = ModelsGovClient.createClient(((String) conf.getProperties().get("governance")).replace("/gov", "/GovModels"));
		coreClient = CoreGovClient.createClient(((String) conf.getProperties().get("governance")).replace("/gov", "/GovCore"));
		aiChatBotClient = AIChatbotClient.createClient(((String) conf.getProperties().get("governance")).replace("/gov", "/GovAIChatbot"));
		// The manager wraps only the application's system metamodel, so lookups by QName in the
		// system namespace resolve against it alone.
		manager = new EffectiveMetaModelManager(new GJaxbEffectiveMetaModel[] { this.applicationContext.getSystem() });
		collaborationMetaModel = manager.getConceptByType(new QName("http://fr.belmerix.gind/system", "Collaboration"));
		knowledgeSpaceMetaModel = manager.getConceptByType(new QName("http://fr.belmerix.gind/system", "Knowledge_Space"));
		connectedToMetaModel = manager.getRelationByType(new QName("http://fr.belmerix.gind/system", "Connected_To"));
		List<GJaxbNode> administrators = systemClient.getAdministrators(new GJaxbGetAdministrators()).getNode();
		// If any administrator already exists, the first one in the returned list becomes
		// DEFAULT_ADMIN and no new admin is created.
		if (administrators != null && administrators.size() > 0) {
			LOG.debug("Default admin already exist !!!");
			DEFAULT_ADMIN = administrators.get(0);
		}
		// Boolean.valueOf gives false for null or any text other than "true" (case-insensitive),
		// so a missing "defaultAdmin" property never triggers creation.
		if (DEFAULT_ADMIN == null && Boolean.valueOf((String) conf.getProperties().get("defaultAdmin"))) {
			DEFAULT_ADMIN = createFirstAdmin(manager);
		}
		// Looks the current user up by a fixed email string. createCurrentUser registers a user
		// with the same email, so later constructions find that node instead of creating it again.
		GJaxbFindUserByEmail emailReq = new GJaxbFindUserByEmail();
		emailReq.setEmail("${current_user_email}");
		GJaxbNode currentUser = systemClient.findUserByEmail(emailReq).getNode();
		CURRENT_USER = currentUser;
		if (CURRENT_USER == null) {
			CURRENT_USER = createCurrentUser(manager);
		}
	}

	public SystemGov getSystemClient() {
		return systemClient;
	}

	public GJaxbEffectiveConceptType getCollaborationMetaModel() {
		return collaborationMetaModel;
	}

	public static GJaxbNode getDEFAULT_ADMIN() {
		return DEFAULT_ADMIN;
	}

	public static void setDEFAULT_ADMIN(GJaxbNode dEFAULT_ADMIN) {
		DEFAULT_ADMIN = dEFAULT_ADMIN;
	}

	public static GJaxbNode getCURRENT_USER() {
		return CURRENT_USER;
	}

	public static void setCURRENT_USER(GJaxbNode cURRENT_USER) {
		CURRENT_USER = cURRENT_USER;
	}

	/**
	 * The body is a Base64 text of "login:password". Because the split is on the first colon, a
	 * password may itself contain colons. For example "alice:a:b" gives login "alice" and password
	 * "a:b".
	 */
	@POST
	@Path("/user/login")
	@Consumes({ MediaType.TEXT_PLAIN })
	public GJaxbNode login(@Auth Optional<DWUser> userOpt, String token) throws Exception {
		LOG.debug("try to log with token");
		try {

			LOG.debug("token received");
			final String decoded;
			try {
				// Malformed Base64 makes the decoder throw IllegalArgumentException. The method
				// then returns null at once, without an AuthenticationException.
				decoded = new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException e) {
				LOG.warn("Error decoding credentials", e);
				return null;
			}
			// Split credentials to 'login:password'
			final int i = decoded.indexOf(':');
			// A result of -1 means there is no colon, and 0 means the login is empty. Both return
			// null without asking the service.
			if (i <= 0) {
				return null;
			}

			final String login = decoded.substring(0, i);
			final String password = decoded.substring(i + 1);
			GJaxbFindUserByLoginAndPassword req = new GJaxbFindUserByLoginAndPassword();
			req.setLogin(login);
			req.setPassword(password);
			GJaxbNode user = systemClient.findUserByLoginAndPassword(req).getNode();
			if (user == null) {
				// Thrown inside the outer try, so it reaches manageError like any other failure
				// and does not bubble to the caller directly.
				throw new AuthenticationException("Login and/or password are invalid !!!");
			}
			DWUser dwUser = new DWUser(user, systemClient);
			JSONObject jsonMsg = new JSONObject("{ \"user\" : " + dwUser.getName() + "}");
			LOG.debug(jsonMsg.toString());

			// Runs only when ProjectResource has loaded both the world collaboration and the
			// real-world knowledge space. The user is marked Available, and a user with no current
			// knowledge space is placed in that pair.
			if (ProjectResource.REALWORLD_UC_NODE != null && ProjectResource.WORLD_COLLABORATION_NODE != null) {
				GenericModelHelper.findProperty("Presence", dwUser.getUser().getProperty(), true).setValue("Available");
				if (dwUser.getCurrentKnowledgeSpaceName() == null) {
					dwUser.setCurrentCollaborationName(GenericModelHelper.getName(ProjectResource.WORLD_COLLABORATION_NODE));
					dwUser.setCurrentKnowledgeSpaceName(GenericModelHelper.getName(ProjectResource.REALWORLD_UC_NODE));
				}
				// A null caller skips the rights check in updateUser, so the login flow can save
				// the node without an authenticated principal.
				updateUser(null, dwUser.getUser());
				// If no Person is assigned to this user in the real-world space, a Person with
				// phone and watch is generated and published. The status update below then has a
				// node to mark Available.
				GJaxbNode associatedPerson = findAssociatedPerson(user.getId(), GenericModelHelper.getName(ProjectResource.WORLD_COLLABORATION_NODE), GenericModelHelper.getName(ProjectResource.REALWORLD_UC_NODE));
				if (associatedPerson == null) {
					publishPersonCellPhoneWatchToAssociateUserInRealWorld(dwUser.getUser(), coreClient, modelsClient, systemClient, aiChatBotClient);
				}
				setStatusOnRealWorldPerson(dwUser.getUser(), "Available");
			}

			// This applies when the real-world branch did not set a knowledge space. The first
			// entry of USECASES_ALREADY_LOADED, in the map's iteration order, supplies the
			// collaboration and knowledge space.
			if (dwUser.getCurrentKnowledgeSpaceName() == null || dwUser.getCurrentKnowledgeSpaceName().isBlank()) {
				if (!ProjectResource.USECASES_ALREADY_LOADED.isEmpty()) {
					LoadedUsecase uc = ProjectResource.USECASES_ALREADY_LOADED.values().iterator().next();
					GJaxbNode colladNode = uc.getCollaboration();
					GJaxbNode kownledgeNode = uc.getKnowledgeSpace();
					GenericModelHelper.findProperty("Presence", dwUser.getUser().getProperty(), true).setValue("Available");
					dwUser.setCurrentCollaborationName(GenericModelHelper.getName(colladNode));
					dwUser.setCurrentKnowledgeSpaceName(GenericModelHelper.getName(kownledgeNode));
					updateUser(null, dwUser.getUser());
					GJaxbConnectUserToCollaboration reqConnColl = new GJaxbConnectUserToCollaboration();
					reqConnColl.setCollaborationId(colladNode.getId());
					reqConnColl.setUserId(dwUser.getUserId());
					connectUserToCollaboration(dwUser, reqConnColl);
				}
			}
			// If still no collaboration is selected, the flow falls back to the "<name> WorkSpace"
			// collaboration, if one exists.
			if (dwUser.getCurrentCollaborationName() == null) {
				setDefaultUserWorkSpace(user, systemClient, collaborationMetaModel, connectedToMetaModel);
			}
			return user;
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
			return null;
		}
	}

	/**
	 * Builds a graph query for a Person node that carries both the collaboration and knowledge
	 * space names as labels and has an Assigned_To edge to the User whose modelNodeId equals
	 * userId. It returns the first node of the single result, or null when the result or its model
	 * is absent or empty.
	 */
	public GJaxbNode findAssociatedPerson(String userId, String collaboratinName, String knowledgeSpaceName) throws Exception {
		GJaxbNode ret = null;
		// Each label is wrapped in backticks, and the collaboration and knowledge space names
		// first go through toRegexFriendlyName. Any name change must therefore match how labels
		// were stored.
		String cQuery = "match (p:`" + RegExpHelper.toRegexFriendlyName(collaboratinName) + "`:`" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName) + "`:`" + GenericModelHelper.collab("Person").toString() + "`)" + "-[:`" + GenericModelHelper.collab("Assigned_To").toString() + "`]->" + "(u:`" + GenericModelHelper.system("User").toString() + "` { " + "modelNodeId : \"" + userId + "\"}) return p";
		GJaxbQuery q = new GJaxbQuery();
		q.setQuery(cQuery);
		q.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		q.getSelectedKnowledgeSpace().setCollaborationName(collaboratinName);
		q.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);

		GJaxbQueryResponse qResp = coreClient.query(q);
		if (qResp.getSingle() != null) {
			GJaxbGenericModel gmodel = qResp.getSingle().getGenericModel();
			if (gmodel != null && !gmodel.getNode().isEmpty()) {
				ret = gmodel.getNode().get(0);
			}
		}
		return ret;
	}

	/**
	 * Static, so callers holding their own clients can use it. It first connects the user to the
	 * world collaboration. It then queries the real-world space for a Person assigned to the user,
	 * and publishes a generated Person/phone/watch model only when none is found. Calling it twice
	 * therefore does not publish a second Person, provided the first publish has completed.
	 */
	public static void publishPersonCellPhoneWatchToAssociateUserInRealWorld(GJaxbNode user, CoreGov coreClient, ModelsGov modelsClient, SystemGov systemClient, AiChatbot chatBot) throws Exception {
		GJaxbConnectUserToCollaboration conReq = new GJaxbConnectUserToCollaboration();
		conReq.setUserId(user.getId());
		conReq.setCollaborationId(ProjectResource.WORLD_COLLABORATION_NODE.getId());
		systemClient.connectUserToCollaboration(conReq);
		GJaxbQuery query = new GJaxbQuery();
		query.setQuery("match (p:" + Neo4JReqConstant.collab("Person") + ")-[:" + Neo4JReqConstant.collab("Assigned_To") + "]->" + "(u:" + Neo4JReqConstant.system("User") + " { " + "modelNodeId : \"" + user.getId() + "\"}) return p");
		query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		query.getSelectedKnowledgeSpace().setCollaborationName(GenericModelHelper.getName(ProjectResource.WORLD_COLLABORATION_NODE));
		query.getSelectedKnowledgeSpace().setKnowledgeName(GenericModelHelper.getName(ProjectResource.REALWORLD_UC_NODE));
		GJaxbQueryResponse queryResp = coreClient.query(query);
		// Treats a missing single result, a missing model, or an empty node list the same way: no
		// Person is assigned yet.
		if (queryResp.getSingle() == null || queryResp.getSingle().getGenericModel() == null || queryResp.getSingle().getGenericModel().getNode().size() == 0) {
			GJaxbGenericModel worldPersonCellPhoneWatch = createPersonCellPhoneWatchFromUser(user, chatBot);
			GJaxbPublishSyncModel reqPub = new GJaxbPublishSyncModel();
			reqPub.setGenericModel(worldPersonCellPhoneWatch);
			reqPub.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			reqPub.getSelectedKnowledgeSpace().setCollaborationName(GenericModelHelper.getName(ProjectResource.WORLD_COLLABORATION_NODE));
			reqPub.getSelectedKnowledgeSpace().setKnowledgeName(GenericModelHelper.getName(ProjectResource.REALWORLD_UC_NODE));
			// The publish is synchronous and targets the world collaboration and real-world
			// knowledge space, the same pair the query above searched.
			modelsClient.publishSyncModel(reqPub);
		}
	}

	/**
	 * Asks the chatbot for one invented person in group "person_1" with a phone and a watch. The
	 * method expects the reply to hold at least one Person node. It overwrites that Person's
	 * properties with the user's values wherever the user has a property of the same name.
	 */
	private static GJaxbGenericModel createPersonCellPhoneWatchFromUser(GJaxbNode user, AiChatbot chatBot) throws Exception {
		GJaxbInventPersons inventPersons = new GJaxbInventPersons();
		inventPersons.setContext(new GJaxbContext());
		inventPersons.getContext().setSelectedAiChatBot(GJaxbAiChatBotType.CHAT_GPT);
		inventPersons.getContext().setChatGPTContext(new GJaxbContext.ChatGPTContext());
		GJaxbPersonInput pi = new GJaxbPersonInput();
		pi.setGroupId("person_1");
		pi.setNumber(1);
		pi.setAddPhone(true);
		pi.setAddWatch(true);
		inventPersons.getPersonInput().add(pi);
		GJaxbInventPersonsResponse inventPersonsResp = chatBot.inventPersons(inventPersons);
		GJaxbGenericModel model = inventPersonsResp.getGenericModel();
		// Only the first Person node is adapted. Any other nodes in the reply are kept and are
		// renamed by the loop below.
		GJaxbNode person = GenericModelHelper.findNodesByType(GenericModelHelper.collab("Person"), model.getNode()).get(0);
		// Captured before the property copy, because the copy can replace the Person's "name" with
		// the user's.
		String lastName = GenericModelHelper.getName(person);
		String newName = GenericModelHelper.getName(user);
		for (GJaxbProperty prop : person.getProperty()) {
			GJaxbProperty userProp = GenericModelHelper.findProperty(prop.getName(), user.getProperty());
			if (userProp != null) {
				prop.setValue(userProp.getValue());
			}
		}
		// Clears any broken-edge list the chatbot may have attached, so the published Person
		// carries no dangling references.
		person.setBrokenEdges(new GJaxbNode.BrokenEdges());
		// Renames derived nodes by text substitution. If the invented person was "Jo Roe", a node
		// named "Jo Roe phone" becomes "Ana Lee phone" for a user named "Ana Lee".
		for (GJaxbNode node : model.getNode()) {
			String nodeName = GenericModelHelper.getName(node);
			if (nodeName.contains(lastName)) {
				GenericModelHelper.findProperty("name", node.getProperty()).setValue(nodeName.replace(lastName, newName));
			}
		}
		// This Assigned_To association edge is what findAssociatedPerson and
		// setStatusOnRealWorldPerson later match on to link the Person back to the user.
		GJaxbEdge person_user = GenericModelHelper.createEdgeBetweenNodes(person, user, new QName(PluginCollaborativeModel.COLLABORATIVE_NAMESPACE, "Assigned_To"), GJaxbRelationModeType.ASSOCIATION);
		model.getEdge().add(person_user);
		return model;
	}

	@GET
	@Path("/user/logout")
	@Consumes({ MediaType.TEXT_PLAIN })
	public GJaxbNode logout(@Auth DWUser userOpt) throws Exception {
		LOG.debug("try to loggout ");
		JSONObject jsonMsg = new JSONObject("{ \"user\" : " + userOpt.getName() + "}");
		LOG.debug(jsonMsg.toString());
		try {
			GJaxbNode user = userOpt.getUser();
			updateUser(userOpt, user);
			if (user == null) {
				throw new AuthenticationException("Login and/or password are invalid !!!");
			}
			GenericModelHelper.findProperty("Presence", user.getProperty(), true).setValue("Offline");
			updateUser(userOpt, user);
			// Name equality against the ProjectResource nodes decides whether the real-world
			// Person is touched. Users working in any other space leave it unchanged.
			if (ProjectResource.REALWORLD_UC_NODE != null && ProjectResource.WORLD_COLLABORATION_NODE != null && userOpt.getCurrentCollaborationName().equals(GenericModelHelper.getName(ProjectResource.WORLD_COLLABORATION_NODE)) && userOpt.getCurrentKnowledgeSpaceName().equals(GenericModelHelper.getName(ProjectResource.REALWORLD_UC_NODE))) {
				setStatusOnRealWorldPerson(user, "Offline");
			}
			return user;
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
			return null;
		}
	}

	/**
	 * The query labels the Person only with the real-world knowledge space name, unlike
	 * findAssociatedPerson, which also requires the collaboration label. Only the first matching
	 * Person has its Presence set and is written back through the core client.
	 */
	private void setStatusOnRealWorldPerson(GJaxbNode user, String status) throws FaultMessage {
		GJaxbQuery query = new GJaxbQuery();
		query.setQuery("match (p:`" + RegExpHelper.toRegexFriendlyName(GenericModelHelper.getName(ProjectResource.REALWORLD_UC_NODE)) + "`:" + Neo4JReqConstant.collab("Person") + ")-[:" + Neo4JReqConstant.collab("Assigned_To") + "]->" + "(u:" + Neo4JReqConstant.system("User") + " { " + "modelNodeId : \"" + user.getId() + "\"}) return p");
		query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		query.getSelectedKnowledgeSpace().setCollaborationName(GenericModelHelper.getName(ProjectResource.WORLD_COLLABORATION_NODE));
		query.getSelectedKnowledgeSpace().setKnowledgeName(GenericModelHelper.getName(ProjectResource.REALWORLD_UC_NODE));
		GJaxbQueryResponse queryResp = coreClient.query(query);
		// Each link of the response is checked, so a missing Person silently leaves nothing to
		// update.
		if (queryResp.getSingle() != null && queryResp.getSingle().getGenericModel() != null && queryResp.getSingle().getGenericModel().getNode() != null && !queryResp.getSingle().getGenericModel().getNode().isEmpty()) {
			GJaxbNode associatePerson = queryResp.getSingle().getGenericModel().getNode().get(0);
			GenericModelHelper.findProperty("Presence", associatePerson.getProperty(), true).setValue(status);
			GJaxbUpdateNode upNode = new GJaxbUpdateNode();
			upNode.setNode(associatePerson);
			upNode.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			upNode.getSelectedKnowledgeSpace().setCollaborationName(GenericModelHelper.getName(ProjectResource.WORLD_COLLABORATION_NODE));
			upNode.getSelectedKnowledgeSpace().setKnowledgeName(GenericModelHelper.getName(ProjectResource.REALWORLD_UC_NODE));
			coreClient.updateNode(upNode);
		}
	}

	/**
	 * Synchronized on this instance, so two registrations through it cannot interleave between the
	 * admin and email checks and the add. The constructor also reaches it for the first admin and
	 * the current user.
	 */
	@POST
	@Path("/user/register")
	public synchronized GJaxbNode register(@Auth Optional<DWUser> userOpt, GJaxbNode user) throws Exception {
		GJaxbAddNodeResponse response = null;
		try {
			List<GJaxbNode> administrators = systemClient.getAdministrators(new GJaxbGetAdministrators()).getNode();

			// Roles are stored as JSON text, for example
			// {"admin":{"checked":true},"user":{"checked":true}}. A request with admin checked is
			// refused once any existing user has admin checked.
			JSONObject roles = new JSONObject(GenericModelHelper.findProperty("roles", user.getProperty()).getValue());
			if (getAdmins(administrators).size() > 0 && roles.has("admin") && roles.getJSONObject("admin").getBoolean("checked")) {
				throw new Exception("Only the first admin can register himself with admin role");
			}
			// Email must be unique. Any existing user with the same email stops the registration
			// before anything is written.
			String email = GenericModelHelper.findProperty("email", user.getProperty()).getValue();
			GJaxbFindUserByEmail emailReq = new GJaxbFindUserByEmail();
			emailReq.setEmail(email);
			GJaxbNode userWithSameEmail = systemClient.findUserByEmail(emailReq).getNode();
			if (userWithSameEmail != null) {
				throw new Exception("User already exist with this email '" + email + "' . Please contact administrator if you have forgotten your password!!!");
			}
			GJaxbAddUser req = new GJaxbAddUser();
			req.setNode(user);
			// The user must be added before createUserWorkSpace, because that step updates the
			// user and connects its id to the new collaboration.
			systemClient.addUser(req);
			createUserWorkSpace(user, systemClient, collaborationMetaModel, connectedToMetaModel);
			// When the world pair is loaded, the new user starts Available in the world
			// collaboration and real-world knowledge space and is connected to that collaboration.
			if (ProjectResource.REALWORLD_UC_NODE != null && ProjectResource.WORLD_COLLABORATION_NODE != null) {
				GJaxbNode colladNode = ProjectResource.WORLD_COLLABORATION_NODE;
				GJaxbNode kownledgeNode = ProjectResource.REALWORLD_UC_NODE;
				DWUser dwUser = new DWUser(user, getSystemClient());
				GenericModelHelper.findProperty("Presence", user.getProperty(), true).setValue("Available");
				dwUser.setCurrentCollaborationName(GenericModelHelper.getName(colladNode));
				dwUser.setCurrentKnowledgeSpaceName(GenericModelHelper.getName(kownledgeNode));
				updateUser(null, dwUser.getUser());
				GJaxbConnectUserToCollaboration reqConnColl = new GJaxbConnectUserToCollaboration();
				reqConnColl.setCollaborationId(colladNode.getId());
				reqConnColl.setUserId(user.getId());
				connectUserToCollaboration(dwUser, reqConnColl);
			}
			// When an authenticated user registers someone, that caller's current collaboration
			// and knowledge space become the new user's own. The first collaboration with that
			// name is used.
			if (userOpt != null && userOpt.isPresent()) {
				String currentCollaborationName = userOpt.get().getCurrentCollaborationName();
				String currentKnowledgeSpaceName = userOpt.get().getCurrentKnowledgeSpaceName();
				DWUser dwUser = new DWUser(user, getSystemClient());
				GenericModelHelper.findProperty("Presence", user.getProperty(), true).setValue("Available");
				dwUser.setCurrentCollaborationName(currentCollaborationName);
				dwUser.setCurrentKnowledgeSpaceName(currentKnowledgeSpaceName);
				updateUser(null, dwUser.getUser());
				GJaxbFindCollaborationsByName findReq = new GJaxbFindCollaborationsByName();
				findReq.setName(currentCollaborationName);
				GJaxbFindCollaborationsByNameResponse findResp = systemClient.findCollaborationsByName(findReq);
				GJaxbNode currentCollaboration = findResp.getNode().get(0);
				GJaxbConnectUserToCollaboration reqConnColl = new GJaxbConnectUserToCollaboration();
				reqConnColl.setCollaborationId(currentCollaboration.getId());
				reqConnColl.setUserId(user.getId());
				connectUserToCollaboration(dwUser, reqConnColl);
			}
			LOG.info("New Register Name: " + GenericModelHelper.findProperty("name", user.getProperty()).getValue() + " Email: " + GenericModelHelper.findProperty("email", user.getProperty()).getValue());
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		// Returns the submitted node, with any values set above, even if manageError handled a
		// failure.
		return user;
	}

	@GET
	@Path("/user/users")
	public List<GJaxbNode> getAllUsers(@Auth DWUser user) throws Exception {
		List<GJaxbNode> users = null;
		try {
			users = systemClient.getAllUsers(new GJaxbGetAllUsers()).getNode();
			UserResource.hidePasswords(users);
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return users;
	}

	@GET
	@Path("/user/users/{id}")
	public GJaxbNode getUserById(@Auth DWUser user, @PathParam("id") String id, @QueryParam("userqId") String userqId) throws Exception {
		GJaxbNode userFound = null;
		try {

			LOG.debug("id = " + id);
			LOG.debug("qId = " + userqId);
			GJaxbGetUser request = new GJaxbGetUser();
			// La source de la verite est en QueryParam
			request.setId(userqId);
			GJaxbGetUserResponse response = systemClient.getUser(request);
			userFound = response.getNode();
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return userFound;
	}

	@GET
	@Path("/user/hasAdmins")
	public boolean hasAdministrators() throws Exception {
		boolean hasAdmin = false;
		try {
			List<GJaxbNode> admins = systemClient.getAdministrators(new GJaxbGetAdministrators()).getNode();
			if (admins != null && !admins.isEmpty()) {
				hasAdmin = true;
			} else {
				hasAdmin = false;
			}
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return hasAdmin;
	}

	@POST
	@Path("/user/users")
	public GJaxbUpdateUserResponse updateUser(@Auth DWUser user, GJaxbNode userNode) throws Exception {
		GJaxbUpdateUserResponse response = null;
		try {
			if (user != null && !user.isAdmin() && (!user.getUser().getId().equals(userNode.getId()) || new DWUser(userNode, systemClient).isAdmin())) {
				throw new Exception("Insufficient rights to update this user");
			}
			GJaxbUpdateUser updateReq = new GJaxbUpdateUser();
			updateReq.setNode(userNode);
			// Asks the service to create the user if it does not exist, so this also serves as an
			// upsert for internal callers.
			updateReq.setCreateIfNotExist(true);
			response = systemClient.updateUser(updateReq);
			// When callers update themselves, the in-memory principal takes the new node, so later
			// reads in the same request see the saved values.
			if (user != null && user.getUser().getId().equals(userNode.getId())) {
				user.setUser(userNode);
			}
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	/**
	 * Keeps the users whose "roles" JSON has admin.checked true. Each user is expected to have a
	 * roles property with an "admin" object.
	 */
	private List<GJaxbNode> getAdmins(List<GJaxbNode> users) {
		List<GJaxbNode> admins = new ArrayList<GJaxbNode>();
		for (GJaxbNode user : users) {
			JSONObject roles = new JSONObject(GenericModelHelper.findProperty("roles", user.getProperty()).getValue());
			if (roles.getJSONObject("admin").getBoolean("checked")) {
				admins.add(user);
			} else {
				LOG.debug("user " + GenericModelHelper.getName(user) + " is not admin");
			}
		}
		return admins;
	}

	/**
	 * Looks for the collaboration named "<user name> WorkSpace", for example "Ana Lee WorkSpace",
	 * as created by createUserWorkSpace. When found, it records it as the user's current
	 * collaboration, saves the user and connects them. Otherwise it only logs a warning.
	 */
	private void setDefaultUserWorkSpace(GJaxbNode user, SystemGov systemClient2, GJaxbEffectiveConceptType collaborationMetaModel, GJaxbRelation connectedToMetaModel) throws Exception {
		String defaultWorkSpaceUser = GenericModelHelper.getName(user) + " WorkSpace";
		GJaxbFindCollaborationsByName reqName = new GJaxbFindCollaborationsByName();
		reqName.setName(defaultWorkSpaceUser);
		GJaxbFindCollaborationsByNameResponse respName = systemClient.findCollaborationsByName(reqName);
		if (respName.getNode() != null && !respName.getNode().isEmpty()) {
			GJaxbNode userCollaboration = respName.getNode().get(0);
			GenericModelHelper.findProperty("currentCollaborationName", user.getProperty(), true).setValue(defaultWorkSpaceUser);
			GJaxbUpdateUser upUser = new GJaxbUpdateUser();
			upUser.setNode(user);
			systemClient.updateUser(upUser);
			GJaxbConnectUserToCollaboration connect = new GJaxbConnectUserToCollaboration();
			connect.setCollaborationId(userCollaboration.getId());
			connect.setUserId(user.getId());
			systemClient.connectUserToCollaboration(connect);
		} else {
			LOG.warn("Default Workspace ('collaboration') not exist for user: " + GenericModelHelper.getName(user));
		}
	}

	/**
	 * Static so other resources can reuse it. It builds a collaboration named "<user name>
	 * WorkSpace" with a fresh id "collaboration_<random UUID>" and adds it. It then stores that
	 * name in the user's currentCollaborationName, saves the user and connects them. The user must
	 * already exist in the system service.
	 */
	public static void createUserWorkSpace(GJaxbNode user, SystemGov systemClient, GJaxbEffectiveConceptType collaborationMetaModel, GJaxbRelation connectedToMetaModel) throws Exception {
		GJaxbNode userCollaboration = new GJaxbNode();
		if (userCollaboration.getId() == null || userCollaboration.getId().isBlank()) {
			userCollaboration.setId("collaboration_" + UUID.randomUUID().toString());
		}
		userCollaboration.setType(collaborationMetaModel.getType());
		GenericModelHelper.findProperty("name", userCollaboration.getProperty(), true).setValue(GenericModelHelper.getName(user) + " WorkSpace");
		GJaxbAddCollaboration requestUserCollaboration = new GJaxbAddCollaboration();
		requestUserCollaboration.setNode(userCollaboration);

		systemClient.addCollaboration(requestUserCollaboration);
		// Stores the collaboration name, not its id. setDefaultUserWorkSpace later finds it again
		// by this same name.
		GenericModelHelper.findProperty("currentCollaborationName", user.getProperty(), true).setValue(GenericModelHelper.getName(userCollaboration));
		GJaxbUpdateUser upUser = new GJaxbUpdateUser();
		upUser.setNode(user);
		systemClient.updateUser(upUser);
		GJaxbConnectUserToCollaboration connect = new GJaxbConnectUserToCollaboration();
		connect.setCollaborationId(userCollaboration.getId());
		connect.setUserId(user.getId());
		systemClient.connectUserToCollaboration(connect);
	}

	@DELETE
	@Path("/user/users/{id}")
	public GJaxbRemoveUserResponse deleteUser(@Auth DWUser user, @PathParam("id") String id, @QueryParam("qid") String qid) throws Exception {
		GJaxbRemoveUserResponse response = null;
		assert (user != null);
		try {

			LOG.debug("id = " + id);
			LOG.debug("qId = " + qid);
			if (!user.isAdmin() && !user.getUser().getId().equals(qid)) {
				throw new Exception("Insufficient rights to remove this user");
			}
			GJaxbRemoveUser removeReq = new GJaxbRemoveUser();
			removeReq.setId(qid);
			response = systemClient.removeUser(removeReq);
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@GET
	@Path("/user/export/{userId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response exportUser(@Auth DWUser user, @PathParam("userId") String userId, @QueryParam("userqId") String userqId, @QueryParam("userName") String userName) throws Exception {
		Response response = null;
		try {
			if (!user.isAdmin() && !user.getUser().getId().equals(userqId)) {
				throw new Exception("Insufficient rights to export this user");
			}
			GJaxbGetUser req = new GJaxbGetUser();
			req.setId(userqId);
			GJaxbNode userNode = systemClient.getUser(req).getNode();
			Document docUser = XMLJAXBContext.getInstance().marshallAnyElement(userNode);
			JSONArray array = new JSONArray();
			{
				JSONObject fileProject = new JSONObject();
				// Each entry is a JSON object with "fileName", the zip path, and "fileContent",
				// the raw bytes. The user XML sits at "<folder>/<folder>.xml", where the folder is
				// the friendly form of "user_<id>".
				fileProject.put("fileName", RegExpHelper.toRegexFriendlyName("user_" + userqId) + "/" + RegExpHelper.toRegexFriendlyName("user_" + userqId) + ".xml");
				fileProject.put("fileContent", XMLPrettyPrinter.print(docUser).getBytes());
				array.put(fileProject);
			}
			File rootDirectory = new File(RIOConstant.RESOURCES_FOLDER);
			rootDirectory = new File(rootDirectory, "users");
			rootDirectory = new File(rootDirectory, RegExpHelper.toRegexFriendlyName("user_" + userqId));
			rootDirectory = new File(rootDirectory, "pictures");
			// Rejects any file or directory whose name starts with a dot. It is used both as the
			// file filter and as the directory filter, so dot-named folders are not entered.
			@SuppressWarnings("serial")
			IOFileFilter filter = new IOFileFilter() {

				public boolean accept(File dir, String name) {
					if (name.startsWith(".")) {
						return false;
					}
					return true;
				}

				public boolean accept(File file) {
					if (file.getName().startsWith(".")) {
						return false;
					}
					return true;
				}
			};
			if (rootDirectory.exists() && rootDirectory.isDirectory()) {
				// listFilesAndDirs also returns directories, including the root. Hence the isFile
				// check below, so that only regular files become entries.
				Collection<File> files = org.apache.commons.io.FileUtils.listFilesAndDirs(rootDirectory, filter, filter);
				if (files != null && files.size() > 0) {
					/** Add each file to the archive */
					for (File file : files) {
						JSONObject fileResources = new JSONObject();
						if (file.isFile()) {
							// Takes the part of the path between the end of the user folder name
							// and the start of the file name, so the folder structure under that
							// folder is kept in the entry name.
							String path = file.getPath().substring(file.getPath().indexOf(RegExpHelper.toRegexFriendlyName("user_" + userqId)) + RegExpHelper.toRegexFriendlyName("user_" + userqId).length(), file.getPath().indexOf(file.getName()));

							// Backslash separators become forward slashes, so the zip entry names
							// are the same whichever separator the host file system uses.
							path = path.replace("\\", "/");
							fileResources.put("fileName", RegExpHelper.toRegexFriendlyName("user_" + userqId) + "/" + path + file.getName());
							fileResources.put("fileContent", org.apache.commons.io.FileUtils.readFileToByteArray(file));
							array.put(fileResources);
						}
					}
				}
			}
			// Runs when the response body is written, after this method returns. All file bytes
			// are already held in the array, and entries are written in array order, user XML
			// first.
			StreamingOutput stream = new StreamingOutput() {
				@Override
				public void write(OutputStream output) throws IOException, WebApplicationException {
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
			response = Response.ok(stream).header("Content-Disposition", "attachment; filename=" + userName + ".zip").header("Content-Transfer-Encoding", "binary").build();

		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	/**
	 * Builds a User node from the metamodel, then fills a fixed id, fixed login, dark theme and a
	 * name of firstName + " " + lastName. The password and re-password are stored through
	 * GindCrypto.encrypt. It sets both role flags to checked and registers the node. This works
	 * only while no admin exists, because register refuses the admin role once one does.
	 */
	private GJaxbNode createFirstAdmin(EffectiveMetaModelManager sysMan) throws Exception {
		GJaxbEffectiveConceptType userMetaModel = sysMan.getConceptByType(new QName("http://fr.belmerix.gind/system", "User"));
		GJaxbNode firstAdmin = GenericModelHelper.createNodeFromMetaModel(userMetaModel, true);
		firstAdmin.setId("user_id_admin_1");
		GenericModelHelper.findProperty("firstName", firstAdmin.getProperty()).setValue("R-IO");
		GenericModelHelper.findProperty("lastName", firstAdmin.getProperty()).setValue("Suite");
		GenericModelHelper.findProperty("login", firstAdmin.getProperty()).setValue("admin");
		GenericModelHelper.findProperty("theme", firstAdmin.getProperty()).setValue("dark-theme");
		GenericModelHelper.findProperty("name", firstAdmin.getProperty(), true).setValue(GenericModelHelper.findProperty("firstName", firstAdmin.getProperty()).getValue() + " " + GenericModelHelper.findProperty("lastName", firstAdmin.getProperty()).getValue());
		GenericModelHelper.findProperty("email", firstAdmin.getProperty()).setValue("admin@platform.example");
		GenericModelHelper.findProperty("password", firstAdmin.getProperty()).setValue(GindCrypto.encrypt("admin"));
		GenericModelHelper.findProperty("re-password", firstAdmin.getProperty()).setValue(GindCrypto.encrypt("admin"));
		// The metamodel's default "roles" value must be JSON with "admin" and "user" objects, or
		// getJSONObject throws here.
		JSONObject roles = new JSONObject(GenericModelHelper.findProperty("roles", firstAdmin.getProperty()).getValue());
		roles.getJSONObject("admin").put("checked", true);
		roles.getJSONObject("user").put("checked", true);
		GenericModelHelper.findProperty("roles", firstAdmin.getProperty()).setValue(roles.toString());
		GenericModelHelper.findProperty("activate sounds", firstAdmin.getProperty()).setValue("no");
		register(null, firstAdmin);
		return firstAdmin;
	}

	/**
	 * Mirrors createFirstAdmin, but with the fixed current-user id, the current-user email string
	 * and the admin flag unchecked. The email is the same string the constructor searches for.
	 */
	private GJaxbNode createCurrentUser(EffectiveMetaModelManager sysMan) throws Exception {
		GJaxbEffectiveConceptType userMetaModel = sysMan.getConceptByType(new QName("http://fr.belmerix.gind/system", "User"));
		GJaxbNode currentUser = GenericModelHelper.createNodeFromMetaModel(userMetaModel, true);
		currentUser.setId("user_id_current_1");
		GenericModelHelper.findProperty("firstName", currentUser.getProperty()).setValue("${current_user_firstname}");
		GenericModelHelper.findProperty("lastName", currentUser.getProperty()).setValue("${current_user_lastname}");
		GenericModelHelper.findProperty("login", currentUser.getProperty()).setValue("${login}");
		GenericModelHelper.findProperty("theme", currentUser.getProperty()).setValue("dark-theme");
		GenericModelHelper.findProperty("name", currentUser.getProperty(), true).setValue(GenericModelHelper.findProperty("firstName", currentUser.getProperty()).getValue() + " " + GenericModelHelper.findProperty("lastName", currentUser.getProperty()).getValue());
		GenericModelHelper.findProperty("email", currentUser.getProperty()).setValue("${current_user_email}");
		GenericModelHelper.findProperty("password", currentUser.getProperty()).setValue(GindCrypto.encrypt("user"));
		GenericModelHelper.findProperty("re-password", currentUser.getProperty()).setValue(GindCrypto.encrypt("user"));
		JSONObject roles = new JSONObject(GenericModelHelper.findProperty("roles", currentUser.getProperty()).getValue());
		roles.getJSONObject("admin").put("checked", false);
		roles.getJSONObject("user").put("checked", true);
		GenericModelHelper.findProperty("roles", currentUser.getProperty()).setValue(roles.toString());
		GenericModelHelper.findProperty("activate sounds", currentUser.getProperty()).setValue("no");
		register(null, currentUser);
		return currentUser;
	}

	@GET
	@Path("/collaboration/collaborations/{userId}")
	public List<GJaxbNode> findCollaborationsOfUser(@Auth DWUser user, @PathParam("userId") String id, @QueryParam("qUserId") String qid) throws Exception {
		List<GJaxbNode> collaborations = null;
		try {
			GJaxbFindCollaborationsOfUser req = new GJaxbFindCollaborationsOfUser();
			if (qid != null)
				req.setUserId(qid);
			else
				req.setUserId(id);
			collaborations = systemClient.findCollaborationsOfUser(req).getNode();
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return collaborations;
	}

	@GET
	@Path("/collaboration/collaborations")
	public List<GJaxbNode> getAllCollaborations(@Auth DWUser user) throws Exception {
		List<GJaxbNode> collaborations = null;
		try {
			collaborations = systemClient.getAllCollaborations(new GJaxbGetAllCollaborations()).getNode();
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return collaborations;
	}

	@POST
	@Path("/collaboration/findCollaborationsByName")
	public List<GJaxbNode> findCollaborationsByName(@Auth DWUser user, String collaborationName) throws Exception {
		List<GJaxbNode> collaborations = new ArrayList<GJaxbNode>();
		try {
			GJaxbFindCollaborationsByName req = new GJaxbFindCollaborationsByName();
			req.setName(collaborationName);
			GJaxbFindCollaborationsByNameResponse resp = systemClient.findCollaborationsByName(req);
			if (resp.getNode() != null && !resp.getNode().isEmpty()) {
				collaborations.addAll(resp.getNode());
			}
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return collaborations;
	}

	@POST
	@Path("/collaboration/collaborations")
	public GJaxbNode addCollaboration(@Auth DWUser user, GJaxbNode collaboration) throws Exception {
		GJaxbFindCollaborationsByName reqName = new GJaxbFindCollaborationsByName();
		reqName.setName(GenericModelHelper.getName(collaboration));
		GJaxbFindCollaborationsByNameResponse respName = systemClient.findCollaborationsByName(reqName);
		if (respName.getNode() != null && !respName.getNode().isEmpty()) {
			collaboration = respName.getNode().get(0);
		} else {
			GJaxbAddCollaboration req = new GJaxbAddCollaboration();
			req.setNode(collaboration);
			systemClient.addCollaboration(req);
		}
		return collaboration;
	}

	@GET
	@Path("/collaboration/collaboration/{collaborationId}")
	public GJaxbNode getCollaboration(@Auth DWUser user, @PathParam("collaborationId") String id, @QueryParam("qCollaborationId") String qid) throws Exception {
		GJaxbNode collaboration = null;
		try {
			GJaxbGetCollaboration req = new GJaxbGetCollaboration();
			if (qid != null)
				req.setId(qid);
			else
				req.setId(id);
			collaboration = systemClient.getCollaboration(req).getNode();
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return collaboration;
	}

	@GET
	@Path("/collaboration/knowledgeSpace/{knowledgeSpaceId}")
	public GJaxbNode getKnowledgeSpace(@Auth DWUser user, @PathParam("knowledgeSpaceId") String id, @QueryParam("qknowledgeSpaceId") String qid) throws Exception {
		GJaxbNode knowledgeSpace = null;
		try {
			GJaxbGetKnowledgeSpace req = new GJaxbGetKnowledgeSpace();
			if (qid != null)
				req.setId(qid);
			else
				req.setId(id);
			req.setSelectedKnowledgeSpace(new fr.belmerix.gind.gov.system_gov.GJaxbSelectedKnowledgeSpace());
			if (Neo4JId.getCollaborationInId(req.getId()) != null) {
				req.getSelectedKnowledgeSpace().setCollaborationName(Neo4JId.getCollaborationInId(req.getId()));
			}
			if (Neo4JId.getKnowledgeSpaceInId(req.getId()) != null) {
				req.getSelectedKnowledgeSpace().setKnowledgeName(Neo4JId.getKnowledgeSpaceInId(req.getId()));
			}
			knowledgeSpace = systemClient.getKnowledgeSpace(req).getNode();
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return knowledgeSpace;
	}

	@GET
	@Path("/collaboration/collaboration/select/{collaborationId}")
	public GJaxbNode selectCollaboration(@Auth DWUser user, @PathParam("collaborationId") String id, @QueryParam("qCollaborationId") String qid) throws Exception {
		GJaxbNode collaboration = null;
		try {
			collaboration = getCollaboration(user, id, qid);
			user.setCurrentCollaborationName(GenericModelHelper.getName(collaboration));
			if (user.getCurrentKnowledgeSpaceName() != null) {
				user.setCurrentKnowledgeSpaceName(null);
			}
			updateUser(user, user.getUser());
			GJaxbConnectUserToCollaboration req = new GJaxbConnectUserToCollaboration();
			req.setCollaborationId(collaboration.getId());
			req.setUserId(user.getUserId());
			systemClient.connectUserToCollaboration(req);
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return collaboration;
	}

	@GET
	@Path("/collaboration/knowledge/select/{collaborationId}/{knowledgeSpaceId}")
	public GJaxbGenericModel selectCollaborationAndKnowledgeSpace(@Auth DWUser user, @PathParam("collaborationId") String cid, @QueryParam("qCollaborationId") String qcid, @PathParam("knowledgeSpaceId") String kid, @QueryParam("qKnowledgeSpaceId") String qkid) throws Exception {
		GJaxbGenericModel model = new GJaxbGenericModel();
		try {
			GJaxbNode collaboration = getCollaboration(user, cid, qcid);
			GJaxbNode knowledge = getKnowledgeSpace(user, kid, qkid);
			model.getNode().add(collaboration);
			model.getNode().add(knowledge);
			user.setCurrentCollaborationName(GenericModelHelper.getName(collaboration));
			user.setCurrentKnowledgeSpaceName(GenericModelHelper.getName(knowledge));
			updateUser(user, user.getUser());
			GJaxbConnectUserToCollaboration req = new GJaxbConnectUserToCollaboration();
			req.setCollaborationId(collaboration.getId());
			req.setUserId(user.getUserId());
			systemClient.connectUserToCollaboration(req);
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return model;
	}

	@GET
	@Path("/collaboration/collaboration/export/{collaborationId}")
	public String exportCollaboration(@Auth DWUser user, @PathParam("collaborationId") String id, @QueryParam("qCollaborationId") String qid) throws Exception {
		String response = null;
		try {
			GJaxbExportCollaboration req = new GJaxbExportCollaboration();
			req.setCollaborationId(qid);
			GJaxbGenericModel resp = systemClient.exportCollaboration(req).getGenericModel();
			resp.getNode().stream().filter(n -> n.getType().equals(new QName("http://fr.belmerix.gind/system", "User"))).forEach(u -> u.getProperty().clear());
			JSONObject json = new JSONObject();
			json.put("buffer", XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(resp)));
			response = json.toString();
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@GET
	@Path("/collaboration/knowledges/{collaborationId}")
	public List<GJaxbNode> getKnowledgesInCollaboration(@Auth DWUser user, @PathParam("collaborationId") String id, @QueryParam("qCollaborationId") String qid) throws Exception {
		List<GJaxbNode> knowledges = null;
		try {
			GJaxbGetKnowledgeSpacesInCollaboration req = new GJaxbGetKnowledgeSpacesInCollaboration();
			if (qid != null)
				req.setCollaborationId(qid);
			else
				req.setCollaborationId(id);
			knowledges = systemClient.getKnowledgeSpacesInCollaboration(req).getNode();
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return knowledges;
	}

	@GET
	@Path("/collaboration/users/{collaborationId}")
	public List<GJaxbNode> getUsersInCollaboration(@Auth DWUser user, @PathParam("collaborationId") String id, @QueryParam("qCollaborationId") String qid) throws Exception {
		List<GJaxbNode> users = null;
		try {
			GJaxbGetUsersInCollaboration req = new GJaxbGetUsersInCollaboration();
			if (qid != null)
				req.setCollaborationId(qid);
			else
				req.setCollaborationId(id);
			users = systemClient.getUsersInCollaboration(req).getNode();
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return users;
	}

	@POST
	@Path("/collaboration/connectUserToCollaboration")
	public GJaxbConnectUserToCollaborationResponse connectUserToCollaboration(@Auth DWUser user, GJaxbConnectUserToCollaboration reqConnect) throws Exception {
		GJaxbConnectUserToCollaborationResponse response = null;
		try {
			response = systemClient.connectUserToCollaboration(reqConnect);
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@DELETE
	@Path("/collaboration/collaborations/{id}")
	public GJaxbRemoveCollaborationResponse deleteCollaboration(@Auth DWUser user, @PathParam("id") String id, @QueryParam("qid") String qid) throws Exception {
		GJaxbRemoveCollaborationResponse response = null;
		assert (user != null);
		try {

			LOG.debug("id = " + id);
			LOG.debug("qId = " + qid);
			GJaxbRemoveCollaboration req = new GJaxbRemoveCollaboration();
			req.setId(qid);
			response = systemClient.removeCollaboration(req);
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	@GET
	@Path("/collaboration/attachKnowledgeSpaceToCollaboration")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public String attachKnowledgeSpaceToCollaboration(@Auth DWUser user, @QueryParam("knowledgeSpaceId") String knowledgeSpaceId, @QueryParam("knowledgeSpaceName") String knowledgeSpaceName, @QueryParam("collaborationName") String collaborationName) throws Exception {
		JSONObject res = new JSONObject();
		if (collaborationName == null) {
			collaborationName = user.getCurrentCollaborationName();
		}
		if (collaborationName == null) {
			throw new Exception("Collaboration name cannot be null !!!");
		}
		GJaxbFindCollaborationsByName reqCollab = new GJaxbFindCollaborationsByName();
		reqCollab.setName(collaborationName);
		GJaxbFindCollaborationsByNameResponse reqCollabResp = systemClient.findCollaborationsByName(reqCollab);
		if (reqCollabResp != null && reqCollabResp.getNode() != null && !reqCollabResp.getNode().isEmpty()) {

			GJaxbNode collaboration = reqCollabResp.getNode().get(0);
			GJaxbAttachKnowledgeSpaceToCollaboration req = new GJaxbAttachKnowledgeSpaceToCollaboration();
			if (collaboration != null) {
				req.setCollaborationId(collaboration.getId());
			}
			// The id goes through Neo4JId.cleanId before both the attach and the read-back, so
			// both use the same form.
			knowledgeSpaceId = Neo4JId.cleanId(knowledgeSpaceId);
			req.setKnowledgeSpaceId(knowledgeSpaceId);
			req.setSelectedKnowledgeSpace(new fr.belmerix.gind.gov.system_gov.GJaxbSelectedKnowledgeSpace());
			req.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
			req.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
			systemClient.attachKnowledgeSpaceToCollaboration(req);
			GJaxbGetKnowledgeSpace reqGetKn = new GJaxbGetKnowledgeSpace();
			reqGetKn.setId(knowledgeSpaceId);
			reqGetKn.setSelectedKnowledgeSpace(new fr.belmerix.gind.gov.system_gov.GJaxbSelectedKnowledgeSpace());
			reqGetKn.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
			reqGetKn.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
			GJaxbGetKnowledgeSpaceResponse respGetKn = systemClient.getKnowledgeSpace(reqGetKn);
			if (respGetKn.getNode() == null) {
				throw new Exception("Impossible to find knowledgespace with id:" + knowledgeSpaceId);
			}
			// Fake principals are skipped, so only real users get the new knowledge space stored
			// as their current one.
			if (!user.isFake()) {
				user.setCurrentKnowledgeSpaceName(knowledgeSpaceName);
				updateUser(user, user.getUser());
			}
		} else {
			throw new Exception("Impossible to find collaboration : " + collaborationName);
		}
		// Always an empty JSON object. Success is signalled by the absence of an exception.
		return res.toString();
	}

	@DELETE
	@Path("/collaboration/knowledgeSpace/{knowledgeSpaceId}")
	public void deleteKnowledgeSpace(@Auth DWUser user, @PathParam("knowledgeSpaceId") String id, @QueryParam("qknowledgeSpaceId") String qid) throws Exception {
		try {
			GJaxbRemoveKnowledgeSpace req = new GJaxbRemoveKnowledgeSpace();
			req.setId(qid);
			systemClient.removeKnowledgeSpace(req);
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
	}

	@GET
	@Path("/ping")
	@Consumes(MediaType.APPLICATION_JSON)
	public String ping(@Auth Optional<DWUser> userOpt) throws Exception {
		LOG.debug("try to ping ");
		try {
			JSONObject json = new JSONObject();
			json.put("ping", true);
			return json.toString();
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
			return null;
		}
	}

	/**
	 * Unlike addCollaboration, this does not check for an existing name. It takes the node id from
	 * the service response, so the returned node carries the id the service assigned.
	 */
	public static GJaxbNode createCollaboration(String collaborationName, SystemGov systemClient, GJaxbEffectiveConceptType collaborationMetaModel) throws Exception {
		GJaxbNode collaboration = new GJaxbNode();
		collaboration.setType(collaborationMetaModel.getType());
		GenericModelHelper.findProperty("name", collaboration.getProperty(), true).setValue(collaborationName);
		GJaxbAddCollaboration requestUserCollaboration = new GJaxbAddCollaboration();
		requestUserCollaboration.setNode(collaboration);
		GJaxbAddCollaborationResponse respCollab = systemClient.addCollaboration(requestUserCollaboration);
		collaboration.setId(respCollab.getId());
		return collaboration;
	}
}
