package fr.belmerix.gind.rio.dw.resources.chat;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.Sorts;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.eventtype.GJaxbTopicDefinition;
import fr.belmerix.gind.generic.application.websocket.pubsub.TopicManager;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.storage.mongodb.StorageImpl;
import fr.belmerix.gind.websocket.command.WebsocketCommand;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

import jakarta.ws.rs.ForbiddenException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Project chat service, scoped on a (collaboration name, knowledge space name) project. Humans and R-IO (an author
 * without person node) post messages on groups.<br>
 * <br>
 * Groups are computed from the collaboration model on each call, never stored:
 * <ul>
 * <li>"all" : every person of the project,</li>
 * <li>"role:<role id>" : one group per role of the model, members being the persons having the role.</li>
 * </ul>
 * Messages, reads and attachments metadata are stored in Mongo (collections "chatMessages", "chatReads",
 * "chatAttachments"). After persistence, each message is published through {@link WebsocketCommand} on the CHAT topic
 * of its project. Attachment files are stored under "../chatAttachments/<collab>/<ks>/".
 */
public class ChatService {

	private static final Logger LOG = LoggerFactory.getLogger(ChatService.class.getName());

	public static final String ALL_GROUP = "all";
	public static final String ROLE_GROUP_PREFIX = "role:";
	public static final String RIO_NAME = "R-IO";

	public static final String MESSAGES = "chatMessages";
	public static final String READS = "chatReads";
	public static final String ATTACHMENTS = "chatAttachments";

	public static final String ATTACHMENTS_FOLDER = "../chatAttachments/";

	/** Max attachment size : 20MB. */
	public static final long MAX_ATTACHMENT_SIZE = 20L * 1024 * 1024;
	/** Max message text length, in characters. */
	public static final int MAX_TEXT_LENGTH = 10000;

	/**
	 * Lazily set by getInstance; later calls keep the first instance and ignore their own
	 * arguments.
	 */
	private static ChatService INSTANCE = null;

	private final Map<String, Object> mongoContext;
	private final WebsocketCommand websocket;
	private final CoreGov coreClient;
	private MongoDatabase database = null;

	/**
	 * Single shared instance, created on the first call.
	 */
	public static synchronized ChatService getInstance(Configuration conf, CoreGov coreClient, WebsocketCommand websocket) {
		// Synchronized, so concurrent first calls still create a single instance.
		if (INSTANCE == null) {
			INSTANCE = new ChatService(conf, coreClient, websocket);
		}
		return INSTANCE;
	}

	private ChatService(Configuration conf, CoreGov coreClient, WebsocketCommand websocket) {
		// Copied so that later changes to the configuration map do not alter the Mongo settings
		// used when the client is first created.
		this.mongoContext = new HashMap<>(conf.getProperties());
		this.coreClient = coreClient;
		this.websocket = websocket;
	}

	/**
	 * The chat author : a human participant (with a person node) or R-IO itself (person id null).
	 */
	public static class Author {
		/** User id of the author. */
		public final String userId;
		/** Person node id of the human, null for R-IO. */
		public final String personId;
		/** Displayed name. */
		public final String name;

		public Author(String userId, GJaxbNode person) {
			this.userId = userId;
			this.personId = person == null ? null : person.getId();
			this.name = person == null ? RIO_NAME : personName(person);
		}

		public boolean isRio() {
			return personId == null;
		}

		public JSONObject toJSON() {
			return new JSONObject().put("userId", userId).put("personId", personId == null ? JSONObject.NULL : personId).put("name", name)
					.put("rio", isRio());
		}
	}

	/**
	 * A chat group : visibility rule + its members (person id -> displayed name).
	 */
	private static class Group {
		final String id;
		final String name;
		final String kind;
		final Map<String, String> members = new LinkedHashMap<>();

		Group(String id, String name, String kind) {
			this.id = id;
			this.name = name;
			this.kind = kind;
		}
	}

