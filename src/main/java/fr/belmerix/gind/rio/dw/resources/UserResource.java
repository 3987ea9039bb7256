/*
 * A REST resource that manages user nodes in the governance graph. Reads go through CoreResource,
 * filtered to the USER type and ACTIVE status, and writes go through a CoreGovClient. The
 * constructor resolves the collaboration and connected_to metamodel entries from the system
 * metamodel. It then makes sure a default admin (when enabled) and a current-user node exist,
 * keeping both in static fields that every instance shares. Registration and startup creation both
 * end in createUserAndCollaboration, which gives each user a workspace collaboration and an edge
 * to it. login checks an AES-encrypted email:password token, and export streams a zip of the
 * user's XML and pictures.
 */
package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.commons.utils.crypt.AES;
import fr.belmerix.gind.commons.utils.crypt.MD5;
import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.generic.application.ApplicationContext;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.bundles.modifier.ExternalModifierResource;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.generic.application.utils.GindCrypto;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core_gov.GJaxbAddEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNode;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNodeResponse;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEdge;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.EffectiveMetaModelManager;
import fr.belmerix.gind.models.generic.modeler.GenericModelHelper;
import fr.belmerix.gind.rio.dw.resources.gov.CoreResource;
import fr.belmerix.gind.rio.dw.resources.gov.bo.FindParameters;

import io.dropwizard.auth.Auth;
import io.dropwizard.auth.AuthenticationException;
import io.swagger.annotations.Api;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.namespace.QName;

import jakarta.annotation.security.RolesAllowed;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

