/*
 * Exposes the authenticated user's chat over REST, scoped to that user's current collaboration and
 * knowledge space. Each endpoint reads those two names from the DWUser and delegates to
 * ChatService. Most endpoints first resolve the caller into a ChatService.Author through author(),
 * while attachment download and transcription pass only the scope. Service results are returned as
 * JSON strings, and the attachment endpoint streams a file with headers chosen from its MIME type.
 * Audio transcription goes to a ChatTranscriber built on the system client rather than to the chat
 * service.
 */
package fr.belmerix.gind.rio.dw.resources.chat;

import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.rio.dw.resources.gov.CoreResource;
import fr.belmerix.gind.rio.dw.resources.gov.SystemResource;
import fr.belmerix.gind.websocket.command.WebsocketCommand;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MediaType;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * Chat endpoints for the current collaboration and knowledge space of the authenticated user.
 */
@Path("/{app}/generic-application/chat")
@Produces(MediaType.APPLICATION_JSON)
public class ChatResource {

	private final ChatService service;
	private final ChatTranscriber transcriber;
	private final SystemResource systemResource;

	public ChatResource(Configuration conf, CoreResource coreResource, SystemResource systemResource, WebsocketCommand websocket) {
		// The chat service comes from ChatService.getInstance with the core client and websocket
		// command, while the transcriber and the person lookup in author() use the system
		// resource.
		this.service = ChatService.getInstance(conf, coreResource.getCoreClient(), websocket);
		this.transcriber = new ChatTranscriber(systemResource.getSystemClient());
		this.systemResource = systemResource;
	}

	/**
	 * Builds the message author from the user id plus a person node in the current scope. The
	 * associated-person lookup runs first, and only when it yields null does a lookup by the
	 * firstName and lastName properties follow. The Author is created even if both lookups give
	 * null.
	 */
	private ChatService.Author author(DWUser user) throws Exception {
		String coll = user.getCurrentCollaborationName();
		String ks = user.getCurrentKnowledgeSpaceName();
		GJaxbNode person = systemResource.findAssociatedPerson(user.getUserId(), coll, ks);
		if (person == null) {
			person = service.findPersonByName(coll, ks, user.getPropertyValue("firstName"), user.getPropertyValue("lastName"));
		}
		return new ChatService.Author(user.getUserId(), person);
	}

	/** Chat state of the current knowledge space for the authenticated user. */
	@GET
	public String get(@Auth DWUser user) throws Exception {
		// WebApplicationException is rethrown unchanged so its HTTP status survives, and any other
		// exception goes to manageError. Null is returned only if that call comes back without
		// throwing. Every endpoint except attachment uses this same pattern.
		try {
			return service.get(author(user), user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName()).toString();
		} catch (Exception ex) {
			if (ex instanceof WebApplicationException)
				throw ex;
			GindWebApplicationException.manageError(ex, this);
			return null;
		}
	}