	/**
	 * Computes the visibility groups of a project from its collaboration model, queried on CORE : one group for all the
	 * persons, plus one per role, whose members are the persons connected to it.
	 */
	private List<Group> groups(String collaborationName, String knowledgeSpaceName) throws Exception {
		// Labels are passed through toRegexFriendlyName before being embedded in backquotes; the
		// optional match keeps persons that have no role, so they still land in the "all" group.
		String query = "match (p:`" + RegExpHelper.toRegexFriendlyName(collaborationName) + "`:`"
				+ RegExpHelper.toRegexFriendlyName(knowledgeSpaceName) + "`:`" + GenericModelHelper.collab("Person") + "`)"
				+ " optional match (p)-[h:`" + GenericModelHelper.collab("Has") + "`]->(r:`" + GenericModelHelper.collab("Role")
				+ "`) return p, h, r";
		GJaxbQuery q = new GJaxbQuery();
		q.setQuery(query);
		q.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		q.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		q.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		GJaxbQueryResponse resp = coreClient.query(q);

		Group all = new Group(ALL_GROUP, "All", "all");
		Map<String, Group> roles = new LinkedHashMap<>();
		// An empty or missing response yields only the "all" group, with no members.
		GJaxbGenericModel model = resp.getSingle() == null ? null : resp.getSingle().getGenericModel();
		if (model != null) {
			Map<String, GJaxbNode> persons = new LinkedHashMap<>();
			Map<String, GJaxbNode> roleNodes = new LinkedHashMap<>();
			for (GJaxbNode n : model.getNode()) {
				if (GenericModelHelper.collab("Person").equals(n.getType())) {
					persons.put(n.getId(), n);
				} else if (GenericModelHelper.collab("Role").equals(n.getType())) {
					roleNodes.put(n.getId(), n);
				}
			}
			// Members are inserted in case-insensitive name order; the LinkedHashMap keeps that
			// order for the JSON output.
			persons.values().stream().sorted((a, b) -> personName(a).compareToIgnoreCase(personName(b)))
					.forEach(person -> all.members.put(person.getId(), personName(person)));
			roleNodes.values().stream().sorted((a, b) -> nameOf(a).compareToIgnoreCase(nameOf(b)))
					.forEach(r -> roles.put(r.getId(), new Group(ROLE_GROUP_PREFIX + r.getId(), nameOf(r), "role")));
			// role members : the persons connected to the role through Has edges
			for (GJaxbEdge e : model.getEdge()) {
				// Edges are not filtered by type here; any edge from a known person to a known
				// role makes the person a member.
				if (e.getSource() == null || e.getTarget() == null) {
					continue;
				}
				Group g = roles.get(e.getTarget().getId());
				GJaxbNode p = persons.get(e.getSource().getId());
				if (g != null && p != null) {
					g.members.put(p.getId(), personName(p));
				}
			}
		}
		List<Group> res = new ArrayList<>();
		res.add(all);
		res.addAll(roles.values());
		return res;
	}

	/**
	 * The modeling person matching exactly a given first name and last name (case-insensitive, trimmed), null if none or
	 * several.
	 */
	public GJaxbNode findPersonByName(String collaborationName, String knowledgeSpaceName, String firstName, String lastName)
			throws Exception {
		// Blank names never match, which avoids matching persons whose name properties are missing
		// and coalesced to ''.
		if (firstName == null || lastName == null || firstName.isBlank() || lastName.isBlank()) {
			return null;
		}
		String query = "match (p:`" + RegExpHelper.toRegexFriendlyName(collaborationName) + "`:`"
				+ RegExpHelper.toRegexFriendlyName(knowledgeSpaceName) + "`:`" + GenericModelHelper.collab("Person")
				+ "`) where toLower(trim(coalesce(p.property_firstName, ''))) = " + cypherString(firstName.strip().toLowerCase())
				+ " and toLower(trim(coalesce(p.property_lastName, ''))) = " + cypherString(lastName.strip().toLowerCase())
				+ " return p";
		GJaxbQuery q = new GJaxbQuery();
		q.setQuery(query);
		q.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
		q.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		q.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
		GJaxbQueryResponse resp = coreClient.query(q);
		GJaxbGenericModel model = resp.getSingle() == null ? null : resp.getSingle().getGenericModel();
		// Zero or several matches both return null, so an ambiguous name never resolves to a
		// person.
		return model != null && model.getNode().size() == 1 ? model.getNode().get(0) : null;
	}

