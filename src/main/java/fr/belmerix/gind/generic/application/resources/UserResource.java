/*
 * Exposes REST endpoints under an application path for user accounts: token login,
 * self-registration, admin listing and deletion, and zip export of a user's stored data. The
 * constructor resolves meta-model entries by role, looks up an existing default admin by name and,
 * when configured, creates one. Registration and default-admin setup both go through
 * createUserAndCollaboration, which saves a workspace collaboration node, then the user node, then
 * an edge linking them through the governance core client. Lookups and deletion go through the
 * shared CoreResource. The default admin is kept in a static field shared by all instances.
 */
package fr.belmerix.gind.generic.application.resources;

import fr.belmerix.gind.commons.utils.crypt.AES;
import fr.belmerix.gind.commons.utils.crypt.MD5;
import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.generic.application.ApplicationContext;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.bundles.modifier.ExternalModifierResource;
import fr.belmerix.gind.generic.application.resources.gov.CoreResource;
import fr.belmerix.gind.generic.application.resources.gov.bo.FindParameters;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core_gov.GJaxbAddEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNode;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNodeResponse;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.metamodel.GJaxbEdge;
import fr.belmerix.gind.modeler.metamodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.EffectiveMetaModelManager;
import fr.belmerix.gind.models.generic.modeler.GenericModelHelper;
import fr.gind.emac.gov.core_gov.AddEdgeFault;
import fr.gind.emac.gov.core_gov.AddNodeFault;