	/** Messages of one group; {@code before} and {@code limit} select the page. */
	@GET
	@Path("/messages")
	public String messages(@Auth DWUser user, @QueryParam("group") String group, @QueryParam("before") Long before,
			@QueryParam("limit") @DefaultValue("100") int limit) throws Exception {
		try {
			// before is a boxed Long, so an absent query parameter reaches the service as null,
			// and limit falls back to 100 when omitted.
			return service.messages(author(user), user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), group, before,
					limit).toString();
		} catch (Exception ex) {
			if (ex instanceof WebApplicationException)
				throw ex;
			GindWebApplicationException.manageError(ex, this);
			return null;
		}
	}

	/** Posts a message ({ group, text, attachments }). */
	@POST
	@Path("/messages")
	@Consumes(MediaType.APPLICATION_JSON)
	public String post(@Auth DWUser user, String body) throws Exception {
		try {
			// A null or blank body is parsed as {}, so group defaults to all, text to the empty
			// string, and attachments to null, since optJSONArray gives null for a missing key.
			JSONObject json = new JSONObject(body == null || body.isBlank() ? "{}" : body);
			return service.post(author(user), user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(),
					json.optString("group", "all"), json.optString("text", ""), json.optJSONArray("attachments")).toString();
		} catch (Exception ex) {
			if (ex instanceof WebApplicationException)
				throw ex;
			GindWebApplicationException.manageError(ex, this);
			return null;
		}
	}

	/** Marks a group as read. */
	@POST
	@Path("/read")
	@Consumes(MediaType.APPLICATION_JSON)
	public String read(@Auth DWUser user, String body) throws Exception {
		try {
			JSONObject json = new JSONObject(body == null || body.isBlank() ? "{}" : body);
			service.markRead(author(user), user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(),
					json.optString("group", "all"));
			// Marking a group read returns no service result, so the client gets a fixed
			// {"ok":true} acknowledgement.
			return new JSONObject().put("ok", true).toString();
		} catch (Exception ex) {
			if (ex instanceof WebApplicationException)
				throw ex;
			GindWebApplicationException.manageError(ex, this);
			return null;
		}
	}

	/** Uploads an attachment. Raw body; filename and content type come as query/header. */
	@POST
	@Path("/attachments")
	@Consumes(MediaType.WILDCARD)
	public String upload(@Auth DWUser user, @QueryParam("name") String name, @HeaderParam(HttpHeaders.CONTENT_TYPE) String mime,
			InputStream body) throws Exception {
		try {
			// The raw request stream, the name query parameter and the Content-Type header are
			// passed straight through, and either string is null when the client omits it.
			return service.upload(author(user), user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), name,
					mime, body).toString();
		} catch (Exception ex) {
			if (ex instanceof WebApplicationException)
				throw ex;
			GindWebApplicationException.manageError(ex, this);
			return null;
		}
	}

	/** Downloads an attachment. */
	@GET
	@Path("/attachments/{id}")
	@Produces(MediaType.WILDCARD)
	public jakarta.ws.rs.core.Response attachment(@Auth DWUser user, @PathParam("id") String id) throws Exception {
		// The service result is read by position: index 0 holds the stored File, 1 the original
		// file name and 2 the MIME type. A null result means no such attachment and yields 404. No
		// author is resolved here, only the current scope.
		Object[] attachment = service.attachment(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), id);
		if (attachment == null) {
			return jakarta.ws.rs.core.Response.status(jakarta.ws.rs.core.Response.Status.NOT_FOUND).build();
		}
		java.io.File file = (java.io.File) attachment[0];
		String original = (String) attachment[1];
		String mime = (String) attachment[2];
		// Images, audio, video and PDF are served inline; anything else as a download.
		boolean inline = mime.startsWith("image/") || mime.startsWith("audio/") || mime.startsWith("video/") || mime.equals("application/pdf");
		// The file name is sent in the encoded filename* form. URLEncoder turns spaces into +,
		// which would stay literal there, so they are rewritten as %20; for example, report 1.pdf
		// becomes report%201.pdf. Cache-Control allows private caching for 86400 seconds, one day.
		return jakarta.ws.rs.core.Response.ok(file, mime).header(HttpHeaders.CONTENT_LENGTH, file.length())
				.header(HttpHeaders.CONTENT_DISPOSITION, (inline ? "inline" : "attachment") + "; filename*=UTF-8''"
						+ java.net.URLEncoder.encode(original, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20"))
				.header(HttpHeaders.CACHE_CONTROL, "private, max-age=86400").build();
	}

	/** Transcribes an uploaded audio body into text. */
	@POST
	@Path("/transcribe")
	@Consumes(MediaType.WILDCARD)
	public String transcribe(@Auth DWUser user, @QueryParam("language") String language,
			@HeaderParam(HttpHeaders.CONTENT_TYPE) String mime, InputStream body) throws Exception {
		try {
			// Reads at most 25 MiB plus one byte.
			byte[] audio = body.readNBytes(26214401);
			return transcriber.transcribe(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), audio, mime,
					language).toString();
		} catch (Exception ex) {
			if (ex instanceof WebApplicationException)
				throw ex;
			GindWebApplicationException.manageError(ex, this);
			return null;
		}
	}
}