	private static String cypherString(String value) {
		// Backslashes are escaped before quotes; the reverse order would double the backslashes
		// added for the quotes.
		return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	/**
	 * The groups visible to an author : all, plus the role groups where he is a member. R-IO sees every group.
	 */
	private List<Group> visibleGroups(Author author, String collaborationName, String knowledgeSpaceName) throws Exception {
		List<Group> res = new ArrayList<>();
		for (Group g : groups(collaborationName, knowledgeSpaceName)) {
			// A human whose personId is null would match no role group, but such an author is R-IO
			// and already sees everything.
			if (author.isRio() || ALL_GROUP.equals(g.id) || g.members.containsKey(author.personId)) {
				res.add(g);
			}
		}
		return res;
	}

	/**
	 * Checks that a group of the project is visible to an author, returns it. 403 if not.
	 */
	private Group checkVisible(Author author, String collaborationName, String knowledgeSpaceName, String groupId) throws Exception {
		for (Group g : visibleGroups(author, collaborationName, knowledgeSpaceName)) {
			if (g.id.equals(groupId)) {
				return g;
			}
		}
		// Both an unknown group and a group the author may not see give the same 403, so the error
		// does not reveal whether a role group exists.
		throw new ForbiddenException("Unknown chat group for " + author.name + ": " + groupId);
	}

	/**
	 * The chat overview of an author : his accessible groups (with their members), per group the unread messages count and
	 * the last message.
	 */
	public JSONObject get(Author author, String collaborationName, String knowledgeSpaceName) throws Exception {
		JSONArray groups = new JSONArray();
		for (Group g : visibleGroups(author, collaborationName, knowledgeSpaceName)) {
			JSONArray members = new JSONArray();
			g.members.forEach((id, name) -> members.put(new JSONObject().put("personId", id).put("name", name)));

			// One query for the last message and one count per visible group, each run on every
			// overview call.
			Document last = messages().find(useCase(collaborationName, knowledgeSpaceName, g.id))
					.sort(Sorts.descending("date")).first();

			groups.put(new JSONObject().put("id", g.id).put("name", g.name).put("kind", g.kind).put("members", members)
					.put("unread", unread(author, collaborationName, knowledgeSpaceName, g.id))
					.put("lastMessage", last == null ? JSONObject.NULL : toJSON(last)));
		}
		return new JSONObject().put("collaborationName", collaborationName).put("knowledgeSpaceName", knowledgeSpaceName)
				.put("me", author.toJSON()).put("groups", groups);
	}

	/**
	 * The latest messages of a group, chronological order, optionally older than a date (pagination).
	 */
	public JSONArray messages(Author author, String collaborationName, String knowledgeSpaceName, String groupId, Long before,
			int limit) throws Exception {
		checkVisible(author, collaborationName, knowledgeSpaceName, groupId);
		Bson filter = useCase(collaborationName, knowledgeSpaceName, groupId);
		// Strictly older than before, so passing the date of the oldest shown message does not
		// repeat it; messages sharing that exact millisecond are skipped.
		if (before != null) {
			filter = Filters.and(filter, Filters.lt("date", before));
		}
		List<Document> docs = new ArrayList<>();
		// The limit is clamped to 1..500, e.g. 0 becomes 1 and 1000 becomes 500. The newest are
		// fetched first and then reversed below, so the page holds the latest messages in
		// chronological order.
		messages().find(filter).sort(Sorts.descending("date")).limit(Math.max(1, Math.min(limit, 500))).into(docs);
		JSONArray res = new JSONArray();
		for (int i = docs.size() - 1; i >= 0; i--) {
			res.put(toJSON(docs.get(i)));
		}
		return res;
	}

	/**
	 * Posts a message (text and/or already uploaded attachments) on a group. Persists, broadcasts it to the connected
	 * clients of the case through the CHAT websocket topic, and marks the group as read for the author.
	 */
	public JSONObject post(Author author, String collaborationName, String knowledgeSpaceName, String groupId, String text,
			JSONArray attachmentIds) throws Exception {
		Group group = checkVisible(author, collaborationName, knowledgeSpaceName, groupId);

		// Null text counts as empty; length is checked after stripping, so surrounding whitespace
		// does not count toward MAX_TEXT_LENGTH.
		text = text == null ? "" : text.strip();
		if (text.length() > MAX_TEXT_LENGTH) {
			throw new IllegalArgumentException("Message too long (" + text.length() + " characters, " + MAX_TEXT_LENGTH + " at most)");
		}
		List<Document> attachments = new ArrayList<>();
		if (attachmentIds != null) {
			for (int i = 0; i < attachmentIds.length(); i++) {
				// Attachments are looked up within the same project, so an id uploaded to another
				// project is rejected as unknown. Only a copy of the metadata is embedded in the
				// message.
				Document a = attachments().find(Filters.and(Filters.eq("id", attachmentIds.getString(i)),
						Filters.eq("collaborationName", collaborationName), Filters.eq("knowledgeSpaceName", knowledgeSpaceName))).first();
				if (a == null) {
					throw new IllegalArgumentException("Unknown attachment: " + attachmentIds.getString(i));
				}
				attachments.add(
						new Document("id", a.getString("id")).append("name", a.getString("name")).append("mime", a.getString("mime"))
								.append("size", a.get("size")));
			}
		}
		// Checked after attachments are resolved: a message made only of attachments is accepted.
		if (text.isEmpty() && attachments.isEmpty()) {
			throw new IllegalArgumentException("Empty message");
		}
		long now = System.currentTimeMillis();
		Document doc = new Document("id", UUID.randomUUID().toString()).append("collaborationName", collaborationName)
				.append("knowledgeSpaceName", knowledgeSpaceName).append("group", group.id).append("groupName", group.name)
				.append("authorUserId", author.userId).append("authorPersonId", author.personId).append("authorName", author.name)
				.append("text", text).append("attachments", attachments).append("date", now);
		messages().insertOne(doc);
		// Uses the message date as lastRead, and unread() counts only dates strictly greater, so
		// the author's own post is never counted. Mongo write failures propagate before the
		// broadcast.
		markRead(author, collaborationName, knowledgeSpaceName, group.id, now);

		JSONObject message = toJSON(doc);
		// Broadcast happens only after the insert succeeds; a broadcast failure is logged and does
		// not fail the post.
		broadcast(collaborationName, knowledgeSpaceName, message);
		LOG.info("Chat {}/{} [{}] {}: {} ({} attachment(s))", collaborationName, knowledgeSpaceName, group.name, author.name,
				text.length() > 80 ? text.substring(0, 80) + "..." : text, attachments.size());
		return message;
	}

	/**
	 * Marks a group as read for an author.
	 */
	public void markRead(Author author, String collaborationName, String knowledgeSpaceName, String groupId) throws Exception {
		checkVisible(author, collaborationName, knowledgeSpaceName, groupId);
		markRead(author, collaborationName, knowledgeSpaceName, groupId, System.currentTimeMillis());
	}

	private void markRead(Author author, String collaborationName, String knowledgeSpaceName, String groupId, long date) {
		// The key matches the upsert document fields, so each (project, group, user) has at most
		// one read record; a later call overwrites lastRead even with an older date.
		Bson key = Filters.and(useCase(collaborationName, knowledgeSpaceName, groupId), Filters.eq("userId", author.userId));
		reads().replaceOne(key, new Document("collaborationName", collaborationName).append("knowledgeSpaceName", knowledgeSpaceName)
				.append("group", groupId).append("userId", author.userId).append("lastRead", date), new ReplaceOptions().upsert(true));
	}

	/**
	 * Messages of a group newer than the last read one, not posted by the author himself.
	 */
	private long unread(Author author, String collaborationName, String knowledgeSpaceName, String groupId) {
		Document read = reads().find(Filters.and(useCase(collaborationName, knowledgeSpaceName, groupId), Filters.eq("userId", author.userId))).first();
		// No read record counts every message since epoch 0 as unread, except the author's own.
		long lastRead = read == null ? 0 : read.get("lastRead", Number.class).longValue();
		return messages().countDocuments(Filters.and(useCase(collaborationName, knowledgeSpaceName, groupId), Filters.gt("date", lastRead),
				Filters.ne("authorUserId", author.userId)));
	}

	/**
	 * Uploads an attachment : stored on disk under the case folder, metadata in Mongo ; referenced later when posting a
	 * message.
	 */
	public JSONObject upload(Author author, String collaborationName, String knowledgeSpaceName, String name, String mime,
			InputStream body) throws Exception {
		// The client name is sanitized for metadata only; the file on disk is named by the random
		// id, so the name never reaches the path.
		String safeName = safeName(name);
		String id = UUID.randomUUID().toString();
		File folder = folder(collaborationName, knowledgeSpaceName);
		folder.mkdirs();
		Path file = new File(folder, id).toPath();

		// the size is checked while streaming, whatever length the client declared
		long size = copyLimited(body, file, MAX_ATTACHMENT_SIZE);
		if (size > MAX_ATTACHMENT_SIZE) {
			Files.deleteIfExists(file);
			throw new IllegalArgumentException(
					"Attachment too big (" + (size / (1024 * 1024)) + " MB, " + (MAX_ATTACHMENT_SIZE / (1024 * 1024)) + " MB at most)");
		}
		// A zero-byte body still creates the file, which is removed here.
		if (size == 0) {
			Files.deleteIfExists(file);
			throw new IllegalArgumentException("Empty attachment");
		}
		// A missing, blank or generic octet-stream type is guessed from the extension; otherwise
		// parameters are dropped, e.g. "text/plain; charset=utf-8" becomes "text/plain".
		String type = mime == null || mime.isBlank() || mime.startsWith("application/octet-stream") ? guessMime(safeName)
				: mime.split(";")[0].trim();
		Document doc = new Document("id", id).append("collaborationName", collaborationName).append("knowledgeSpaceName", knowledgeSpaceName)
				.append("name", safeName).append("mime", type).append("size", size).append("uploadedBy", author.userId)
				.append("date", System.currentTimeMillis());
		attachments().insertOne(doc);
		return new JSONObject().put("id", id).put("name", safeName).put("mime", type).put("size", size);
	}

	/**
	 * Attachment metadata + its file, for a download. null if unknown, project mismatch or file missing.
	 */
	public Object[] attachment(String collaborationName, String knowledgeSpaceName, String id) {
		Document a = attachments().find(Filters.and(Filters.eq("id", id), Filters.eq("collaborationName", collaborationName),
				Filters.eq("knowledgeSpaceName", knowledgeSpaceName))).first();
		if (a == null) {
			return null;
		}
		File file = new File(folder(collaborationName, knowledgeSpaceName), a.getString("id"));
		// Returns {File, display name, mime}; null also when the metadata exists but the file was
		// removed from disk.
		return file.isFile() ? new Object[] { file, a.getString("name"), a.getString("mime") } : null;
	}

	/**
	 * Copies a stream into a file, stopping (and returning the actual size) as soon as the limit is exceeded.
	 */
	static long copyLimited(InputStream in, Path file, long max) throws IOException {
		long total = 0;
		byte[] buffer = new byte[64 * 1024];
		try (OutputStream out = Files.newOutputStream(file)) {
			// Stops on -1 and also on a 0 read, which InputStream only returns for a zero-length
			// buffer.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
				total += n;
				// total is returned above the limit so the caller can tell an oversized upload
				// from one of exactly max bytes.
				if (total > max) {
					break;
				}
			}
		}
		return total;
	}