import io.dropwizard.auth.Auth;
import io.dropwizard.auth.AuthenticationException;
import io.swagger.annotations.Api;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.security.RolesAllowed;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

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

	/**
	 * Client for the governance core service, built in the constructor from the governance
	 * property.
	 */
	private CoreGovClient coreClient = null;
	private CoreResource core = null;
	private ApplicationContext applicationContext = null;

	/**
	 * Meta-model entries taken as the first result for their role; the collaboration and
	 * connected_to entries give the type and roles of the nodes and edges created for each user.
	 */
	private GJaxbNode collaborationMetaModel = null;
	private GJaxbNode knowledgeSpaceMetaModel = null;
	private GJaxbEdge connectedToMetaModel = null;
	/**
	 * Static, so once set by any instance it is seen by all; stays null until found or created in
	 * the constructor.
	 */
	private static fr.belmerix.gind.modeler.genericmodel.GJaxbNode DEFAULT_ADMIN = null;

	/* ************************************************************************************************************* */

	public UserResource(ApplicationContext applicationContext, Configuration conf, CoreResource core) throws Exception {
		this.applicationContext = applicationContext;
		// Every occurrence of /gov in the property is replaced by /gov_core; a missing property
		// leaves null, and calling replace on it throws NullPointerException and aborts
		// construction.
		this.coreClient = new CoreGovClient(((String) conf.getProperties().get("governance")).replace("/gov", "/gov_core"));
		this.core = core;
		EffectiveMetaModelManager manager = new EffectiveMetaModelManager(this.applicationContext.getSystem());
		// Takes the first entry returned for each role, so the order the manager returns entries
		// decides which one is used.
		this.collaborationMetaModel = manager.getNodesByRoles("collaboration").get(0);
		this.knowledgeSpaceMetaModel = manager.getNodesByRoles("knowledge_space").get(0);
		this.connectedToMetaModel = manager.getEdgesByRoles("connected_to").get(0);

		GJaxbProperty prop = GenericModelHelper.createProperty("name", "R-IO Suite");
		// Searches active user nodes matching the default admin's name property; the first hit is
		// reused as DEFAULT_ADMIN.
		List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> users = core.findNodesByRolesAndOrProperties(null, Arrays.asList("user"), FindParameters.convertProperties(Arrays.asList(prop)), "ACTIF");

		if (users != null && users.size() > 0) {
			LOG.debug("Default admin already exist !!!");
			DEFAULT_ADMIN = users.get(0);
		}

		// Boolean.valueOf is true only for the text true, ignoring case; a missing property gives
		// false, so no admin is created.
		if (DEFAULT_ADMIN == null && Boolean.valueOf((String) conf.getProperties().get("defaultAdmin"))) {
			DEFAULT_ADMIN = createFirstAdmin(manager);
		}

	}

	public fr.belmerix.gind.modeler.genericmodel.GJaxbNode getDefaultAdmin() {
		return DEFAULT_ADMIN;
	}

	/**
	 * Decrypts the plain-text token with AES into email:password, then requires exactly one active
	 * user with that email whose password property equals the decoded password. Unknown email,
	 * several matches or a wrong password raise AuthenticationException; every error goes to
	 * manageError, and null is returned when that call does not throw.
	 */
	@POST
	@Path("/login")
	@Consumes(MediaType.TEXT_PLAIN)
	public fr.belmerix.gind.modeler.genericmodel.GJaxbNode login(@Auth Optional<DWUser> userOpt, String token) throws Exception {
		LOG.debug("try to log with token");
		try {
			// check username / password
			System.out.println("token received");
			String decoded = new AES().decrypt(token);
			// indexOf gives -1 when there is no colon and 0 when the email is empty; both return
			// null without any lookup.
			int i = decoded.indexOf(':');
			if (i <= 0)
				return null;
			String email = decoded.substring(0, i);
			String password = decoded.substring(i + 1);

			List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> users = core.findNodesByRolesAndOrProperties(null, Arrays.asList("user"),
					FindParameters.convertProperties(Arrays.asList(GenericModelHelper.createProperty("email", email))), "ACTIF");

			if (users == null || users.size() == 0)
				throw new AuthenticationException("User not registered. Email '" + email + "' is unknown !!!");
			if (users.size() > 1)
				throw new AuthenticationException("Several users are registered from email '" + email + "' . Please contact administrator!!!");
			fr.belmerix.gind.modeler.genericmodel.GJaxbNode user = users.get(0);
			// Exact string comparison with the stored property value, so the token must carry the
			// password in the same form the property holds.
			if (!GenericModelHelper.findProperty("password", user.getProperty()).getValue().equals(password))
				throw new AuthenticationException("Valid email '" + email + "' but Invalid password!!!");

			LOG.info("Login Successful --> user is: " + GenericModelHelper.findProperty("name", user.getProperty()).getValue() + " email: "
					+ GenericModelHelper.findProperty("email", user.getProperty()).getValue());

			return user;

		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return null;
	}

	/**
	 * Rejects an admin-role request once any active user exists and rejects an email already held
	 * by an active user, then saves the user with its workspace. Errors go to manageError; the
	 * passed node is returned, with its id set only when saving succeeded.
	 */
	@POST
	@Path("/register")
	public fr.belmerix.gind.modeler.genericmodel.GJaxbNode register(@Auth Optional<DWUser> userOpt, fr.belmerix.gind.modeler.genericmodel.GJaxbNode user) throws Exception {
		GJaxbAddNodeResponse response = null;
		try {

			// check if it's the first user / admin
			List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> users = core.findNodesByRolesAndOrProperties(null, Arrays.asList("user"), null, "ACTIF");
			// The roles property must hold JSON text or the JSONObject constructor throws.
			JSONObject roles = new JSONObject(GenericModelHelper.findProperty("roles", user.getProperty()).getValue());

			// Short-circuit: with no active users the admin key is not read, so the first
			// registrant may mark themselves admin; afterwards roles must contain an admin object
			// with a checked boolean or getJSONObject throws.
			if (!users.isEmpty() && roles.getJSONObject("admin").getBoolean("checked")) {
				throw new Exception("Only the first user can register himself with admin role");
			}

			// check if not already registred
			String email = GenericModelHelper.findProperty("email", user.getProperty()).getValue();
			List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> usersWithSameEmail = core.findNodesByRolesAndOrProperties(null, Arrays.asList("user"),
					FindParameters.convertProperties(Arrays.asList(GenericModelHelper.createProperty("email", email))), "ACTIF");
			// Any existing active match blocks registration, unlike login, which reports several
			// matches separately.
			if (usersWithSameEmail.size() >= 1)
				throw new Exception("User already exist with this email '" + email + "' . Please contact administrator if you have forgotten your password!!!");

			createUserAndCollaboration(user, coreClient, collaborationMetaModel, connectedToMetaModel);

			LOG.info("New Register Name: " + GenericModelHelper.findProperty("name", user.getProperty()).getValue() + " Email: "
					+ GenericModelHelper.findProperty("email", user.getProperty()).getValue());
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return user;
	}

	/* ************************************************************************************************************* */

	public static void createUserAndCollaboration(fr.belmerix.gind.modeler.genericmodel.GJaxbNode user, CoreGovClient cGovClient, GJaxbNode collaborationMetaModel, GJaxbEdge connectedToMetaModel) throws AddNodeFault, AddEdgeFault {
		// create the default collaboration of user
		fr.belmerix.gind.modeler.genericmodel.GJaxbNode userCollaboration = new fr.belmerix.gind.modeler.genericmodel.GJaxbNode();
		// Provisional id; it is replaced below by the id addNode returns.
		userCollaboration.setId("node_" + UUID.randomUUID().toString());
		userCollaboration.setType(collaborationMetaModel.getType());
		userCollaboration.getRole().addAll(collaborationMetaModel.getRole());
		// Workspace name is the user's name plus " WorkSpace", e.g. a user named Ana Lee gets "Ana
		// Lee WorkSpace".
		GenericModelHelper.findProperty("name", userCollaboration.getProperty(), true).setValue(GenericModelHelper.getName(user) + " WorkSpace");

		GJaxbAddNode requestUserCollaboration = new GJaxbAddNode();
		requestUserCollaboration.setNode(userCollaboration);
		// The collaboration is saved first so its name can be stored in the user's
		// currentCollaborationName before the user node itself is saved.
		userCollaboration.setId(cGovClient.addNode(requestUserCollaboration).getId());
		// complete user info
		GenericModelHelper.findProperty("currentCollaborationName", user.getProperty(), true).setValue(GenericModelHelper.getName(userCollaboration));

		// save user
		GJaxbAddNode request = new GJaxbAddNode();
		request.setNode(user);
		GJaxbAddNodeResponse response = cGovClient.addNode(request);
		// The server-assigned id overwrites the user's id; the edge request needs it as the source
		// id.
		user.setId(response.getId());

		// call the core server
		fr.belmerix.gind.modeler.genericmodel.GJaxbEdge edge = new fr.belmerix.gind.modeler.genericmodel.GJaxbEdge();
		// The edge runs from user to collaboration; the ids are set both on the edge's source and
		// target and explicitly in the request.
		edge.setId("edge_" + UUID.randomUUID().toString());
		edge.setType(connectedToMetaModel.getType());
		edge.getRole().addAll(connectedToMetaModel.getRole());
		edge.setSource(user);
		edge.setTarget(userCollaboration);

		GJaxbAddEdge requestEdge = new GJaxbAddEdge();
		requestEdge.setEdge(edge);
		requestEdge.setSourceNodeId(user.getId());
		requestEdge.setTargetNodeId(userCollaboration.getId());
		edge.setId(cGovClient.addEdge(requestEdge).getId());
	}

	/**
	 * Admin-only list of all active user nodes; on error manageError is called and null is
	 * returned when it does not throw.
	 */
	@RolesAllowed({ "admin" })
	@GET
	@Path("/users")
	public List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> getUsers(@Auth DWUser user) throws Exception {
		List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> users = null;
		try {
			users = core.findNodesByRolesAndOrProperties(null, Arrays.asList("user"), null, "ACTIF");
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return users;
	}

	/**
	 * Admin-only; passes the caller, the path id and the qid query value to core.deleteNode and
	 * wraps any failure in a GindWebApplicationException with status 500.
	 */
	@RolesAllowed({ "admin" })
	@DELETE
	@Path("/users/{id}")
	public fr.belmerix.gind.modeler.genericmodel.GJaxbNode deleteUser(@Auth DWUser user, @PathParam("id") String id, @QueryParam("qid") String qid) throws Exception {
		fr.belmerix.gind.modeler.genericmodel.GJaxbNode response = null;
		// Checked only when the JVM runs with assertions enabled.
		assert user != null && user.getPassword() != null;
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
	 * Collects zip entries in memory, the user node marshalled to pretty-printed XML plus each
	 * non-hidden file under the user's pictures folder, and streams them as a zip named after
	 * userName. Only admins or the user whose id matches may export; any failure becomes a 500
	 * GindWebApplicationException.
	 */
	@GET
	@Path("/export/{userId}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces({ MediaType.APPLICATION_OCTET_STREAM })
	public Response export(@Auth DWUser user, @PathParam("userId") String userId, @QueryParam("userqId") String userqId, @QueryParam("userName") String userName) throws Exception {
		Response response = null;

		try {

			// userqId may carry a _c__ suffix that is cut off, e.g. u42_c__abc gives u42; a suffix
			// at index 0 is kept since indexOf must be above 0, and a null userqId throws.
			String shortUserId = userqId;
			if (shortUserId.indexOf("_c__") > 0)
				shortUserId = shortUserId.substring(0, shortUserId.indexOf("_c__"));
			if (!user.isAdmin() && !shortUserId.equals(user.getUserId()))
				throw new Exception("Insufficient rights to export this user");

			// The short id is passed for both id arguments.
			fr.belmerix.gind.modeler.genericmodel.GJaxbNode userNode = core.getNode(null, shortUserId, shortUserId);

			Document docUser = XMLJAXBContext.getInstance().marshallAnyElement(userNode);

			JSONArray array = new JSONArray();

			// user description file
			JSONObject fileProject = new JSONObject();

			// Entries are rooted at a folder F named from user_<id> made regex-friendly, with the
			// XML stored as F/F.xml.
			fileProject.put("fileName", RegExpHelper.toRegexFriendlyName("user_" + shortUserId) + "/" + RegExpHelper.toRegexFriendlyName("user_" + shortUserId) + ".xml");
			fileProject.put("fileContent", XMLPrettyPrinter.print(docUser).getBytes());
			array.put(fileProject);

			// Pictures are read from RESOURCES_FOLDER/users/F/pictures.
			File rootDirectory = new File(ExternalModifierResource.RESOURCES_FOLDER);
			rootDirectory = new File(rootDirectory, "users");
			rootDirectory = new File(rootDirectory, RegExpHelper.toRegexFriendlyName("user_" + shortUserId));
			rootDirectory = new File(rootDirectory, "pictures");

			// skip hidden files and directories
			IOFileFilter filter = new IOFileFilter() {

				// Names starting with a dot are rejected; the same filter serves for files and
				// directories, so hidden folders are not descended into.
				@Override
				public boolean accept(File dir, String name) {
					if (name.startsWith("."))
						return false;
					return true;
				}

				@Override
				public boolean accept(File file) {
					if (file.getName().startsWith("."))
						return false;
					return true;
				}
			};

			if (rootDirectory.exists() && rootDirectory.isDirectory()) {
				// listFilesAndDirs also returns directories, including the root itself; only
				// regular files become entries.
				Collection<File> files = FileUtils.listFilesAndDirs(rootDirectory, filter, filter);
				if (files != null && files.size() > 0) {
					for (File file : files) {
						JSONObject fileResources = new JSONObject();
						if (file.isFile()) {

							// Keeps the directory part between the folder name F and the file
							// name, so entry names follow the layout below the user folder.
							String path = file.getPath().substring(file.getPath().indexOf(RegExpHelper.toRegexFriendlyName("user_" + shortUserId))
									+ RegExpHelper.toRegexFriendlyName("user_" + shortUserId).length(), file.getPath().indexOf(file.getName()));

							// Backslash separators are turned into slashes so zip entry names stay
							// the same on every platform.
							path = path.replace("\\", "/");

							fileResources.put("fileName", RegExpHelper.toRegexFriendlyName("user_" + shortUserId) + "/" + path + file.getName());
							fileResources.put("fileContent", FileUtils.readFileToByteArray(file));

							array.put(fileResources);
						}
					}
				}
			}

			// Runs when the response body is written; every file was already read into the array,
			// so this only copies bytes.
			StreamingOutput stream = new StreamingOutput() {
				@Override
				public void write(OutputStream output) throws IOException, WebApplicationException {
					ZipOutputStream zos = new ZipOutputStream(output);

					for (int i = 0; i < array.length(); i++) {
						ZipEntry ze = new ZipEntry(array.getJSONObject(i).getString("fileName"));
						zos.putNextEntry(ze);
						// The content was stored as a byte array in the JSONObject and is cast
						// back here.
						zos.write((byte[]) array.getJSONObject(i).get("fileContent"));
						zos.closeEntry();
					}
					zos.flush();
					// Closing writes the zip's central directory and also closes the response
					// output stream.
					zos.close();
				}
			};

			// The download file name is userName plus .zip; a null userName gives null.zip.
			response = Response.ok(stream).header("Content-Disposition", "attachment; filename=" + userName + ".zip").header("Content-Transfer-Encoding", "binary").build();

		} catch (Exception e) {
			e.printStackTrace();
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}

		return response;
	}

	/**
	 * Builds a user node from the first user-role meta-model, fills name, email, a
	 * crypto_-prefixed MD5 password hash, picture, both roles checked and sounds off, then saves
	 * it with its workspace through createUserAndCollaboration.
	 */
	private fr.belmerix.gind.modeler.genericmodel.GJaxbNode createFirstAdmin(EffectiveMetaModelManager sysMan) throws Exception {
		GJaxbNode userMetaModel = sysMan.getNodesByRoles("user").get(0);

		// create the default admin
		fr.belmerix.gind.modeler.genericmodel.GJaxbNode firstAdmin = GenericModelHelper.createNodeFromMetaModel(userMetaModel);
		GenericModelHelper.findProperty("firstName", firstAdmin.getProperty()).setValue("R-IO");
		GenericModelHelper.findProperty("lastName", firstAdmin.getProperty()).setValue("Suite");
		// The name is first and last name joined by a space, so it matches the name the
		// constructor searches for.
		GenericModelHelper.findProperty("name", firstAdmin.getProperty(), true)
				.setValue(GenericModelHelper.findProperty("firstName", firstAdmin.getProperty()).getValue() + " " + GenericModelHelper.findProperty("lastName", firstAdmin.getProperty()).getValue());
		GenericModelHelper.findProperty("email", firstAdmin.getProperty()).setValue("admin@company.example");
		GenericModelHelper.findProperty("password", firstAdmin.getProperty()).setValue("crypto_" + MD5.cryptWithMD5("admin"));
		GenericModelHelper.findProperty("re-password", firstAdmin.getProperty()).setValue("crypto_" + MD5.cryptWithMD5("admin"));
		GenericModelHelper.findProperty("picture", firstAdmin.getProperty())
				.setValue("/generic-application/webjars/generic-application/generated/app/assets/default-admin-icon.png");

		/* fill default roles */
		JSONObject roles = new JSONObject(GenericModelHelper.findProperty("roles", firstAdmin.getProperty()).getValue());
		// The roles JSON comes from the node's default property value and must already hold admin
		// and user objects; both get checked set to true and the JSON text is written back.
		roles.getJSONObject("admin").put("checked", true);
		roles.getJSONObject("user").put("checked", true);
		GenericModelHelper.findProperty("roles", firstAdmin.getProperty()).setValue(roles.toString());

		/* fill default Activate Sounds */
		GenericModelHelper.findProperty("activate sounds", firstAdmin.getProperty()).setValue("no");

		// save the default admin
		createUserAndCollaboration(firstAdmin, coreClient, collaborationMetaModel, connectedToMetaModel);

		return firstAdmin;
	}

}
