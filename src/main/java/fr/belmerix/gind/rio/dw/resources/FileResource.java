/*
 * Reads and stores files under ExternalModifierResource.RESOURCES_FOLDER for authenticated users.
 * Download turns a webjar URL into a path inside that folder and returns the file text. Upload
 * picks a subfolder from the request data and the user's current collaboration and knowledge
 * space, writes the stream there and builds the matching URL. The application name set at
 * construction prefixes every URL that upload returns.
 */
package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.commons.utils.io.FileUtil;
import fr.belmerix.gind.commons.utils.lang.ArrayHelper;
import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.bundles.modifier.ExternalModifierResource;
import fr.belmerix.gind.generic.application.users.DWUser;

import io.dropwizard.auth.Auth;
import io.swagger.annotations.Api;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONObject;

@Path("/{app}/generic-application/file")
@Api(value = "/file")
public class FileResource {

	private static final String RESOURCES_FOLDER_WEBJAR_URLS = "/webjars/resourcesFolder/";

	public static List<String> AUTHORIZED_IMAGE_EXTENSIONS = Arrays.asList(new String[] { "jpeg", "jpg", "png", "svg" });
	public static List<String> AUTHORIZED_TEXT_EXTENSIONS = Arrays.asList(new String[] { "xml", "json", "txt" });

	/**
	 * Holds the seven extensions from the image and text lists together; upload checks the
	 * lowercased extension against it.
	 */
	public static List<String> AUTHORIZED_EXTENSIONS = Arrays.asList(ArrayHelper.mergeArrays(AUTHORIZED_IMAGE_EXTENSIONS.toArray(new String[AUTHORIZED_IMAGE_EXTENSIONS.size()]),
			AUTHORIZED_TEXT_EXTENSIONS.toArray(new String[AUTHORIZED_TEXT_EXTENSIONS.size()])));

	private String applicationName = null;

	public FileResource(String applicationName) {
		this.applicationName = applicationName;
	}

	@GET
	@Path("/download")
	public String download(@Auth DWUser user, @QueryParam("resourceUrl") String resourceUrl) throws Exception {
		// Everything after the webjar marker is taken as a path relative to the resources folder,
		// so ".../webjars/resourcesFolder/ks/a.txt" reads RESOURCES_FOLDER/ks/a.txt.
		String validUrl = resourceUrl.substring(resourceUrl.indexOf(RESOURCES_FOLDER_WEBJAR_URLS) + RESOURCES_FOLDER_WEBJAR_URLS.length(), resourceUrl.length());
		validUrl = ExternalModifierResource.RESOURCES_FOLDER + "/" + validUrl;
		File rsc = new File(validUrl);
		String buffer = null;
		// Only files inside the resources folder may be read
		if (rsc.exists() && rsc.getCanonicalPath().startsWith(new File(ExternalModifierResource.RESOURCES_FOLDER).getCanonicalPath() + File.separator)) {
			buffer = FileUtil.getContents(rsc);
		}
		// The result is null when the file does not exist or its canonical path is not strictly
		// inside the resources folder.
		return buffer;
	}

	/*
	 * Stores an uploaded file under the resources folder and returns the URL to reach it.
	 */
	@POST
	@Path("/upload")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public String upload(@Auth DWUser user, @FormDataParam("file") InputStream is, @FormDataParam("file") FormDataContentDisposition fileDetail, @QueryParam("data") String data)
			throws Exception {
		System.out.println("\n\n*************************** upload *******************\n\n");
		String url = null;
		try {
			String fileName = fileDetail.getFileName();
			String extension = null;
			if (fileName.lastIndexOf(".") > 0) {
				// Takes the text after the last dot, so "photo.tar.png" gives "png".
				extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
			}
			String category = null;
			String nodeId = null;
			if (data != null) {
				JSONObject d = new JSONObject(data);
				if (d.has("category")) {
					category = d.getString("category");
				}
				if (d.has("nodeId")) {
					nodeId = d.getString("nodeId");
					// A node id such as "abc_c__2" is cut to "abc", so files for that id are
					// stored under "abc".
					if (nodeId.contains("_c__")) {
						nodeId = nodeId.substring(0, nodeId.indexOf("_c__"));
					}
				}
			}
			if (!AUTHORIZED_EXTENSIONS.contains(extension.toLowerCase())) {
				throw new Exception("Extension not take into account: " + extension);
			}
			File rootDirectory = new File(ExternalModifierResource.RESOURCES_FOLDER);
			// User pictures go to users/user_<id>/pictures. Other uploads go to
			// collaboration/knowledgeSpace, with category and nodeId subfolders added only when
			// both are given.
			if ("user".equals(category)) {
				rootDirectory = new File(rootDirectory, "users");
				rootDirectory = new File(rootDirectory, RegExpHelper.toRegexFriendlyName("user_" + user.getUser().getId()));
				rootDirectory = new File(rootDirectory, "pictures");
				url = "/" + applicationName + RESOURCES_FOLDER_WEBJAR_URLS + "users" + "/" + RegExpHelper.toRegexFriendlyName("user_" + user.getUser().getId()) + "/" + "pictures" + "/"
						+ fileName;
			} else {
				if (user.getCurrentKnowledgeSpaceName() != null) {
					rootDirectory = new File(rootDirectory, RegExpHelper.toRegexFriendlyName(user.getCurrentCollaborationName()));
					rootDirectory = new File(rootDirectory, RegExpHelper.toRegexFriendlyName(user.getCurrentKnowledgeSpaceName()));
					if (category != null && nodeId != null) {
						rootDirectory = new File(rootDirectory, RegExpHelper.toRegexFriendlyName(category));
						rootDirectory = new File(rootDirectory, RegExpHelper.toRegexFriendlyName(nodeId));
						url = "/" + applicationName + RESOURCES_FOLDER_WEBJAR_URLS + RegExpHelper.toRegexFriendlyName(user.getCurrentKnowledgeSpaceName()) + "/"
								+ RegExpHelper.toRegexFriendlyName(category) + "/" + RegExpHelper.toRegexFriendlyName(nodeId) + "/" + fileName;
					} else {
						url = "/" + applicationName + RESOURCES_FOLDER_WEBJAR_URLS + RegExpHelper.toRegexFriendlyName(user.getCurrentKnowledgeSpaceName()) + "/" + fileName;
					}
				}
			}
			// The target directory is created before the file, including any missing parent
			// folders.
			rootDirectory.getCanonicalFile().mkdirs();
			// Create file.
			File rsc = new File(rootDirectory.getCanonicalFile(), fileName);
			// The canonical-path check rejects names such as "../x.png" that would resolve outside
			// the chosen directory.
			if (!rsc.getCanonicalPath().startsWith(rootDirectory.getCanonicalPath() + File.separator)) {
				throw new Exception("Invalid file name: " + fileName);
			}
			rsc.createNewFile();
			// Copying replaces any existing file of the same name with the uploaded content.
			FileUtils.copyInputStreamToFile(is, rsc);
		} catch (Exception e) {
			// Any failure inside the block reaches the client as an INTERNAL_SERVER_ERROR that
			// names this method.
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}
		// url stays null when the category is not "user" and the user has no current knowledge
		// space. This check sits outside the try, so its exception is not wrapped.
		if (url == null) {
			throw new Exception("url cannot be null !!!");
		}
		return url;
	}
}