	private static File folder(String collaborationName, String knowledgeSpaceName) {
		return new File(ATTACHMENTS_FOLDER + RegExpHelper.toRegexFriendlyName(collaborationName) + "/"
				+ RegExpHelper.toRegexFriendlyName(knowledgeSpaceName));
	}

	/**
	 * A file name safe for disk storage and HTTP header (no path, no control characters, no quotes), bounded length.
	 */
	static String safeName(String name) {
		// Backslashes become slashes before getName, so "C:\\dir\\a.txt" keeps only "a.txt" on any
		// platform.
		String n = name == null ? "" : new File(name.replace('\\', '/')).getName();
		n = n.replaceAll("[\\p{Cntrl}<>:\"/|?*]", "_").strip();
		if (n.isEmpty() || n.equals(".") || n.equals("..")) {
			n = "attachment";
		}
		// Keeps the last 150 characters so the extension survives, e.g. a 200-character name loses
		// its first 50.
		return n.length() > 150 ? n.substring(n.length() - 150) : n;
	}

	/**
	 * Mime type by file extension, for the uploads arriving without (or with a generic) Content-Type.
	 */
	static String guessMime(String name) {
		// A name ending with a dot gives an empty extension, which maps to octet-stream.
		String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
		switch (ext) {
		case "jpg", "jpeg":
			return "image/jpeg";
		case "png":
			return "image/png";
		case "gif":
			return "image/gif";
		case "webp":
			return "image/webp";
		case "pdf":
			return "application/pdf";
		case "txt":
			return "text/plain";
		case "webm":
			return "audio/webm";
		case "mp4":
			return "video/mp4";
		default:
			return "application/octet-stream";
		}
	}