@Path("/{app}/generic-application/users")
@Api(value = "/users")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class UserResource {

	private static Logger LOG = LoggerFactory.getLogger(UserResource.class);
	private CoreGovClient coreClient = null;
	private CoreResource core = null;
	private ApplicationContext applicationContext = null;
	/**
	 * Resolved once in the constructor and passed to createUserAndCollaboration, so every new
	 * user's workspace gets this type and these roles.
	 */
	private GJaxbNode collaborationMetaModel = null;
	private GJaxbNode knowledgeSpaceMetaModel = null;
	/**
	 * The edge type and roles used to link a user to its workspace collaboration.
	 */
	private GJaxbEdge connectedToMetaModel = null;
	private EffectiveMetaModelManager manager = null;
	/**
	 * Static, so it is shared by all instances and set again by each constructor run; it stays
	 * null when no admin is found and defaultAdmin is not "true".
	 */
	private static fr.belmerix.gind.modeler.genericmodel.GJaxbNode DEFAULT_ADMIN = null;
	private static fr.belmerix.gind.modeler.genericmodel.GJaxbNode CURRENT_USER = null;
	/**
	 * The node type used as the filter in every user lookup in this class.
	 */
	private static final QName USER = new QName("http://fr.belmerix.gind/system", "User");

	/**
	 * The order matters: the manager must exist before the role lookups, and the metamodel fields
	 * must be set before createFirstAdmin or createCurrentUser run. Each role must match at least
	 * one entry; the first match is used.
	 */
	public UserResource(ApplicationContext applicationContext, Configuration conf, CoreResource core) throws Exception {
		super();
		this.applicationContext = applicationContext;
		this.coreClient = new CoreGovClient(((String) conf.getProperties().get("governance")).replace("/gov", "/gov_core"));
		this.core = core;
		this.manager = new EffectiveMetaModelManager(new GJaxbEffectiveMetaModel[] { this.applicationContext.getSystem() });
		this.collaborationMetaModel = this.manager.getNodesByRoles("collaboration").get(0);
		this.knowledgeSpaceMetaModel = this.manager.getNodesByRoles("knowledge_space").get(0);
		this.connectedToMetaModel = this.manager.getEdgesByRoles("connected_to").get(0);

		// Create default admin
		GJaxbProperty prop = GenericModelHelper.createProperty("name", "R-IO Suite");
		// An existing admin is recognised by its name property among ACTIVE users, and the first
		// match is kept.
		List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> users = this.core.findNodesByTypesAndOrProperties(null, Arrays.asList(USER),
				FindParameters.convertProperties(Arrays.asList(prop)), Arrays.asList("ACTIVE"), null, null);
		if (users != null && users.size() > 0) {
			LOG.debug("Default admin already exist !!!");
			DEFAULT_ADMIN = users.get(0);
		}
		// Boolean.valueOf on a missing or non-"true" value gives false, so without the property no
		// admin is created.
		if (DEFAULT_ADMIN == null && Boolean.valueOf((String) conf.getProperties().get("defaultAdmin"))) {
			DEFAULT_ADMIN = createFirstAdmin(this.manager);
		}

		// Create current user
		GJaxbProperty email = GenericModelHelper.createProperty("email", "${current_user_email}");
		// The current user is found by its literal placeholder email value, so a second
		// construction reuses the node created by the first.
		List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> currentUsers = core.findNodesByTypesAndOrProperties(null, Arrays.asList(USER),
				FindParameters.convertProperties(Arrays.asList(email)), Arrays.asList("ACTIVE"), null, null);
		if (!currentUsers.isEmpty()) {
			CURRENT_USER = currentUsers.get(0);
		}
		// Creation goes through register, so it is subject to the same admin-role and
		// duplicate-email checks.
		if (CURRENT_USER == null) {
			CURRENT_USER = createCurrentUser(this.manager);
		}
	}

	/**
	 * Returns the shared static node, which can be null when no admin was found or created.
	 */
	public fr.belmerix.gind.modeler.genericmodel.GJaxbNode getDefaultAdmin() {
		return DEFAULT_ADMIN;
	}

	@POST
	@Path("/login")
	@Consumes(MediaType.TEXT_PLAIN)
	public fr.belmerix.gind.modeler.genericmodel.GJaxbNode login(@Auth Optional<DWUser> userOpt, final String token) throws Exception {
		LOG.debug("try to log with token");
		fr.belmerix.gind.modeler.genericmodel.GJaxbNode user = null;
		try {
			System.out.println("token received");

			AES aes = new AES();
			String decoded = aes.decrypt(token);
			final int separatorIndex = decoded.indexOf(':');
			if (separatorIndex <= 0) {
				return null;
			}
			final String email = decoded.substring(0, separatorIndex);
			final String password = decoded.substring(separatorIndex + 1);
			List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> users = core.findNodesByTypesAndOrProperties(null, Arrays.asList(USER),
					FindParameters.convertProperties(Arrays.asList(GenericModelHelper.createProperty("email", email))), Arrays.asList("ACTIVE"), null, null);
			// Zero or several ACTIVE users with this email are both refused, so login needs
			// exactly one match.
			if (users == null || users.size() == 0) {
				throw new AuthenticationException("User not registered. Email '" + email + "' is unknown !!!");
			} else if (users.size() > 1) {
				throw new AuthenticationException("Several users are registered from email '" + email + "' . Please contact administrator!!!");
			} else {
				user = users.get(0);
				// The stored value is the GindCrypto encryption of the password, so the plain
				// password is encrypted the same way and compared.
				if (GenericModelHelper.findProperty("password", user.getProperty()).getValue().equals(GindCrypto.encrypt(password))) {
					LOG.info("Login Successful --> user is: " + GenericModelHelper.findProperty("name", user.getProperty()).getValue() + " email: "
							+ GenericModelHelper.findProperty("email", user.getProperty()).getValue());
				} else {
					throw new AuthenticationException("Valid email '" + email + "' but Invalid password!!!");
				}
			}

		} catch (Exception e) {
			// Every failure, including decryption errors and the authentication exceptions above,
			// goes to manageError, and null is returned if that call returns.
			GindWebApplicationException.manageError(e, this);
			return null;
		}
		return user;
	}

	/**
	 * Synchronized on this instance so the admin check, the email check and the creation run as
	 * one step. The incoming node must carry a roles JSON property with admin.checked, plus email
	 * and password properties. The same node is returned with its server id, and it is also
	 * returned, without that id, when manageError swallows a failure.
	 */
	@POST
	@Path("/register")
	public synchronized fr.belmerix.gind.modeler.genericmodel.GJaxbNode register(@Auth Optional<DWUser> userOpt, fr.belmerix.gind.modeler.genericmodel.GJaxbNode user) throws Exception {
		GJaxbAddNodeResponse response = null;
		try {
			List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> users = core.findNodesByTypesAndOrProperties(null, Arrays.asList(USER), null, Arrays.asList("ACTIVE"), null, null);
			// Check if at least one admin is already registered to the server :
			JSONObject roles = new JSONObject(GenericModelHelper.findProperty("roles", user.getProperty()).getValue());
			// Only the first admin may register with the admin role: once any ACTIVE admin exists,
			// a request with admin.checked true is refused.
			if (getAdmins(users).size() > 0 && roles.getJSONObject("admin").getBoolean("checked")) {
				throw new Exception("Only the first admin can register himself with admin role");
			}
			String email = GenericModelHelper.findProperty("email", user.getProperty()).getValue();
			List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> usersWithSameEmail = core.findNodesByTypesAndOrProperties(null, Arrays.asList(USER),
					FindParameters.convertProperties(Arrays.asList(GenericModelHelper.createProperty("email", email))), Arrays.asList("ACTIVE"), null, null);
			if (usersWithSameEmail.size() >= 1) {
				throw new Exception("User already exist with this email '" + email + "' . Please contact administrator if you have forgotten your password!!!");
			}
			// The plain password is replaced in place by its GindCrypto encryption before anything
			// is stored.
			GenericModelHelper.findProperty("password", user.getProperty()).setValue(GindCrypto.encrypt(GenericModelHelper.findProperty("password", user.getProperty()).getValue()));
			createUserAndCollaboration(user, coreClient, collaborationMetaModel, connectedToMetaModel);
			LOG.info("New Register Name: " + GenericModelHelper.findProperty("name", user.getProperty()).getValue() + " Email: "
					+ GenericModelHelper.findProperty("email", user.getProperty()).getValue());
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return user;
	}

	/**
	 * Each user must hold a roles JSON property such as {"admin":{"checked":true},...}; without
	 * the admin object getJSONObject throws.
	 */
	private List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> getAdmins(List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> users) {
		List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> admins = new ArrayList<>();
		for (fr.belmerix.gind.modeler.genericmodel.GJaxbNode user : users) {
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
	 * Order is required: the collaboration is added first so its name can go into the user's
	 * currentCollaborationName, then the user is saved so it has an id, and only then can the edge
	 * reference both ids. The ids on the passed objects are overwritten with those the server
	 * returns.
	 */
	public static void createUserAndCollaboration(fr.belmerix.gind.modeler.genericmodel.GJaxbNode user, CoreGovClient coreClient, GJaxbNode collaborationMetaModel,
			GJaxbEdge connectedToMetaModel) throws Exception {

		// Add user default collaboration
		fr.belmerix.gind.modeler.genericmodel.GJaxbNode userCollaboration = new fr.belmerix.gind.modeler.genericmodel.GJaxbNode();
		// A random "node_" UUID id is assigned when none is set.
		if (userCollaboration.getId() == null || userCollaboration.getId().isBlank()) {
			userCollaboration.setId("node_" + UUID.randomUUID().toString());
		}
		userCollaboration.setType(collaborationMetaModel.getType());
		userCollaboration.getRole().addAll(collaborationMetaModel.getRole());
		// The workspace name is built from the user's name, e.g. "Admin User" becomes "Admin User
		// WorkSpace".
		GenericModelHelper
				.findProperty("name", userCollaboration.getProperty(), true)
				.setValue(GenericModelHelper.getName(user) + " WorkSpace");
		GJaxbAddNode requestUserCollaboration = new GJaxbAddNode();
		requestUserCollaboration.setNode(userCollaboration);
		requestUserCollaboration.setStatus(GJaxbStatusType.ACTIVE);
		userCollaboration.setId(coreClient.addNode(requestUserCollaboration).getId());

		GenericModelHelper.findProperty("currentCollaborationName", user.getProperty(), true).setValue(GenericModelHelper.getName(userCollaboration));
		GJaxbUpdateNode request = new GJaxbUpdateNode();
		request.setNode(user);
		request.setStatus(GJaxbStatusType.ACTIVE);
		// With createIfNotExist, this update also inserts a user that is not stored yet, as during
		// registration.
		request.setCreateIfNotExist(true);

		GJaxbUpdateNodeResponse response = coreClient.updateNode(request);
		// The server id is stored on the user because the edge request below needs it.
		user.setId(response.getId());

		// Add links between user and his collaboration:
		fr.belmerix.gind.modeler.genericmodel.GJaxbEdge edge = new fr.belmerix.gind.modeler.genericmodel.GJaxbEdge();
		edge.setId("edge_" + UUID.randomUUID().toString());

		edge.setType(connectedToMetaModel.getType());
		edge.getRole().addAll(connectedToMetaModel.getRole());
		// Endpoints are given both as objects on the edge and as ids on the request.
		edge.setSource(user);
		edge.setTarget(userCollaboration);
		GJaxbAddEdge requestEdge = new GJaxbAddEdge();
		requestEdge.setEdge(edge);
		requestEdge.setSourceNodeId(user.getId());
		requestEdge.setTargetNodeId(userCollaboration.getId());
		edge.setId(coreClient.addEdge(requestEdge).getId());
	}

	@GET
	@Path("/users")
	public List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> getUsers(@Auth DWUser user) throws Exception {
		List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> users = null;
		try {
			users = core.findNodesByTypesAndOrProperties(null, Arrays.asList(USER), null, Arrays.asList("ACTIVE"), null, null);
			hidePasswords(users);
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return users;
	}

	/**
	 * Changes the nodes in place; a null list does nothing, and nodes without these properties are
	 * skipped.
	 */
	public static void hidePasswords(List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> users) {
		if (users == null) {
			return;
		}
		for (fr.belmerix.gind.modeler.genericmodel.GJaxbNode node : users) {
			for (String name : Arrays.asList("password", "re-password")) {
				GJaxbProperty p = GenericModelHelper.findProperty(name, node.getProperty());
				if (p != null) {
					p.setValue(null);
				}
			}
		}
	}

	/**
	 * Admin-only; the node id and qid are passed unchanged to core.deleteNode, and any failure
	 * becomes a 500.
	 */
	@RolesAllowed("admin")
	@DELETE
	@Path("/users/{id}")
	public GJaxbRemoveNodeResponse deleteUser(@Auth DWUser user, @PathParam("id") String id, @QueryParam("qid") String qid) throws Exception {
		GJaxbRemoveNodeResponse response = null;
		// An assert only runs when JVM assertions are enabled.
		assert (user != null && user.getPassword() != null); // Check if user connected
		try {
			System.out.println("id = " + id);
			System.out.println("qId = " + qid);
			response = core.deleteNode(user, id, qid);
		} catch (Exception e) {
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}
		return response;
	}

	/**
	 * Builds a zip in three steps: the user node as pretty-printed XML, then each non-hidden file
	 * under the user's pictures folder, then a stream that writes them. Non-admins may export only
	 * their own user.
	 */
	@GET
	@Path("/export/{userId}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	public Response export(@Auth DWUser user, @PathParam("userId") String userId, @QueryParam("userqId") String userqId, @QueryParam("userName") String userName)
			throws Exception {
		jakarta.ws.rs.core.Response response = null;
		try {
			// 1)Export user:
			String shortUserId = userqId;
			// Cuts a qualified id at "_c__", e.g. "node_a_c__b" becomes "node_a"; a marker at
			// index 0 is not cut, because the test is > 0.
			if (shortUserId.indexOf("_c__") > 0) {
				shortUserId = shortUserId.substring(0, shortUserId.indexOf("_c__"));
			}
			if (!user.isAdmin() && !shortUserId.equals(user.getUserId())) {
				throw new Exception("Insufficient rights to export this user");
			}
			GJaxbGetNode getNode = new GJaxbGetNode();
			getNode.setId(shortUserId);
			fr.belmerix.gind.modeler.genericmodel.GJaxbNode userNode = core.getNode(null, getNode).getNode();

			Document docUser = XMLJAXBContext.getInstance().marshallAnyElement(userNode);
			JSONArray array = new JSONArray();
			final JSONObject fileProject = new JSONObject();

			// The XML entry sits in a folder named like the file, both built from "user_" plus the
			// short id.
			fileProject.put("fileName", (RegExpHelper.toRegexFriendlyName("user_" + shortUserId) + "/" + RegExpHelper.toRegexFriendlyName("user_" + shortUserId)) + ".xml");
			fileProject.put("fileContent", XMLPrettyPrinter.print(docUser).getBytes());
			array.put(fileProject);

			// 2)Export user resources:
			File rootDirectory = new File(ExternalModifierResource.RESOURCES_FOLDER);
			rootDirectory = new File(rootDirectory, "users");
			rootDirectory = new File(rootDirectory, RegExpHelper.toRegexFriendlyName("user_" + shortUserId));
			// Resolves RESOURCES_FOLDER/users/<user folder>/pictures; if it is missing, the zip
			// holds only the XML.
			rootDirectory = new File(rootDirectory, "pictures");

			// Rejects any name starting with ".", for files and for directories, so hidden folders
			// are not entered either.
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
						// listFilesAndDirs also returns directories, so only regular files become
						// entries.
						if (file.isFile()) {
							// Keeps the part of the path between the user folder name and the file
							// name, e.g. ".../user_x/pictures/s/a.png" gives "/pictures/s/";
							// backslashes are then made forward slashes.
							String path = file.getPath().substring(file.getPath().indexOf(RegExpHelper.toRegexFriendlyName("user_" + shortUserId))
									+ RegExpHelper.toRegexFriendlyName("user_" + shortUserId).length(), file.getPath().indexOf(file.getName()));
							path = path.replace("\\", "/");
							fileResources.put("fileName", RegExpHelper.toRegexFriendlyName("user_" + shortUserId) + "/" + path + file.getName());
							fileResources.put("fileContent", FileUtils.readFileToByteArray(file));
							array.put(fileResources);
						}
					}
				}
			}

			// 3) Create the stream:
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
					// Closing the ZipOutputStream writes the zip's central directory and also
					// closes the response stream.
					zos.close();
				}
			};

			// 4)genereate response:
			response = jakarta.ws.rs.core.Response.ok(stream).header("Content-Disposition", "attachment; filename=" + userName + ".zip")
					.header("Content-Transfer-Encoding", "binary").build();

		} catch (Exception e) {
			e.printStackTrace();
			throw new GindWebApplicationException(e, jakarta.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}
		return response;
	}

	// CREATE THE FIRST ADMIN user object
	private fr.belmerix.gind.modeler.genericmodel.GJaxbNode createFirstAdmin(EffectiveMetaModelManager sysMan) throws Exception {
		GJaxbNode userMetaModel = sysMan.getNodesByRoles("user").get(0);
		fr.belmerix.gind.modeler.genericmodel.GJaxbNode firstAdmin = GenericModelHelper.createNodeFromMetaModel(userMetaModel);

		firstAdmin.setId("node_95ab3e09-332f-4662-8e7a-1d10e713247d-rio");
		GenericModelHelper.findProperty("firstName", firstAdmin.getProperty()).setValue("R-IO");
		GenericModelHelper.findProperty("lastName", firstAdmin.getProperty()).setValue("Suite");
		GenericModelHelper.findProperty("theme", firstAdmin.getProperty()).setValue("dark-theme");
		GenericModelHelper.findProperty("name", firstAdmin.getProperty(), true).setValue(
				GenericModelHelper.findProperty("firstName", firstAdmin.getProperty()).getValue() + " " + GenericModelHelper.findProperty("lastName", firstAdmin.getProperty()).getValue());
		GenericModelHelper.findProperty("email", firstAdmin.getProperty()).setValue("admin@platform.example");
		GenericModelHelper.findProperty("password", firstAdmin.getProperty()).setValue(GindCrypto.encrypt("crypto_" + MD5.cryptWithMD5("admin")));
		GenericModelHelper.findProperty("re-password", firstAdmin.getProperty()).setValue("crypto_" + MD5.cryptWithMD5("admin"));
		GenericModelHelper.findProperty("picture", firstAdmin.getProperty())
				.setValue("/r-ioga/webjars/generic-application/generated/app/assets/default-admin-icon.png");

		// The metamodel's default roles JSON must already contain "admin" and "user" objects, or
		// getJSONObject throws.
		JSONObject roles = new JSONObject(GenericModelHelper.findProperty("roles", firstAdmin.getProperty()).getValue());
		roles.getJSONObject("admin").put("checked", true);
		roles.getJSONObject("user").put("checked", true);
		GenericModelHelper.findProperty("roles", firstAdmin.getProperty()).setValue(roles.toString());
		GenericModelHelper.findProperty("activate sounds", firstAdmin.getProperty()).setValue("no");
		createUserAndCollaboration(firstAdmin, coreClient, collaborationMetaModel, connectedToMetaModel);
		return firstAdmin;
	}

	/**
	 * Builds a non-admin user from placeholder name and email values and stores it through
	 * register. The admin check therefore passes, and register encrypts the hashed password, so it
	 * is stored in the same form as the first admin's. A null auth user is passed because register
	 * does not read it.
	 */
	private fr.belmerix.gind.modeler.genericmodel.GJaxbNode createCurrentUser(EffectiveMetaModelManager sysMan) throws Exception {
		GJaxbNode userMetaModel = sysMan.getNodesByRoles("user").get(0);
		fr.belmerix.gind.modeler.genericmodel.GJaxbNode currentUser = GenericModelHelper.createNodeFromMetaModel(userMetaModel);

		GenericModelHelper.findProperty("firstName", currentUser.getProperty()).setValue("${current_user_firstname}");
		GenericModelHelper.findProperty("lastName", currentUser.getProperty()).setValue("${current_user_lastname}");
		GenericModelHelper.findProperty("theme", currentUser.getProperty()).setValue("dark-theme");
		GenericModelHelper.findProperty("name", currentUser.getProperty(), true).setValue(
				GenericModelHelper.findProperty("firstName", currentUser.getProperty()).getValue() + " " + GenericModelHelper.findProperty("lastName", currentUser.getProperty()).getValue());
		GenericModelHelper.findProperty("email", currentUser.getProperty()).setValue("${current_user_email}");
		GenericModelHelper.findProperty("password", currentUser.getProperty()).setValue("crypto_" + MD5.cryptWithMD5("user"));
		GenericModelHelper.findProperty("re-password", currentUser.getProperty()).setValue("crypto_" + MD5.cryptWithMD5("user"));
		GenericModelHelper.findProperty("picture", currentUser.getProperty())
				.setValue("/generic-application/webjars/generic-application/generated/app/assets/default-user-icon.png");

		JSONObject roles = new JSONObject(GenericModelHelper.findProperty("roles", currentUser.getProperty()).getValue());
		roles.getJSONObject("admin").put("checked", false);
		roles.getJSONObject("user").put("checked", true);
		GenericModelHelper.findProperty("roles", currentUser.getProperty()).setValue(roles.toString());
		GenericModelHelper.findProperty("activate sounds", currentUser.getProperty()).setValue("no");
		register(null, currentUser);
		return currentUser;
	}

}