	private static Bson useCase(String collaborationName, String knowledgeSpaceName, String groupId) {
		return Filters.and(Filters.eq("collaborationName", collaborationName), Filters.eq("knowledgeSpaceName", knowledgeSpaceName),
				Filters.eq("group", groupId));
	}

	private static JSONObject toJSON(Document doc) {
		JSONArray attachments = new JSONArray();
		List<Document> list = doc.getList("attachments", Document.class);
		if (list != null) {
			for (Document a : list) {
				attachments.put(new JSONObject().put("id", a.getString("id")).put("name", a.getString("name"))
						.put("mime", a.getString("mime")).put("size", a.get("size", Number.class).longValue()));
			}
		}
		long date = doc.get("date", Number.class).longValue();
		return new JSONObject().put("id", doc.getString("id")).put("group", doc.getString("group"))
				.put("groupName", doc.getString("groupName"))
				.put("author",
						new JSONObject().put("userId", doc.getString("authorUserId")).put("personId",
								doc.getString("authorPersonId") == null ? JSONObject.NULL : doc.getString("authorPersonId")).put("name",
								doc.getString("authorName")).put("rio", doc.getString("authorPersonId") == null))
				.put("text", doc.getString("text")).put("attachments", attachments).put("date", date)
				.put("isoDate", Instant.ofEpochMilli(date).toString());
	}

	/**
	 * First + last name of a person node ("firstName" + "lastName" properties), falls back on its model name.
	 */
	static String personName(GJaxbNode person) {
		String first = property(person, "firstName");
		String last = property(person, "lastName");
		// Either part may be missing; "Ann" alone gives "Ann" once stripped, and neither gives the
		// node name.
		String full = ((first == null ? "" : first) + " " + (last == null ? "" : last)).strip();
		return full.isEmpty() ? nameOf(person) : full;
	}

	private static String nameOf(GJaxbNode node) {
		String name = GenericModelHelper.getName(node);
		// Falls back on the node id so every group and member always has a non-blank display name.
		return name == null || name.isBlank() ? node.getId() : name;
	}

	private static String property(GJaxbNode node, String name) {
		GJaxbProperty p = GenericModelHelper.findProperty(name, node.getProperty());
		return p == null || p.getValue() == null || p.getValue().isBlank() ? null : p.getValue().strip();
	}

	/**
	 * Publishes a freshly persisted message on the case chat topic : {@link WebsocketCommand} broadcasts it to every session of
	 * the case.
	 */
	private void broadcast(String collaborationName, String knowledgeSpaceName, JSONObject message) {
		// With no websocket the message is still stored, just not pushed to clients.
		if (websocket == null) {
			return;
		}
		try {
			GJaxbGetResult result = new GJaxbGetResult();
			result.setWebsocketId(topic(collaborationName, knowledgeSpaceName));
			result.setJsonResult(new JSONObject().put("event", new JSONObject().put("chatMessage", message)).toString());
			websocket.getResult(result);
		} catch (Exception e) {
			LOG.warn("Chat message not broadcast: " + e.getMessage());
		}
	}

	public static String topic(String collaborationName, String knowledgeSpaceName) {
		return TopicManager.getTopic(GJaxbTopicDefinition.CHAT, collaborationName, knowledgeSpaceName);
	}

	/**
	 * Synchronized so that concurrent first calls create a single Mongo client and run index
	 * creation once.
	 */
	private synchronized MongoDatabase database() {
		if (this.database == null) {
			MongoClient client = StorageImpl.createMongoClient(mongoContext);
			this.database = client.getDatabase((String) mongoContext.get("mongodb-database-name"));
			// Index creation failure is only logged; queries still work, just unindexed.
			try {
				this.database.getCollection(MESSAGES).createIndex(Indexes.ascending("collaborationName", "knowledgeSpaceName", "group", "date"));
				this.database.getCollection(READS).createIndex(Indexes.ascending("collaborationName", "knowledgeSpaceName", "group", "userId"));
				this.database.getCollection(ATTACHMENTS).createIndex(Indexes.ascending("id"));
			} catch (Exception e) {
				LOG.warn("Chat indexes not created: " + e.getMessage());
			}
		}
		return this.database;
	}

	private MongoCollection<Document> messages() {
		return database().getCollection(MESSAGES);
	}

	private MongoCollection<Document> reads() {
		return database().getCollection(READS);
	}

	private MongoCollection<Document> attachments() {
		return database().getCollection(ATTACHMENTS);
	}

}
