/*
 * Exposes an authenticated POST endpoint that turns a person JSON record and its roles into a
 * stored GLB avatar file and returns its web URL. A style plan is built first: deterministic role
 * colors keyed by the sorted role set, held in a static cache per collaboration and knowledge
 * space, optionally enriched with AI-generated costume textures and an AI face analysis, then
 * completed with height, weight and silhouette inferred from person properties. That plan drives
 * one of two builders: an external Blender process running a classpath script, tried first, and a
 * pure-Java parametric mesh builder used when Blender is disabled, absent or fails. Files land
 * under the resources folder, in per-person node folders and in per-role-set role-style folders
 * shared by a space, whose web paths are rebuilt from the same sanitized names.
 */
package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.commons.utils.RIOConstant;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.ai.chatbot.client.AIChatbotClient;
import fr.belmerix.gind.gov.ai.chatbot.service.util.PhotosHelper;
import fr.belmerix.gind.gov.ai_chatbot.AiChatbot;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPictures;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPicturesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbPictureInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQuery;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQueryOnPictures;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.rio.dw.resources.gov.ProjectResource;

import io.dropwizard.auth.Auth;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/{app}/generic-application/person-3d-model")
public class Person3DModelResource {
	private static final Logger LOG = LoggerFactory.getLogger(Person3DModelResource.class);
	/**
	 * Upper bound of 4 MiB (4,194,304 bytes) for a face image file read from disk; data URIs are
	 * bounded separately at twice this value in base64 characters.
	 */
	private static final int MAX_FACE_IMAGE_BYTES = 4 * 1024 * 1024;
	/**
	 * Static, so every instance and request shares it. Keys are an optional "collaboration|space|"
	 * prefix plus the role style key; only plans carrying both texture URLs are stored, and
	 * entries are always handed out as copies.
	 */
	private static final Map<String, JSONObject> ROLE_STYLE_CACHE = new ConcurrentHashMap<>();

	private final String applicationName;
	private final AiChatbot chatbot;
	private final ProjectResource projectResource;

	@Inject
	public Person3DModelResource(Configuration conf, String applicationName, ProjectResource projectResource) throws Exception {
		this.applicationName = applicationName;
		// The chatbot client endpoint is derived from the "governance" configuration property by
		// replacing "/gov" with "/GovAIChatbot".
		this.chatbot = AIChatbotClient.createClient(((String) conf.getProperties().get("governance")).replace("/gov", "/GovAIChatbot"));
		this.projectResource = projectResource;
	}

	@POST
	@Path("/generate")
	@Consumes("application/json")
	@Produces("application/json")
	public String generate(@Auth DWUser user, String body) throws Exception {
		try {
			JSONObject request = new JSONObject(body);
			JSONObject person = request.getJSONObject("person");
			JSONArray roles = request.optJSONArray("roles");
			// Persons without an id fall back to "person", so they share one folder and one
			// orientation.
			String personId = person.optString("id", "person");
			// The file name is fixed, so generating again for the same person overwrites the
			// previous avatar.
			String fileName = "default_avatar_person.glb";
			String collaborationName = request.optString("collaborationName", user != null ? user.getCurrentCollaborationName() : null);
			String knowledgeSpaceName = request.optString("knowledgeSpaceName", user != null ? user.getCurrentKnowledgeSpaceName() : null);
			// A non-admin user may only target their own current collaboration; a blank or absent
			// name passes the check.
			if (user != null && !user.isAdmin() && collaborationName != null && !collaborationName.isBlank() && !collaborationName.equals(user.getCurrentCollaborationName())) {
				throw new Exception("Insufficient rights on collaboration '" + collaborationName + "'");
			}
			File targetDir = createTargetDir(collaborationName, knowledgeSpaceName, personId);
			// The folder was already created by createTargetDir, so both builders can write here
			// directly.
			File target = new File(targetDir, fileName).getCanonicalFile();
			JSONObject avatarStylePlan = createAvatarStylePlan(user, request, person, roles);
			// Added after the plan is built, so it never reaches the role cache; a given person id
			// always yields the same turn angle.
			avatarStylePlan.put("orientationRadians", deterministicOrientationRadians(personId));
			String generator = generateAvatarGlb(collaborationName, knowledgeSpaceName, request, person, roles, avatarStylePlan, target);
			String url = createResourceUrl(knowledgeSpaceName, personId, fileName);
			JSONObject response = new JSONObject();
			response.put("url", url);
			response.put("fileName", fileName);
			response.put("stored", true);
			// True only when the AI face analysis produced a "face" object; role textures alone
			// leave it false.
			response.put("aiStyled", avatarStylePlan.optJSONObject("face") != null);
			response.put("generator", generator);
			return response.toString();
		} catch (Exception e) {
			LOG.error("Unable to generate person 3D model", e);
			GindWebApplicationException.manageError(e, this);
			throw e;
		}
	}

	/**
	 * Returns "blender" or "java", naming the builder that wrote the target file.
	 */
	private String generateAvatarGlb(String collaborationName, String knowledgeSpaceName, JSONObject request, JSONObject person, JSONArray roles, JSONObject avatarStylePlan, File target) throws Exception {
		// Texture files are looked up before Blender runs; either may be null, in which case the
		// Blender script gets no path for that garment.
		File torsoTextureFile = roleStyleTextureFile(collaborationName, knowledgeSpaceName, avatarStylePlan, "torso_texture.png");
		File trousersTextureFile = roleStyleTextureFile(collaborationName, knowledgeSpaceName, avatarStylePlan, "trousers_texture.png");
		// Blender is skipped when the request sets disableBlenderAvatar; a false return or any
		// exception falls through to the Java builder, so the Java builder writes the file
		// whenever Blender does not.
		if (!request.optBoolean("disableBlenderAvatar", false)) {
			try {
				if (new BlenderPersonGlbBuilder(person, roles, avatarStylePlan, torsoTextureFile, trousersTextureFile).build(target)) {
					return "blender";
				}
			} catch (Exception e) {
				LOG.warn("Unable to generate person 3D model with Blender, using Java fallback", e);
			}
		}
		// The Java builder references textures by URL inside the GLB rather than by file path, so
		// it needs no texture files here.
		Files.write(target.toPath(), new PersonGlbBuilder(person, roles, avatarStylePlan).build());
		return "java";
	}

	/**
	 * Resolves the on-disk file of a cached, AI-generated role-style texture, or
	 * {@code null} when it does not exist or cannot be resolved.
	 */
	private File roleStyleTextureFile(String collaborationName, String knowledgeSpaceName, JSONObject avatarStylePlan, String fileName) {
		try {
			// The key comes from the deterministic plan; a plan without one resolves to no
			// texture.
			String roleStyleKey = avatarStylePlan != null ? avatarStylePlan.optString("roleStyleKey", null) : null;
			if (roleStyleKey == null || roleStyleKey.isBlank()) {
				return null;
			}
			File file = new File(createRoleStyleTargetDir(collaborationName, knowledgeSpaceName, roleStyleKey), fileName);
			// Empty files count as absent, matching the reuse check in createAIRoleStyleTextures.
			return file.isFile() && file.length() > 0 ? file : null;
		} catch (Exception e) {
			LOG.warn("Unable to resolve role style texture file: " + fileName, e);
			return null;
		}
	}

	/**
	 * Starts from the cached or freshly built role plan and adds body inference; if the person has
	 * a face image, it then asks the chatbot for a face description. Any failure in the AI step
	 * returns the plan built so far.
	 */
	private JSONObject createAvatarStylePlan(DWUser user, JSONObject request, JSONObject person, JSONArray roles) {
		JSONObject plan = createDeterministicAvatarStylePlan(user, roles);
		// Run before the AI call so the plan carries height and silhouette even when the AI step
		// is skipped or fails.
		applyBodyInference(user, person, plan);
		String faceImageUrl = findFaceImage(person);
		if (faceImageUrl == null || faceImageUrl.isBlank()) {
			return plan;
		}
		try {
			String systemMessage = "You analyze a face image for a low-poly 3D simulation avatar.\n"
					+ "Return only one valid JSON object. Do not return markdown.\n"
					+ "The JSON object must use this shape:\n"
					+ "{\n"
					+ "  \"face\": {\n"
					+ "    \"skinColor\": \"#RRGGBB\",\n"
					+ "    \"hairColor\": \"#RRGGBB\",\n"
					+ "    \"hairLength\": \"bald|very_short|short|medium|long\",\n"
					+ "    \"hairStyle\": \"none|straight|wavy|curly|tied_back|covered\",\n"
					+ "    \"eyeColor\": \"#RRGGBB\",\n"
					+ "    \"noseShape\": \"small|straight|wide|long|rounded\",\n"
					+ "    \"earShape\": \"small|average|large|covered\",\n"
					+ "    \"mouthShape\": \"thin|average|full\",\n"
					+ "    \"jawShape\": \"soft|square|oval|round\",\n"
					+ "    \"bodyBuild\": \"unknown|slim|average|strong\"\n"
					+ "  }\n"
					+ "}\n"
					+ "Infer only visible face details. Use neutral realistic colors. If unsure, use \"average\" shapes.\n"
					+ "bodyBuild is only a rough visual estimate from the face image; use \"unknown\" if not inferable.\n";
			// The context always comes from the user's current collaboration and space; with a
			// null user this line throws, and the catch returns the deterministic plan.
			GJaxbContext context = AIChatbotClient.createContextFromUserProject(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), projectResource.getSystem().getSystemClient());
			String responseText;
			JSONObject faceImage = createFaceImagePayload(user, faceImageUrl);
			// A readable local file or data URI is sent as picture bytes; otherwise, for example
			// for an http(s) URL or a path that cannot be resolved, only the URL is sent as a JSON
			// user message to the text query.
			if (faceImage != null) {
				GJaxbQueryOnPictures queryOnPictures = new GJaxbQueryOnPictures();
				queryOnPictures.setContext(context);
				queryOnPictures.setSystemMessage(systemMessage);
				GJaxbPictureInput pictureInput = new GJaxbPictureInput();
				pictureInput.setPictureId("face");
				pictureInput.setPictureDataEncodedBase64(faceImage.getString("base64"));
				pictureInput.setPictureMimeType(faceImage.optString("mimeType", "image/jpeg"));
				queryOnPictures.getPictureInput().add(pictureInput);
				responseText = chatbot.queryOnPictures(queryOnPictures).getResponse();
			} else {
				GJaxbQuery query = new GJaxbQuery();
				query.setContext(context);
				query.setSystemMessage(systemMessage);
				query.getUserMessage().add(new JSONObject().put("faceImageUrl", faceImageUrl).toString());
				responseText = chatbot.query(query).getResponse();
			}
			// Free-form AI text is reduced to its outermost JSON object; a parse failure throws
			// and lands in the catch.
			JSONObject aiFacePlan = parseJsonObject(responseText);
			normalizeFacePlan(aiFacePlan);
			// Only the "face" object is taken from the AI answer; any other keys it returns are
			// dropped.
			if (aiFacePlan != null && aiFacePlan.optJSONObject("face") != null) {
				plan.put("face", aiFacePlan.getJSONObject("face"));
				// Run again so an AI bodyBuild of slim or strong changes the estimated weight and
				// silhouette; an explicit weight property still wins.
				applyBodyInference(user, person, plan);
			}
			return plan;
		} catch (Exception e) {
			LOG.warn("Unable to create AI face style plan, using deterministic fallback", e);
			return plan;
		}
	}

	/**
	 * Builds a deterministic, role-based costume palette. The same role
	 * set always yields the same colors. Roles drive the uniform, trousers,
	 * boots, accents and badge colors. Results are cached per role set and space.
	 */
	private JSONObject createDeterministicAvatarStylePlan(DWUser user, JSONArray roles) {
		List<String> roleNames = extractRoleNames(roles);
		String roleStyleKey = roleStyleKey(roleNames);
		// Example: a user in collaboration "C" and space "S" with roles doctor and nurse gives
		// "C|S|doctor|nurse"; with no user the key is just "doctor|nurse".
		String cacheKey = (user != null ? user.getCurrentCollaborationName() + "|" + user.getCurrentKnowledgeSpaceName() + "|" : "") + roleStyleKey;
		JSONObject cached = ROLE_STYLE_CACHE.get(cacheKey);
		if (cached != null) {
			// A copy is returned because callers add orientation, face and body fields to the
			// plan; handing out the cached object would leak those fields into later requests.
			return new JSONObject(cached.toString());
		}
		JSONObject generated = buildDeterministicRoleStyle(roleNames);
		// Best-effort, role-level AI costume textures (shared by the whole role
		// group). Colors stay as deterministic fallbacks when AI is unavailable.
		JSONObject roleTextures = createAIRoleStyleTextures(user, roleNames, roleStyleKey);
		if (roleTextures != null) {
			if (roleTextures.has("torsoTextureUrl")) {
				generated.put("torsoTextureUrl", roleTextures.getString("torsoTextureUrl"));
			}
			if (roleTextures.has("trousersTextureUrl")) {
				generated.put("trousersTextureUrl", roleTextures.getString("trousersTextureUrl"));
			}
		}
		generated.put("roleStyleKey", roleStyleKey);
		generated.put("roleNames", toJsonArray(roleNames));
		normalizeAvatarStylePlan(generated);
		// Cached only when both textures exist, so a role set whose AI textures failed or came
		// back partial is retried on the next request.
		if (generated.has("torsoTextureUrl") && generated.has("trousersTextureUrl")) {
			ROLE_STYLE_CACHE.put(cacheKey, new JSONObject(generated.toString()));
		}
		return new JSONObject(generated.toString());
	}

	/**
	 * Returns (generating them when not yet stored) the two costume textures
	 * shared by every avatar with the same sorted role set:
	 *  - {@code torso_texture.png}: upper body uniform.
	 *  - {@code trousers_texture.png}: trousers.
	 * Stored in a dedicated {@code resources/role-styles/{roleKey}/} folder.
	 * Returns their resource URLs, or {@code null} when none could be produced,
	 * so flat-color fallbacks are kept.
	 */
	private JSONObject createAIRoleStyleTextures(DWUser user, List<String> roleNames, String roleStyleKey) {
		// Without a user there is no collaboration context for the chatbot, so textures are
		// neither reused nor generated.
		if (user == null) {
			return null;
		}
		try {
			File roleStyleDir = createRoleStyleTargetDir(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), roleStyleKey);
			File torsoFile = new File(roleStyleDir, "torso_texture.png");
			File trousersFile = new File(roleStyleDir, "trousers_texture.png");
			// Both files already stored and non-empty: they are reused without calling the
			// chatbot.
			if (torsoFile.isFile() && torsoFile.length() > 0 && trousersFile.isFile() && trousersFile.length() > 0) {
				return new JSONObject()
						.put("torsoTextureUrl", createRoleStyleResourceUrl(user.getCurrentKnowledgeSpaceName(), roleStyleKey, torsoFile.getName()))
						.put("trousersTextureUrl", createRoleStyleResourceUrl(user.getCurrentKnowledgeSpaceName(), roleStyleKey, trousersFile.getName()));
			}
			// One joined role list describes both garments; a single request asks for two pictures
			// identified as "torso" and "trousers".
			String roleDescription = String.join(", ", roleNames);
			GJaxbInventPictures request = new GJaxbInventPictures();
			request.setContext(AIChatbotClient.createContextFromUserProject(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), projectResource.getSystem().getSystemClient()));
			GJaxbInventPictures.PictureInput torsoInput = new GJaxbInventPictures.PictureInput();
			torsoInput.setPictureId("torso");
			torsoInput.setDescription(roleTexturePrompt(roleDescription, "torso without arms/upper body uniform, jacket or shirt"));
			request.getPictureInput().add(torsoInput);
			GJaxbInventPictures.PictureInput trousersInput = new GJaxbInventPictures.PictureInput();
			trousersInput.setPictureId("trousers");
			trousersInput.setDescription(roleTexturePrompt(roleDescription, "trousers/pants"));
			request.getPictureInput().add(trousersInput);
			GJaxbInventPicturesResponse response = chatbot.inventPictures(request);
			if (response == null || response.getPictureOutput().isEmpty()) {
				return null;
			}
			// Reached only once the chatbot has returned at least one picture output.
			Files.createDirectories(roleStyleDir.toPath());
			JSONObject result = new JSONObject();
			for (GJaxbInventPicturesResponse.PictureOutput output : response.getPictureOutput()) {
				boolean isTorso = "torso".equals(output.getPictureId());
				boolean isTrousers = "trousers".equals(output.getPictureId());
				// Outputs with no URL or an unknown id are skipped; a later output with the same
				// id overwrites the file written for the earlier one.
				if (output.getPictureUrl() == null || (!isTorso && !isTrousers)) {
					continue;
				}
				File targetFile = isTorso ? torsoFile : trousersFile;
				// The picture is fetched through PhotosHelper; a null resource or null data leaves
				// that garment without a texture.
				GJaxbExternalResourceType resource = PhotosHelper.uploadUrl(output.getPictureUrl(), output.getPictureId(), "image/png");
				if (resource != null && resource.getData() != null) {
					Files.write(targetFile.toPath(), resource.getData());
					result.put(isTorso ? "torsoTextureUrl" : "trousersTextureUrl", createRoleStyleResourceUrl(user.getCurrentKnowledgeSpaceName(), roleStyleKey, targetFile.getName()));
				}
			}
			// A result with only one texture is still returned and applied, but
			// createDeterministicAvatarStylePlan will not cache it.
			return result.has("torsoTextureUrl") || result.has("trousersTextureUrl") ? result : null;
		} catch (Exception e) {
			LOG.warn("Unable to create AI role avatar costume textures, using flat color fallback", e);
			return null;
		}
	}

	/**
	 * Builds a prompt for a flat, front-facing clothing swatch texture (not a
	 * render of a worn garment): a 2D pattern filling the whole square image.
	 */
	private String roleTexturePrompt(String roleDescription, String garment) {
		return "Flat, front-facing clothing texture swatch for a stylized low-poly 3D avatar, depicting a " + garment + " appropriate for this role: " + roleDescription
				+ ". Fill the entire square image with the fabric pattern, centered and symmetrical, flattening any equipment, badges, stripes or pockets into the graphic itself."
				+ " No human body, no mannequin, no text, no watermark, simple bold shapes, game-asset style.The image must be a PNG with a transparent background.";
	}

	/** Builds a role-specific costume palette with default {@code costumeType}, {@code headgear} and {@code accessory} codes. */
	private JSONObject buildDeterministicRoleStyle(List<String> roleNames) {
		// The hash comes from the lower-cased role key, so the same role set always gets the same
		// palette.
		int hash = Math.abs(roleStyleKey(roleNames).hashCode());
		String[] uniformColors = { "#214A63", "#245A68", "#31516F", "#2C5A48", "#563C62", "#5B4B3A", "#3B5C74" };
		String[] trousersColors = { "#202733", "#28353A", "#2E3440", "#24302C", "#34333A", "#2F2933", "#3A322B" };
		String[] accentColors = { "#2AA0E6", "#E87522", "#46A66E", "#DCA51F", "#C85C5C", "#8B7CE8", "#59AFA5" };
		String[] bootsColors = { "#080808", "#1D1A18", "#20232A", "#241F26", "#252821", "#1B2530", "#2B241D" };
		String[] badgeColors = { "#DCA51F", "#C9D3D9", "#E87522", "#46A66E", "#C85C5C", "#8B7CE8", "#59AFA5" };
		JSONObject plan = new JSONObject();
		// Divisors 1, 7, 13, 19 and 23 read different parts of the hash so the five colors vary
		// separately. Example: hash 100 gives uniform index 100 % 7 = 2, trousers 14 % 7 = 0,
		// accent 7 % 7 = 0, boots 5 % 7 = 5 and badge 4 % 7 = 4.
		plan.put("uniformColor", uniformColors[hash % uniformColors.length]);
		plan.put("trousersColor", trousersColors[(hash / 7) % trousersColors.length]);
		plan.put("accentColor", accentColors[(hash / 13) % accentColors.length]);
		plan.put("bootsColor", bootsColors[(hash / 19) % bootsColors.length]);
		plan.put("badgeColor", badgeColors[(hash / 23) % badgeColors.length]);
		// With these defaults, the Java builder's helmet, cap, stripe, cross, radio and belt
		// branches add no parts.
		plan.put("costumeType", "role_specific");
		plan.put("headgear", "none");
		plan.put("accessory", "none");
		plan.put("roleStyleKey", roleStyleKey(roleNames));
		plan.put("roleNames", toJsonArray(roleNames));
		return plan;
	}

	/** Converts a list of role names into a JSONArray. */
	private JSONArray toJsonArray(List<String> values) {
		JSONArray array = new JSONArray();
		if (values != null) {
			for (String value : values) {
				array.put(value);
			}
		}
		return array;
	}

	/**
	 * Strips an optional ```json or ``` fence, then keeps the text from the first '{' to the last
	 * '}'. Example: "```json\n{\"face\":{}}\n```" becomes {"face":{}}. Null or blank input returns
	 * null; text with no braces reaches the JSONObject constructor unchanged and throws.
	 */
	private JSONObject parseJsonObject(String response) {
		if (response == null || response.isBlank()) {
			return null;
		}
		String json = response.trim();
		if (json.startsWith("```json")) {
			json = json.substring("```json".length(), json.lastIndexOf("```")).trim();
		} else if (json.startsWith("```")) {
			json = json.substring("```".length(), json.lastIndexOf("```")).trim();
		}
		int start = json.indexOf('{');
		int end = json.lastIndexOf('}');
		if (start >= 0 && end > start) {
			json = json.substring(start, end + 1);
		}
		return new JSONObject(json);
	}

	/**
	 * Writes heightMeters rounded to centimetres and a silhouette object holding a type and
	 * approximative_weight rounded to 0.1 kg. Age is measured against the date UseCaseClock gives
	 * for the user's collaboration and space, or against today when there is no user.
	 */
	private void applyBodyInference(DWUser user, JSONObject person, JSONObject plan) {
		float height = normalizedHeightMeters(person);
		Integer age = ageFromBirthdate(person, user == null ? java.time.LocalDate.now() : fr.belmerix.gind.commons.utils.date.UseCaseClock.localDateTime(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName()).toLocalDate());
		Float explicitWeight = nullableNumberProperty(person, "weight");
		// An explicit weight property wins; otherwise weight is estimated from body build, age and
		// height.
		float weight = explicitWeight != null ? explicitWeight : estimateWeight(person, plan, height, age);
		plan.put("heightMeters", Math.round(height * 100f) / 100f);
		plan.put("silhouette", new JSONObject().put("type", inferSilhouette(height, weight, age)).put("approximative_weight", Math.round(weight * 10f) / 10f));
	}

	/**
	 * Looks up height, then taille, then size. Values over 3 are read as centimetres, so 180
	 * becomes 1.80. Missing, unparsable or non-positive values become 1.72, and the result is
	 * clamped to 1.20–2.35, so 0.9 becomes 1.20.
	 */
	private float normalizedHeightMeters(JSONObject person) {
		Float height = nullableNumberProperty(person, "height");
		if (height == null) {
			height = nullableNumberProperty(person, "taille");
		}
		if (height == null) {
			height = nullableNumberProperty(person, "size");
		}
		if (height == null || height <= 0) {
			height = 1.72f;
		}
		if (height > 3f) {
			height = height / 100f;
		}
		return Math.max(1.20f, Math.min(2.35f, height));
	}

	/**
	 * Ages 1 to 15 are always slim. Otherwise BMI decides: 1.80 m and 90 kg gives 27.8, standard;
	 * 95 kg gives 29.3, strong; 60 kg gives 18.5, slim.
	 */
	private String inferSilhouette(float height, float weight, Integer age) {
		float bmi = height > 0 ? weight / (height * height) : 24f;
		if (age != null && age > 0 && age < 16) {
			return "slim";
		}
		if (bmi < 20f) {
			return "slim";
		}
		if (bmi > 28f) {
			return "strong";
		}
		return "standard";
	}

	/**
	 * Only slim and strong from the AI face count; unknown or absent means average. The id-seeded
	 * jitter lies in [-0.9, 0.9] BMI points, so the same person always gets the same weight.
	 * Example: an average adult of 1.72 m gives 23.5 × 2.9584 ≈ 69.5 kg, give or take 2.7 kg, then
	 * clamped to 28–125 kg.
	 */
	private float estimateWeight(JSONObject person, JSONObject plan, float height, Integer age) {
		String bodyBuild = "average";
		JSONObject face = plan != null ? plan.optJSONObject("face") : null;
		if (face != null) {
			bodyBuild = face.optString("bodyBuild", bodyBuild).toLowerCase(java.util.Locale.ROOT);
		}
		if (!bodyBuild.equals("slim") && !bodyBuild.equals("strong")) {
			bodyBuild = "average";
		}
		float bmi = estimatedBmi(bodyBuild, age);
		// Seeds from the top-level id, or from an "id" property when the top level has none.
		float jitter = (stableUnit(person != null ? person.optString("id", propertyValue(person, "id")) : null) * 1.8f) - 0.9f;
		return Math.max(28f, Math.min(125f, (bmi + jitter) * height * height));
	}

	/**
	 * Three age bands: 1–9, 10–15, and everything else including unknown age; each band maps slim,
	 * strong and average to a base BMI.
	 */
	private float estimatedBmi(String bodyBuild, Integer age) {
		if (age != null && age > 0 && age < 10) {
			switch (bodyBuild) {
			case "slim":
				return 14.5f;
			case "strong":
				return 19.0f;
			default:
				return 16.4f;
			}
		}
		if (age != null && age > 0 && age < 16) {
			switch (bodyBuild) {
			case "slim":
				return 17.0f;
			case "strong":
				return 23.0f;
			default:
				return 19.5f;
			}
		}
		switch (bodyBuild) {
		case "slim":
			return 19.5f;
		case "strong":
			return 29.0f;
		default:
			return 23.5f;
		}
	}

	/**
	 * Maps a string's hash to [0, 1] by clearing the sign bit; null or blank seeds use 31, so they
	 * all give the same value.
	 */
	private float stableUnit(String seed) {
		int hash = seed == null || seed.isBlank() ? 31 : seed.hashCode();
		return ((hash & 0x7fffffff) / (float) Integer.MAX_VALUE);
	}

	/**
	 * Returns the whole years between birthdate and today, or null when the birthdate is missing,
	 * unparsable or in the future. Only the yyyy-MM-dd'T'HH:mm:ss form parses, so a bare
	 * "1990-05-01" gives null.
	 */
	private Integer ageFromBirthdate(JSONObject person, java.time.LocalDate today) {
		String birthdate = propertyValue(person, "birthdate");
		if (birthdate == null || birthdate.isBlank()) {
			return null;
		}
		java.time.LocalDate date = parseBirthdate(birthdate.trim());
		if (date == null || date.isAfter(today)) {
			return null;
		}
		return java.time.Period.between(date, today).getYears();
	}

	private java.time.LocalDate parseBirthdate(String birthdate) {
		try {
			return java.time.LocalDateTime.parse(birthdate, java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")).toLocalDate();
		} catch (Exception e) {
			return null;
		}
	}

	private Float nullableNumberProperty(JSONObject person, String name) {
		String value = propertyValue(person, name);
		if (value == null || value.isBlank()) {
			return null;
		}
		try {
			// Commas become dots and every character except digits, dots and minus is removed:
			// "1,80 m" parses as 1.8. A string left empty or malformed throws and gives null.
			return Float.parseFloat(value.replace(",", ".").replaceAll("[^0-9.\\-]", ""));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same parsing as nullableNumberProperty, but returns the fallback instead of null.
	 */
	private float numberProperty(JSONObject person, String name, float fallback) {
		String value = propertyValue(person, name);
		if (value == null || value.isBlank()) {
			return fallback;
		}
		try {
			return Float.parseFloat(value.replace(",", ".").replaceAll("[^0-9.\\-]", ""));
		} catch (Exception e) {
			return fallback;
		}
	}

	/**
	 * Person properties are an array of {name, value} objects; the first case-insensitive name
	 * match wins, even when its value is absent.
	 */
	private String propertyValue(JSONObject person, String name) {
		JSONArray properties = person.optJSONArray("property");
		if (properties == null) {
			return null;
		}
		for (int i = 0; i < properties.length(); i++) {
			JSONObject property = properties.optJSONObject(i);
			if (property == null) {
				continue;
			}
			if (name.equalsIgnoreCase(property.optString("name"))) {
				return property.optString("value", null);
			}
		}
		return null;
	}

	/**
	 * True when both uniformColor and accentColor are #RRGGBB strings; the other colors are not
	 * checked.
	 */
	private boolean isValidAvatarStylePlan(JSONObject plan) {
		if (plan == null) {
			return false;
		}
		return isHexColor(plan.optString("uniformColor", null)) && isHexColor(plan.optString("accentColor", null));
	}

	private boolean isHexColor(String value) {
		return value != null && value.matches("^#[0-9a-fA-F]{6}$");
	}

	/**
	 * Rewrites recognized color values in place as upper-case #RRGGBB; unrecognized values are
	 * left as they were, not removed.
	 */
	private void normalizeAvatarStylePlan(JSONObject plan) {
		if (plan == null) {
			return;
		}
		String[] colorKeys = { "skinColor", "hairColor", "uniformColor", "trousersColor", "bootsColor", "accentColor", "badgeColor" };
		for (String key : colorKeys) {
			String normalized = normalizeColor(plan.optString(key, null));
			if (normalized != null) {
				plan.put(key, normalized);
			}
		}
		normalizeFacePlan(plan);
	}

	/**
	 * Applies the same color rewrite to the face colors, and forces bodyBuild to slim, average,
	 * strong or unknown, so "Athletic" becomes "unknown".
	 */
	private void normalizeFacePlan(JSONObject plan) {
		if (plan == null) {
			return;
		}
		JSONObject face = plan.optJSONObject("face");
		if (face == null) {
			return;
		}
		for (String key : new String[] { "skinColor", "hairColor", "eyeColor" }) {
			String normalized = normalizeColor(face.optString(key, null));
			if (normalized != null) {
				face.put(key, normalized);
			}
		}
		String bodyBuild = face.optString("bodyBuild", "unknown").toLowerCase(java.util.Locale.ROOT);
		if (!bodyBuild.equals("slim") && !bodyBuild.equals("average") && !bodyBuild.equals("strong")) {
			bodyBuild = "unknown";
		}
		face.put("bodyBuild", bodyBuild);
	}

	/**
	 * Accepts #RRGGBB, bare RRGGBB, #RGB and a short list of English color names. Example: "#a3c"
	 * becomes "#AA33CC" and "grey" becomes "#777777"; anything else gives null.
	 */
	private String normalizeColor(String value) {
		if (value == null || value.isBlank()) {
			return null;
		}
		String color = value.trim();
		if (color.matches("^#[0-9a-fA-F]{6}$")) {
			return color.toUpperCase();
		}
		if (color.matches("^[0-9a-fA-F]{6}$")) {
			return "#" + color.toUpperCase();
		}
		if (color.matches("^#[0-9a-fA-F]{3}$")) {
			return ("#" + color.charAt(1) + color.charAt(1) + color.charAt(2) + color.charAt(2) + color.charAt(3) + color.charAt(3)).toUpperCase();
		}
		switch (color.toLowerCase()) {
		case "black":
			return "#111111";
		case "white":
			return "#F4F4F4";
		case "red":
			return "#D92929";
		case "green":
			return "#2D8A4B";
		case "blue":
			return "#1E5DA8";
		case "yellow":
			return "#E5B72E";
		case "orange":
			return "#E87522";
		case "brown":
			return "#6E4A2F";
		case "gray":
		case "grey":
			return "#777777";
		case "navy":
			return "#162E54";
		default:
			return null;
		}
	}

	/**
	 * Case-sensitive substring test; null text always gives false.
	 */
	private boolean containsAny(String text, String... tokens) {
		if (text == null) {
			return false;
		}
		for (String token : tokens) {
			if (text.contains(token)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Deduplicates trimmed names in first-seen order, then sorts them case-insensitively, so
	 * request order does not change the key. Example: Nurse, doctor, Nurse gives [doctor, Nurse].
	 * Missing, empty or nameless roles give the single entry "no-role".
	 */
	private List<String> extractRoleNames(JSONArray roles) {
		if (roles == null || roles.length() == 0) {
			return Collections.singletonList("no-role");
		}
		Set<String> names = new LinkedHashSet<>();
		for (int i = 0; i < roles.length(); i++) {
			JSONObject role = roles.optJSONObject(i);
			String name = extractRoleName(role);
			if (name != null && !name.isBlank()) {
				names.add(name.trim());
			}
		}
		if (names.isEmpty()) {
			names.add("no-role");
		}
		List<String> sorted = new ArrayList<>(names);
		sorted.sort(Comparator.comparing(value -> value.toLowerCase(java.util.Locale.ROOT)));
		return sorted;
	}

	/**
	 * Reads the first non-blank value of a role property named "name", case-insensitive; the
	 * role's top-level fields are not consulted.
	 */
	private String extractRoleName(JSONObject role) {
		if (role == null) {
			return null;
		}
		JSONArray properties = role.optJSONArray("property");
		if (properties != null) {
			for (String key : new String[] { "name" }) {
				for (int i = 0; i < properties.length(); i++) {
					JSONObject property = properties.optJSONObject(i);
					if (property != null && key.equalsIgnoreCase(property.optString("name"))) {
						String value = property.optString("value", null);
						if (value != null && !value.isBlank()) {
							return value;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Lower-cased and joined with "|", for example [doctor, Nurse] gives "doctor|nurse"; it is
	 * used in the cache key and, sanitized, as a folder name.
	 */
	private String roleStyleKey(List<String> roleNames) {
		return String.join("|", roleNames).toLowerCase(java.util.Locale.ROOT);
	}

	/**
	 * Returns {sourceUrl, mimeType, base64} or null; files over MAX_FACE_IMAGE_BYTES, paths that
	 * cannot be resolved and read errors give null, so the caller falls back to a URL-only text
	 * query.
	 */
	private JSONObject createFaceImagePayload(DWUser user, String faceImageUrl) {
		try {
			if (faceImageUrl.startsWith("data:")) {
				return dataUriFaceImagePayload(faceImageUrl);
			}
			File imageFile = resolveFaceImageFile(user, faceImageUrl);
			if (imageFile == null || !imageFile.isFile()) {
				return null;
			}
			if (imageFile.length() > MAX_FACE_IMAGE_BYTES) {
				LOG.warn("Face image is too large for AI avatar analysis: " + imageFile.getAbsolutePath());
				return null;
			}
			byte[] bytes = Files.readAllBytes(imageFile.toPath());
			// probeContentType may return null, which is replaced by application/octet-stream.
			String mimeType = Files.probeContentType(imageFile.toPath());
			return new JSONObject()
					.put("sourceUrl", faceImageUrl)
					.put("mimeType", mimeType != null ? mimeType : "application/octet-stream")
					.put("base64", Base64.getEncoder().encodeToString(bytes));
		} catch (Exception e) {
			LOG.warn("Unable to read face image buffer for AI avatar analysis: " + faceImageUrl, e);
			return null;
		}
	}

	/**
	 * Only base64 data URIs are accepted. Example: "data:image/png;base64,AAAA" yields mime type
	 * image/png and payload AAAA. Payloads over 8,388,608 characters (twice the byte limit) are
	 * rejected.
	 */
	private JSONObject dataUriFaceImagePayload(String faceImageUrl) {
		int comma = faceImageUrl.indexOf(',');
		if (comma < 0) {
			return null;
		}
		String header = faceImageUrl.substring(0, comma);
		String base64 = faceImageUrl.substring(comma + 1);
		if (!header.toLowerCase(java.util.Locale.ROOT).contains(";base64") || base64.length() > MAX_FACE_IMAGE_BYTES * 2) {
			return null;
		}
		// The ";base64" check above guarantees the header holds a ';', so indexOf cannot return -1
		// here.
		String mimeType = header.substring("data:".length(), header.indexOf(';'));
		return new JSONObject().put("sourceUrl", "data-uri").put("mimeType", mimeType).put("base64", base64);
	}

	/**
	 * Remote http(s) URLs are never read from disk. Candidates are tried in order: the string as a
	 * path, the part after the webjars resources prefix under the resources folder, the same part
	 * under the user's collaboration subfolder, and the tail from "share/" on. Each candidate must
	 * pass fileInResourcesFolder.
	 */
	private File resolveFaceImageFile(DWUser user, String faceImageUrl) throws Exception {
		if (faceImageUrl == null || faceImageUrl.isBlank() || faceImageUrl.startsWith("http://") || faceImageUrl.startsWith("https://")) {
			return null;
		}
		File direct = fileInResourcesFolder(new File(faceImageUrl));
		if (direct != null) {
			return direct;
		}
		if (faceImageUrl.contains(RIOConstant.WEBJARS_RESOURCES_FOLDER)) {
			String collaborationName = user != null ? user.getCurrentCollaborationName() : null;
			String resourcePath = faceImageUrl.substring(faceImageUrl.indexOf(RIOConstant.WEBJARS_RESOURCES_FOLDER) + RIOConstant.WEBJARS_RESOURCES_FOLDER.length());
			File directResource = fileInResourcesFolder(new File(RIOConstant.RESOURCES_FOLDER, resourcePath));
			if (directResource != null) {
				return directResource;
			}
			if (collaborationName != null && !collaborationName.isBlank()) {
				File collaborationResource = fileInResourcesFolder(new File(new File(RIOConstant.RESOURCES_FOLDER, RegExpHelper.toRegexFriendlyName(collaborationName)), resourcePath));
				if (collaborationResource != null) {
					return collaborationResource;
				}
			}
			int shareIndex = resourcePath.indexOf("share/");
			if (shareIndex >= 0) {
				File shareResource = fileInResourcesFolder(new File(RIOConstant.RESOURCES_FOLDER, resourcePath.substring(shareIndex)));
				if (shareResource != null) {
					return shareResource;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the canonical form of the given file when it is a regular file
	 * located inside the resources folder, or {@code null} otherwise.
	 */
	private File fileInResourcesFolder(File file) throws Exception {
		// Both paths are canonicalized before the prefix test, so ".." segments and symbolic links
		// are resolved first; a candidate that ends outside the resources folder, or is not a
		// regular file, gives null.
		File base = new File(RIOConstant.RESOURCES_FOLDER).getCanonicalFile();
		File canonical = file.getCanonicalFile();
		if (!canonical.toPath().startsWith(base.toPath()) || !canonical.isFile()) {
			return null;
		}
		return canonical;
	}

	/**
	 * Maps the id hash into [0, 2π]; the same id always faces the same way, and a null id faces
	 * angle 0.
	 */
	private double deterministicOrientationRadians(String personId) {
		int hash = personId != null ? personId.hashCode() : 0;
		double normalized = (hash & 0x7fffffff) / (double) Integer.MAX_VALUE;
		return normalized * Math.PI * 2.0d;
	}

	/**
	 * Follows geolocation.itemView[0].point.pointDefinition.image; any missing link yields null,
	 * and a pointDefinition without an image gives an empty string, which the caller treats like
	 * null.
	 */
	private String findFaceImage(JSONObject person) {
		JSONObject geolocation = person.optJSONObject("geolocation");
		JSONArray itemViews = geolocation != null ? geolocation.optJSONArray("itemView") : null;
		JSONObject itemView = itemViews != null ? itemViews.optJSONObject(0) : null;
		JSONObject point = itemView != null ? itemView.optJSONObject("point") : null;
		JSONObject pointDefinition = point != null ? point.optJSONObject("pointDefinition") : null;
		String faceImage = pointDefinition != null ? pointDefinition.optString("image") : null;
		return faceImage;
	}

	/**
	 * Builds resources/[collaboration]/[space, lower-cased]/resources/node/[personId], each name
	 * passed through toRegexFriendlyName; a blank collaboration or space segment is left out.
	 */
	private File createTargetDir(String collaborationName, String knowledgeSpaceName, String personId) throws Exception {
		File root = new File(RIOConstant.RESOURCES_FOLDER);
		if (collaborationName != null && !collaborationName.isBlank()) {
			root = new File(root, RegExpHelper.toRegexFriendlyName(collaborationName));
		}
		if (knowledgeSpaceName != null && !knowledgeSpaceName.isBlank()) {
			root = new File(root, RegExpHelper.toRegexFriendlyName(knowledgeSpaceName.toLowerCase()));
		}
		root = new File(root, "resources");
		root = new File(root, "node");
		root = new File(root, RegExpHelper.toRegexFriendlyName(personId));
		root.getCanonicalFile().mkdirs();
		return root;
	}

	/**
	 * The web path mirrors the space segment of createTargetDir under the webjars prefix, using
	 * "share" when no space is given; the collaboration does not appear in the URL. Doubled
	 * slashes are collapsed to one.
	 */
	private String createResourceUrl(String knowledgeSpaceName, String personId, String fileName) {
		String knowledgeSpacePath = knowledgeSpaceName != null && !knowledgeSpaceName.isBlank() ? RegExpHelper.toRegexFriendlyName(knowledgeSpaceName.toLowerCase()) : "share";
		return ("/" + applicationName + RIOConstant.WEBJARS_RESOURCES_FOLDER + "/" + knowledgeSpacePath + "/resources/node/" + RegExpHelper.toRegexFriendlyName(personId) + "/" + fileName).replace("//", "/");
	}

	/**
	 * Same layout as createTargetDir but ending in resources/role-styles/[sanitized role key], so
	 * every person with the same role set in a space shares this folder.
	 */
	private File createRoleStyleTargetDir(String collaborationName, String knowledgeSpaceName, String roleStyleKey) throws Exception {
		File root = new File(RIOConstant.RESOURCES_FOLDER);
		if (collaborationName != null && !collaborationName.isBlank()) {
			root = new File(root, RegExpHelper.toRegexFriendlyName(collaborationName));
		}
		if (knowledgeSpaceName != null && !knowledgeSpaceName.isBlank()) {
			root = new File(root, RegExpHelper.toRegexFriendlyName(knowledgeSpaceName.toLowerCase()));
		}
		root = new File(root, "resources");
		root = new File(root, "role-styles");
		root = new File(root, RegExpHelper.toRegexFriendlyName(roleStyleKey));
		root.getCanonicalFile().mkdirs();
		return root;
	}

	private String createRoleStyleResourceUrl(String knowledgeSpaceName, String roleStyleKey, String fileName) {
		String knowledgeSpacePath = knowledgeSpaceName != null && !knowledgeSpaceName.isBlank() ? RegExpHelper.toRegexFriendlyName(knowledgeSpaceName.toLowerCase()) : "share";
		return ("/" + applicationName + RIOConstant.WEBJARS_RESOURCES_FOLDER + "/" + knowledgeSpacePath + "/resources/role-styles/" + RegExpHelper.toRegexFriendlyName(roleStyleKey) + "/" + fileName).replace("//", "/");
	}

	/**
	 * Selects body proportions in the Java builder; NEUTRAL uses values between the other two.
	 */
	private enum BodyProfile {
		MALE, FEMALE, NEUTRAL
	}

	/**
	 * Builds a glTF 2.0 binary avatar in memory from primitive meshes. The constructor does all
	 * the geometry work, creating materials before parts because parts refer to materials by list
	 * index: 0 skin, 1 hair, 2 uniform, 3 trousers, 4 boots, 5 accent, 6 badge, 7 eye white, 8 eye
	 * color and 9 face photo when present. build() then serializes every part into one binary
	 * buffer.
	 */
	private static class PersonGlbBuilder {
		private final JSONObject person;
		private final JSONArray roles;
		private final JSONObject stylePlan;
		private final List<Material> materials = new ArrayList<>();
		private final List<Part> parts = new ArrayList<>();
		/**
		 * Texture URLs in registration order; a texture's index is its
		 * position in this list.
		 */
		private final List<String> textureUrls = new ArrayList<>();
		private final String faceImageUrl;

		PersonGlbBuilder(JSONObject person, JSONArray roles, JSONObject stylePlan) {
			this.person = person;
			this.roles = roles != null ? roles : new JSONArray();
			this.stylePlan = stylePlan;
			// The photo comes from the first non-blank property among these names, not from the
			// geolocation image used for the AI analysis.
			this.faceImageUrl = firstDefinedProperty("picture", "image", "photo", "face", "face image");
			createMaterials();
			createAvatar();
		}

		/**
		 * Each part becomes one mesh with one primitive and one node. Buffer views use glTF
		 * targets 34962 for vertex data and 34963 for indices; accessors use component types 5126
		 * (float) and 5123 (unsigned short).
		 */
		byte[] build() throws Exception {
			ByteArrayOutputStream bin = new ByteArrayOutputStream();
			JSONArray bufferViews = new JSONArray();
			JSONArray accessors = new JSONArray();
			JSONArray meshes = new JSONArray();
			JSONArray nodes = new JSONArray();
			for (Part part : parts) {
				byte[] positionBytes = floats(part.vertices);
				byte[] indexBytes = unsignedShorts(part.indices);
				int positionView = addBufferView(bin, bufferViews, positionBytes, 34962);
				int indexView = addBufferView(bin, bufferViews, indexBytes, 34963);
				int positionAccessor = addAccessor(accessors, positionView, 5126, part.vertices.size(), "VEC3", part.min(), part.max());
				int indexAccessor = addAccessor(accessors, indexView, 5123, part.indices.size(), "SCALAR", null, null);
				JSONObject primitive = new JSONObject();
				primitive.put("attributes", new JSONObject().put("POSITION", positionAccessor));
				// UVs are exported only for parts built with withUV and for the face plane, which
				// are the parts that can carry a texture.
				if (part.texcoords != null && !part.texcoords.isEmpty()) {
					int texcoordView = addBufferView(bin, bufferViews, floats2(part.texcoords), 34962);
					int texcoordAccessor = addAccessor(accessors, texcoordView, 5126, part.texcoords.size(), "VEC2", null, null);
					primitive.getJSONObject("attributes").put("TEXCOORD_0", texcoordAccessor);
				}
				primitive.put("indices", indexAccessor);
				primitive.put("material", part.materialIndex);
				JSONObject mesh = new JSONObject();
				mesh.put("name", part.name);
				mesh.put("primitives", new JSONArray().put(primitive));
				meshes.put(mesh);
				nodes.put(new JSONObject().put("name", part.name).put("mesh", meshes.length() - 1));
			}
			JSONObject gltf = new JSONObject();
			gltf.put("asset", new JSONObject().put("version", "2.0").put("generator", "GIND parametric person generator"));
			// Taken before the root is appended, so the root's children are exactly the part nodes
			// 0 to n-1 and the root itself sits at index n; the scene lists only the root, which
			// carries the Y rotation.
			JSONArray avatarNodes = range(nodes.length());
			int rootNodeIndex = nodes.length();
			nodes.put(new JSONObject().put("name", "generated_person_avatar_root").put("children", avatarNodes).put("rotation", yRotationQuaternion(stylePlan != null ? stylePlan.optDouble("orientationRadians", 0d) : 0d)));
			gltf.put("scene", 0);
			gltf.put("scenes", new JSONArray().put(new JSONObject().put("nodes", new JSONArray().put(rootNodeIndex))));
			gltf.put("nodes", nodes);
			gltf.put("meshes", meshes);
			gltf.put("materials", materialsJson());
			// Images and textures are written one-to-one, so texture i reads image i, matching the
			// indices registerTexture handed out.
			if (!textureUrls.isEmpty()) {
				JSONArray images = new JSONArray();
				JSONArray textures = new JSONArray();
				for (int i = 0; i < textureUrls.size(); i++) {
					images.put(new JSONObject().put("uri", textureUrls.get(i)));
					textures.put(new JSONObject().put("source", i));
				}
				gltf.put("images", images);
				gltf.put("textures", textures);
			}
			// A single buffer with no uri refers to the GLB BIN chunk; byteLength is the unpadded
			// size.
			gltf.put("buffers", new JSONArray().put(new JSONObject().put("byteLength", bin.size())));
			gltf.put("bufferViews", bufferViews);
			gltf.put("accessors", accessors);
			// The person, roles and full plan are embedded in extras, so the file carries the data
			// it was built from.
			gltf.put("extras", new JSONObject().put("person", person).put("roles", roles).put("avatarStylePlan", stylePlan != null ? stylePlan : JSONObject.NULL).put("style", "Generated full-body stylized avatar from person properties and roles."));
			return glbBytes(gltf, bin.toByteArray());
		}

		private void createMaterials() {
			// The order of these adds fixes the material indices used by every part below;
			// inserting a material earlier would shift them.
			materials.add(materialFromPlan("skin", "skinColor", 0.72f, 0.58f, 0.48f, 1f, 0f, 0.72f));
			materials.add(materialFromPlan("hair", "hairColor", 0.03f, 0.025f, 0.02f, 1f, 0f, 0.5f));
			// Costume materials paint the torso/trousers: use the role's AI-generated
			// texture when available (shared by every avatar of the role group),
			// otherwise keep the flat role color.
			materials.add(texturedMaterialFromPlan("uniform", "uniformColor", torsoTextureUrl(), 0.025f, 0.06f, 0.1f, 1f, 0f, 0.62f));
			materials.add(texturedMaterialFromPlan("trousers", "trousersColor", trousersTextureUrl(), 0.012f, 0.014f, 0.018f, 1f, 0f, 0.64f));
			materials.add(materialFromPlan("boots", "bootsColor", 0.005f, 0.005f, 0.006f, 1f, 0f, 0.35f));
			materials.add(materialFromPlan("accent", "accentColor", accentR(), accentG(), accentB(), 1f, 0.35f, 0.28f));
			materials.add(materialFromPlan("badge", "badgeColor", 1f, 0.72f, 0.16f, 1f, 0.6f, 0.24f));
			materials.add(new Material("eye_white", 0.96f, 0.94f, 0.9f, 1f, 0f, 0.45f));
			materials.add(materialFromPlan("eye_color", "eyeColor", 0.07f, 0.12f, 0.16f, 1f, 0f, 0.38f));
			// Added last, so its index is materials.size() - 1 when createAvatar places the photo
			// plane.
			if (faceImageUrl != null && !faceImageUrl.isBlank()) {
				materials.add(new Material("face_photo_reference", 1f, 1f, 1f, 1f, 0f, 0.5f, registerTexture(faceImageUrl)));
			}
		}

		private String torsoTextureUrl() {
			return stylePlan != null ? stylePlan.optString("torsoTextureUrl", null) : null;
		}

		private String trousersTextureUrl() {
			return stylePlan != null ? stylePlan.optString("trousersTextureUrl", null) : null;
		}

		/** Textured material (registered texture) when a URL is given, else a flat color. */
		private Material texturedMaterialFromPlan(String name, String colorKey, String textureUrl, float fallbackR, float fallbackG, float fallbackB, float a, float metallic, float roughness) {
			Integer textureIndex = registerTexture(textureUrl);
			if (textureIndex != null) {
				return new Material(name, 1f, 1f, 1f, a, metallic, roughness, textureIndex);
			}
			float[] rgb = colorFromPlan(colorKey, fallbackR, fallbackG, fallbackB);
			return new Material(name, rgb[0], rgb[1], rgb[2], a, metallic, roughness);
		}

		/**
		 * Registers a texture URL and returns its index (its own position in
		 * {@link #textureUrls}, the glTF image/texture index it is exported as),
		 * or {@code null} when no URL is given.
		 */
		private Integer registerTexture(String url) {
			if (url == null || url.isBlank()) {
				return null;
			}
			textureUrls.add(url);
			return textureUrls.size() - 1;
		}

		private void createAvatar() {
			// Height prefers the height, then taille properties, then the plan's already clamped
			// heightMeters, then 1.72; the same centimetre and clamp rules apply.
			float height = numberProperty("height", numberProperty("taille", (float) stylePlan.optDouble("heightMeters", 1.72f)));
			if (height > 3f) {
				height = height / 100f;
			}
			height = Math.max(1.20f, Math.min(2.35f, height));
			// Example: 75 kg gives build 1.0; 60 kg gives 0.8, clamped to 0.82; a slim silhouette
			// then multiplies by 0.90 to 0.738, and strong multiplies by 1.12.
			float weight = numberProperty("weight", approximativeWeight(72f));
			float build = Math.max(0.82f, Math.min(1.22f, weight / 75f));
			build *= silhouetteFactor();
			BodyProfile profile = bodyProfile();
			boolean female = profile == BodyProfile.FEMALE;
			boolean male = profile == BodyProfile.MALE;
			float shoulder = (female ? 0.168f : male ? 0.218f : 0.195f) * build;
			float hip = (female ? 0.205f : male ? 0.158f : 0.175f) * build;
			float waist = (female ? 0.132f : male ? 0.182f : 0.162f) * build;
			float torsoDepth = female ? 0.108f : male ? 0.145f : 0.128f;
			float armThickness = (female ? 0.044f : male ? 0.064f : 0.054f) * build;
			float forearmThickness = (female ? 0.038f : male ? 0.052f : 0.045f) * build;
			float upperLegWidth = (female ? 0.060f : male ? 0.080f : 0.070f) * build;
			float lowerLegWidth = (female ? 0.050f : male ? 0.066f : 0.058f) * build;
			// When the AI face gives no hair length, female profiles default to medium and others
			// to short.
			String hairLength = faceValue("hairLength", female ? "medium" : "short");
			sphere("head", 0, 0f, height * 0.91f, 0.015f, 0.085f, 0.115f, 0.075f, 24, 12);
			// Bald gets no hair at all; long adds a rounded back piece; medium, or any female
			// length except bald and very_short, adds a flat box instead; a non-female very_short
			// adds a second, tighter cap over the first.
			if (!"bald".equals(hairLength)) {
				sphere("hair", 1, 0f, height * 0.945f, -0.015f, 0.095f, 0.070f, 0.080f, 24, 8);
			}
			if ("long".equals(hairLength)) {
				sphere("hair_back", 1, 0f, height * 0.872f, -0.050f, 0.086f, 0.135f, 0.044f, 18, 8);
			} else if ("medium".equals(hairLength) || (female && !"bald".equals(hairLength) && !"very_short".equals(hairLength))) {
				box("hair_back", 1, 0f, height * 0.885f, -0.045f, 0.145f, 0.155f, 0.045f);
			}
			if (!female && "very_short".equals(hairLength)) {
				sphere("hair", 1, 0f, height * 0.952f, -0.012f, 0.088f, 0.035f, 0.072f, 16, 6);
			}
			if (male) {
				box("neck", 0, 0f, height * 0.825f, 0f, 0.072f, 0.07f, 0.06f);
			}
			addFaceDetails(height);
			addHeadgear(height);
			if (faceImageUrl != null && !faceImageUrl.isBlank()) {
				// The plane at z 0.094 sits just in front of the head's front surface at 0.015 +
				// 0.075 = 0.090.
				facePhotoPlane("face_photo_reference", materials.size() - 1, 0f, height * 0.91f, 0.094f, 0.115f, 0.145f);
			}
			// Torso, pelvis, upper arms and legs are built with UVs so the textured uniform and
			// trousers materials map onto them; forearms, hands and boots stay untextured.
			sphere("torso_upper_uniform", 2, 0f, height * 0.70f, 0f, shoulder * 0.90f, height * 0.105f, torsoDepth * 0.58f, 28, 10, true);
			sphere("torso_waist_uniform", 2, 0f, height * 0.58f, 0f, waist * 0.86f, height * 0.105f, torsoDepth * 0.50f, 28, 10, true);
			sphere("pelvis", 3, 0f, height * 0.47f, 0f, hip * 0.94f, height * 0.072f, torsoDepth * 0.50f, 24, 8, true);
			addCostumeDetails(height, shoulder);
			// Runs left (-1) then right (+1), mirroring every X offset.
			for (float side : new float[] { -1f, 1f }) {
				String sideName = side < 0 ? "left" : "right";
				capsuleY(sideName + "_upper_arm", 2, side * shoulder * 1.05f, height * 0.66f, 0f, armThickness * 0.48f, height * 0.25f, armThickness * 0.48f, true);
				capsuleY(sideName + "_forearm", 0, side * shoulder * 1.08f, height * 0.49f, 0f, forearmThickness * 0.48f, height * 0.18f, forearmThickness * 0.48f);
				hand(sideName + "_hand", side, shoulder, height, forearmThickness);
				capsuleY(sideName + "_upper_leg", 3, side * hip * 0.42f, height * 0.30f, 0f, upperLegWidth * 0.50f, height * 0.32f, upperLegWidth * 0.43f, true);
				capsuleY(sideName + "_lower_leg", 3, side * hip * 0.42f, height * 0.11f, 0f, lowerLegWidth * 0.50f, height * 0.23f, lowerLegWidth * 0.45f, true);
				roundedBoot(sideName + "_boot", side * hip * 0.42f, 0.025f, 0.035f);
			}
		}

		private Material materialFromPlan(String name, String colorKey, float fallbackR, float fallbackG, float fallbackB, float a, float metallic, float roughness) {
			float[] rgb = colorFromPlan(colorKey, fallbackR, fallbackG, fallbackB);
			return new Material(name, rgb[0], rgb[1], rgb[2], a, metallic, roughness);
		}

		/**
		 * Face colors prefer the AI face object and fall back to the top-level plan key. Example:
		 * "#214A63" becomes about 0.129, 0.290, 0.388. Values that are not #RRGGBB use the
		 * fallback.
		 */
		private float[] colorFromPlan(String key, float fallbackR, float fallbackG, float fallbackB) {
			String value = null;
			if (stylePlan != null) {
				JSONObject face = stylePlan.optJSONObject("face");
				if (face != null && ("skinColor".equals(key) || "hairColor".equals(key) || "eyeColor".equals(key))) {
					value = face.optString(key, null);
				}
				if (value == null || value.isBlank()) {
					value = stylePlan.optString(key, null);
				}
			}
			if (value != null && value.matches("^#[0-9a-fA-F]{6}$")) {
				int color = Integer.parseInt(value.substring(1), 16);
				return new float[] { ((color >> 16) & 0xff) / 255f, ((color >> 8) & 0xff) / 255f, (color & 0xff) / 255f };
			}
			return new float[] { fallbackR, fallbackG, fallbackB };
		}

		/**
		 * Reads silhouette.type, or a plain silhouette string when there is no object: slim gives
		 * 0.90, strong 1.12, anything else 1.0.
		 */
		private float silhouetteFactor() {
			String silhouette = "standard";
			if (stylePlan != null) {
				JSONObject silhouettePlan = stylePlan.optJSONObject("silhouette");
				silhouette = silhouettePlan != null ? silhouettePlan.optString("type", "standard").toLowerCase() : stylePlan.optString("silhouette", "standard").toLowerCase();
			}
			if ("slim".equals(silhouette)) {
				return 0.90f;
			}
			if ("strong".equals(silhouette)) {
				return 1.12f;
			}
			return 1.0f;
		}

		/**
		 * Prefers silhouette.approximative_weight, then a top-level estimatedWeight, then the
		 * fallback.
		 */
		private float approximativeWeight(float fallback) {
			if (stylePlan == null) {
				return fallback;
			}
			JSONObject silhouettePlan = stylePlan.optJSONObject("silhouette");
			if (silhouettePlan == null) {
				return (float) stylePlan.optDouble("estimatedWeight", fallback);
			}
			return (float) silhouettePlan.optDouble("approximative_weight", fallback);
		}

		/**
		 * Eyes, nose, ears and mouth sit at fixed fractions of height on the head's front; their
		 * sizes follow the AI face shape words, and unknown words give the middle values.
		 */
		private void addFaceDetails(float height) {
			sphere("left_eye_white", 7, -0.030f, height * 0.925f, 0.083f, 0.015f, 0.010f, 0.006f, 12, 6);
			sphere("right_eye_white", 7, 0.030f, height * 0.925f, 0.083f, 0.015f, 0.010f, 0.006f, 12, 6);
			sphere("left_eye_color", 8, -0.030f, height * 0.924f, 0.089f, 0.006f, 0.005f, 0.003f, 8, 4);
			sphere("right_eye_color", 8, 0.030f, height * 0.924f, 0.089f, 0.006f, 0.005f, 0.003f, 8, 4);
			String noseShape = faceValue("noseShape", "straight");
			float noseWidth = "wide".equals(noseShape) ? 0.018f : "small".equals(noseShape) ? 0.010f : 0.013f;
			float noseLength = "long".equals(noseShape) ? 0.028f : "rounded".equals(noseShape) ? 0.017f : 0.021f;
			sphere("nose", 0, 0f, height * 0.902f, 0.091f, noseWidth, noseLength, 0.010f, 10, 5);
			String earShape = faceValue("earShape", "average");
			if (!"covered".equals(earShape)) {
				float earScale = "large".equals(earShape) ? 1.22f : "small".equals(earShape) ? 0.82f : 1.0f;
				sphere("left_ear", 0, -0.086f, height * 0.908f, 0.010f, 0.010f * earScale, 0.022f * earScale, 0.007f, 10, 5);
				sphere("right_ear", 0, 0.086f, height * 0.908f, 0.010f, 0.010f * earScale, 0.022f * earScale, 0.007f, 10, 5);
			}
			String mouthShape = faceValue("mouthShape", "average");
			float mouthWidth = "full".equals(mouthShape) ? 0.052f : "thin".equals(mouthShape) ? 0.038f : 0.045f;
			float mouthHeight = "thin".equals(mouthShape) ? 0.004f : 0.007f;
			box("mouth", 8, 0f, height * 0.875f, 0.089f, mouthWidth, mouthHeight, 0.004f);
		}

		/**
		 * A helmet uses the accent (5) and badge (6) materials; cap and medical_cap both produce
		 * the same cap; any other value adds nothing.
		 */
		private void addHeadgear(float height) {
			String headgear = styleValue("headgear", "none");
			if ("helmet".equals(headgear)) {
				sphere("helmet", 5, 0f, height * 0.952f, 0.005f, 0.102f, 0.055f, 0.085f, 24, 8);
				box("helmet_front_plate", 6, 0f, height * 0.925f, 0.092f, 0.085f, 0.025f, 0.018f);
			} else if ("cap".equals(headgear) || "medical_cap".equals(headgear)) {
				box("cap_crown", 5, 0f, height * 0.956f, 0.010f, 0.150f, 0.035f, 0.130f);
				box("cap_visor", 5, 0f, height * 0.938f, 0.090f, 0.130f, 0.012f, 0.075f);
			}
		}

		/**
		 * costumeType and accessory are checked separately, so a firefighter costume and a radio
		 * accessory both add their parts; radio and tool_belt exclude each other.
		 */
		private void addCostumeDetails(float height, float shoulder) {
			String costumeType = styleValue("costumeType", "");
			String accessory = styleValue("accessory", "none");
			if ("firefighter".equals(costumeType) || "reflective_stripes".equals(accessory)) {
				box("reflective_chest_stripe", 5, 0f, height * 0.70f, 0.091f, shoulder * 1.55f, 0.018f, 0.012f);
				box("reflective_waist_stripe", 5, 0f, height * 0.58f, 0.091f, shoulder * 1.45f, 0.018f, 0.012f);
			}
			if ("medical".equals(costumeType) || "medical_bag".equals(accessory)) {
				box("medical_cross_vertical", 5, shoulder * 0.42f, height * 0.70f, 0.093f, 0.012f, 0.065f, 0.012f);
				box("medical_cross_horizontal", 5, shoulder * 0.42f, height * 0.70f, 0.095f, 0.055f, 0.012f, 0.012f);
			}
			if ("radio".equals(accessory)) {
				box("radio", 6, shoulder * 0.48f, height * 0.76f, 0.100f, 0.035f, 0.065f, 0.018f);
				box("radio_antenna", 6, shoulder * 0.50f, height * 0.82f, 0.100f, 0.006f, 0.055f, 0.006f);
			} else if ("tool_belt".equals(accessory)) {
				box("tool_belt", 6, 0f, height * 0.52f, 0.086f, shoulder * 1.45f, 0.028f, 0.018f);
				box("belt_tool", 6, shoulder * 0.52f, height * 0.49f, 0.092f, 0.026f, 0.080f, 0.014f);
			}
		}

		private String styleValue(String key, String fallback) {
			return stylePlan != null ? stylePlan.optString(key, fallback).toLowerCase() : fallback;
		}

		private String faceValue(String key, String fallback) {
			if (stylePlan == null) {
				return fallback;
			}
			JSONObject face = stylePlan.optJSONObject("face");
			return face != null ? face.optString(key, fallback).toLowerCase() : fallback;
		}

		/**
		 * Reads sex, then sexe, then gender. Female words are tested before male ones because
		 * "female" contains "male" and "woman" contains "man"; an empty or unmatched value gives
		 * NEUTRAL.
		 */
		private BodyProfile bodyProfile() {
			String value = stringProperty("sex", stringProperty("sexe", stringProperty("gender", "")));
			if (value == null) {
				return BodyProfile.NEUTRAL;
			}
			String lower = value.toLowerCase();
			if (lower.equals("f") || lower.contains("female") || lower.contains("femme") || lower.contains("woman")) {
				return BodyProfile.FEMALE;
			}
			if (lower.equals("m") || lower.contains("male") || lower.contains("homme") || lower.contains("man")) {
				return BodyProfile.MALE;
			}
			return BodyProfile.NEUTRAL;
		}

		private float numberProperty(String name, float fallback) {
			String value = stringProperty(name, null);
			if (value == null || value.isBlank()) {
				return fallback;
			}
			try {
				return Float.parseFloat(value.replace(",", ".").replaceAll("[^0-9.\\-]", ""));
			} catch (Exception e) {
				return fallback;
			}
		}

		/**
		 * The first case-insensitive match returns its value, or the fallback when that value is
		 * absent.
		 */
		private String stringProperty(String name, String fallback) {
			JSONArray properties = person.optJSONArray("property");
			if (properties == null) {
				return fallback;
			}
			for (int i = 0; i < properties.length(); i++) {
				JSONObject property = properties.optJSONObject(i);
				if (property != null && name.equalsIgnoreCase(property.optString("name"))) {
					return property.optString("value", fallback);
				}
			}
			return fallback;
		}

		private String firstDefinedProperty(String... names) {
			for (String name : names) {
				String value = stringProperty(name, null);
				if (value != null && !value.isBlank()) {
					return value;
				}
			}
			return null;
		}

		/**
		 * Medical keywords win over security ones; these channels only act as the fallback when
		 * the plan has no valid accentColor.
		 */
		private float accentR() {
			return hasRole("medical", "health", "doctor", "nurse", "secours") ? 0.90f : hasRole("security", "police", "guard", "securite") ? 0.95f : 0.30f;
		}

		private float accentG() {
			return hasRole("medical", "health", "doctor", "nurse", "secours") ? 0.08f : hasRole("security", "police", "guard", "securite") ? 0.72f : 0.82f;
		}

		private float accentB() {
			return hasRole("medical", "health", "doctor", "nurse", "secours") ? 0.08f : hasRole("security", "police", "guard", "securite") ? 0.12f : 0.95f;
		}

		/**
		 * Searches the lower-cased JSON text of every role, so a token matches anywhere in a
		 * property name or value, not only in role names.
		 */
		private boolean hasRole(String... tokens) {
			StringBuilder text = new StringBuilder();
			for (int i = 0; i < roles.length(); i++) {
				text.append(roles.optJSONObject(i)).append(' ');
			}
			String lower = text.toString().toLowerCase();
			for (String token : tokens) {
				if (lower.contains(token)) {
					return true;
				}
			}
			return false;
		}

		private void capsuleY(String name, int materialIndex, float cx, float cy, float cz, float rx, float sy, float rz) {
			capsuleY(name, materialIndex, cx, cy, cz, rx, sy, rz, false);
		}

		/**
		 * Builds a Y-axis capsule as a cylinder shaft plus two ellipsoids centred on its ends.
		 * Example: sy 0.43 and rx 0.026 give a cap of 0.026 and a shaft of 0.378, with caps at
		 * ±0.189, so the whole spans about 0.43.
		 */
		private void capsuleY(String name, int materialIndex, float cx, float cy, float cz, float rx, float sy, float rz, boolean withUV) {
			float capRadiusY = Math.min(sy * 0.28f, Math.max(rx, rz));
			// The 0.01 floor keeps a shaft even when the caps would use up the whole length.
			float cylinderHeight = Math.max(0.01f, sy - (capRadiusY * 2f));
			cylinderY(name + "_shaft", materialIndex, cx, cy, cz, rx, cylinderHeight, rz, 18, withUV);
			sphere(name + "_top", materialIndex, cx, cy + (cylinderHeight / 2f), cz, rx, capRadiusY, rz, 18, 8, withUV);
			sphere(name + "_bottom", materialIndex, cx, cy - (cylinderHeight / 2f), cz, rx, capRadiusY, rz, 18, 8, withUV);
		}

		/**
		 * Four fingers spread symmetrically around the palm centre at offsets of -1.5 to 1.5 times
		 * 18% of palm width; the thumb sits on the outward side given by side.
		 */
		private void hand(String name, float side, float shoulder, float height, float forearmThickness) {
			float palmX = side * shoulder * 1.08f;
			float palmY = height * 0.37f;
			float palmZ = 0.012f;
			float palmWidth = forearmThickness * 1.18f;
			sphere(name + "_palm", 0, palmX, palmY, palmZ, palmWidth * 0.55f, 0.030f, 0.026f, 14, 8);
			for (int i = 0; i < 4; i++) {
				float offsetX = side * ((i - 1.5f) * palmWidth * 0.18f);
				capsuleY(name + "_finger_" + i, 0, palmX + offsetX, palmY - 0.036f, palmZ + 0.010f, 0.006f, 0.047f, 0.006f);
			}
			capsuleY(name + "_thumb", 0, palmX + (side * palmWidth * 0.52f), palmY - 0.010f, palmZ + 0.002f, 0.0065f, 0.040f, 0.0065f);
		}

		private void roundedBoot(String name, float cx, float cy, float cz) {
			box(name + "_sole", 4, cx, cy, cz + 0.020f, 0.090f, 0.035f, 0.150f);
			sphere(name + "_toe", 4, cx, cy + 0.002f, cz + 0.095f, 0.047f, 0.025f, 0.055f, 14, 8);
			sphere(name + "_heel", 4, cx, cy + 0.002f, cz - 0.035f, 0.043f, 0.022f, 0.035f, 12, 6);
		}

		/**
		 * Each of the six faces gets its own four vertices, 24 in all, and two triangles; corners
		 * are not shared.
		 */
		private void box(String name, int materialIndex, float cx, float cy, float cz, float sx, float sy, float sz) {
			float x = sx / 2f;
			float y = sy / 2f;
			float z = sz / 2f;
			Part part = new Part(name, materialIndex);
			float[][] v = new float[][] { { cx - x, cy - y, cz - z }, { cx + x, cy - y, cz - z }, { cx + x, cy + y, cz - z }, { cx - x, cy + y, cz - z }, { cx - x, cy - y, cz + z }, { cx + x, cy - y, cz + z }, { cx + x, cy + y, cz + z }, { cx - x, cy + y, cz + z } };
			int[][] faces = new int[][] { { 0, 1, 2, 3 }, { 5, 4, 7, 6 }, { 4, 0, 3, 7 }, { 1, 5, 6, 2 }, { 3, 2, 6, 7 }, { 4, 5, 1, 0 } };
			for (int[] face : faces) {
				int start = part.vertices.size();
				for (int index : face) {
					part.vertices.add(v[index]);
				}
				part.indices.add(start);
				part.indices.add(start + 1);
				part.indices.add(start + 2);
				part.indices.add(start);
				part.indices.add(start + 2);
				part.indices.add(start + 3);
			}
			parts.add(part);
		}

		private void cylinderY(String name, int materialIndex, float cx, float cy, float cz, float rx, float sy, float rz, int segments) {
			cylinderY(name, materialIndex, cx, cy, cz, rx, sy, rz, segments, false);
		}

		/**
		 * Side vertices come in bottom/top pairs for segments+1 angles, the last pair repeating
		 * the first so u reaches 1 across the seam; the two cap centres are appended after them.
		 */
		private void cylinderY(String name, int materialIndex, float cx, float cy, float cz, float rx, float sy, float rz, int segments, boolean withUV) {
			Part part = new Part(name, materialIndex);
			if (withUV) {
				part.texcoords = new ArrayList<>();
			}
			float halfY = sy / 2f;
			for (int i = 0; i <= segments; i++) {
				double angle = 2 * Math.PI * i / segments;
				float x = cx + rx * (float) Math.cos(angle);
				float z = cz + rz * (float) Math.sin(angle);
				part.vertices.add(new float[] { x, cy - halfY, z });
				part.vertices.add(new float[] { x, cy + halfY, z });
				if (withUV) {
					float u = i / (float) segments;
					// v is 1 at the bottom and 0 at the top, matching glTF's top-left UV origin.
					part.texcoords.add(new float[] { u, 1f });
					part.texcoords.add(new float[] { u, 0f });
				}
			}
			for (int i = 0; i < segments; i++) {
				int base = i * 2;
				part.indices.add(base);
				part.indices.add(base + 1);
				part.indices.add(base + 3);
				part.indices.add(base);
				part.indices.add(base + 3);
				part.indices.add(base + 2);
			}
			int bottomCenter = part.vertices.size();
			part.vertices.add(new float[] { cx, cy - halfY, cz });
			if (withUV) {
				part.texcoords.add(new float[] { 0.5f, 1f });
			}
			int topCenter = part.vertices.size();
			part.vertices.add(new float[] { cx, cy + halfY, cz });
			if (withUV) {
				part.texcoords.add(new float[] { 0.5f, 0f });
			}
			// Each cap is a triangle fan around its centre vertex.
			for (int i = 0; i < segments; i++) {
				int base = i * 2;
				part.indices.add(bottomCenter);
				part.indices.add(base + 2);
				part.indices.add(base);
				part.indices.add(topCenter);
				part.indices.add(base + 1);
				part.indices.add(base + 3);
			}
			parts.add(part);
		}

		/**
		 * A single quad in the XY plane facing +Z; the bottom corners take v=1 so the image
		 * appears upright.
		 */
		private void facePhotoPlane(String name, int materialIndex, float cx, float cy, float cz, float width, float height) {
			Part part = new Part(name, materialIndex);
			float x = width / 2f;
			float y = height / 2f;
			part.vertices.add(new float[] { cx - x, cy - y, cz });
			part.vertices.add(new float[] { cx + x, cy - y, cz });
			part.vertices.add(new float[] { cx + x, cy + y, cz });
			part.vertices.add(new float[] { cx - x, cy + y, cz });
			part.texcoords = new ArrayList<>();
			part.texcoords.add(new float[] { 0f, 1f });
			part.texcoords.add(new float[] { 1f, 1f });
			part.texcoords.add(new float[] { 1f, 0f });
			part.texcoords.add(new float[] { 0f, 0f });
			part.indices.add(0);
			part.indices.add(1);
			part.indices.add(2);
			part.indices.add(0);
			part.indices.add(2);
			part.indices.add(3);
			parts.add(part);
		}

		private void sphere(String name, int materialIndex, float cx, float cy, float cz, float sx, float sy, float sz, int segments, int rings) {
			sphere(name, materialIndex, cx, cy, cz, sx, sy, sz, segments, rings, false);
		}

		/**
		 * A UV sphere scaled per axis into an ellipsoid: rings+1 latitude rows of segments+1
		 * vertices each, with the seam column repeated. Example: 24 segments and 12 rings give 325
		 * vertices and 24 × 12 × 2 = 576 triangles.
		 */
		private void sphere(String name, int materialIndex, float cx, float cy, float cz, float sx, float sy, float sz, int segments, int rings, boolean withUV) {
			Part part = new Part(name, materialIndex);
			if (withUV) {
				part.texcoords = new ArrayList<>();
			}
			for (int r = 0; r <= rings; r++) {
				double theta = Math.PI * r / rings;
				double st = Math.sin(theta);
				double ct = Math.cos(theta);
				for (int s = 0; s <= segments; s++) {
					double phi = 2 * Math.PI * s / segments;
					part.vertices.add(new float[] { cx + sx * (float) (st * Math.cos(phi)), cy + sy * (float) ct, cz + sz * (float) (st * Math.sin(phi)) });
					if (withUV) {
						part.texcoords.add(new float[] { s / (float) segments, r / (float) rings });
					}
				}
			}
			for (int r = 0; r < rings; r++) {
				for (int s = 0; s < segments; s++) {
					// The row stride is segments+1 because of the repeated seam vertex; a lies on
					// the current ring and b directly below it.
					int a = r * (segments + 1) + s;
					int b = a + segments + 1;
					part.indices.add(a);
					part.indices.add(b);
					part.indices.add(a + 1);
					part.indices.add(a + 1);
					part.indices.add(b);
					part.indices.add(b + 1);
				}
			}
			parts.add(part);
		}

		private JSONArray materialsJson() {
			JSONArray array = new JSONArray();
			for (Material material : materials) {
				array.put(material.toJson());
			}
			return array;
		}

		/**
		 * Pads the binary to a 4-byte boundary before each view: index views of 2-byte shorts can
		 * end unaligned, and the float data that follows must start on a 4-byte offset.
		 */
		private int addBufferView(ByteArrayOutputStream bin, JSONArray bufferViews, byte[] data, int target) throws Exception {
			pad(bin, (byte) 0);
			int offset = bin.size();
			bin.write(data);
			bufferViews.put(new JSONObject().put("buffer", 0).put("byteOffset", offset).put("byteLength", data.length).put("target", target));
			return bufferViews.length() - 1;
		}

		private int addAccessor(JSONArray accessors, int bufferView, int componentType, int count, String type, JSONArray min, JSONArray max) {
			JSONObject accessor = new JSONObject().put("bufferView", bufferView).put("byteOffset", 0).put("componentType", componentType).put("count", count).put("type", type);
			if (min != null) {
				accessor.put("min", min);
			}
			if (max != null) {
				accessor.put("max", max);
			}
			accessors.put(accessor);
			return accessors.length() - 1;
		}

		private byte[] floats(List<float[]> values) {
			// Twelve bytes per vertex: three little-endian floats, as glTF requires.
			ByteBuffer buffer = ByteBuffer.allocate(values.size() * 12).order(ByteOrder.LITTLE_ENDIAN);
			for (float[] value : values) {
				buffer.putFloat(value[0]);
				buffer.putFloat(value[1]);
				buffer.putFloat(value[2]);
			}
			return buffer.array();
		}

		private byte[] floats2(List<float[]> values) {
			ByteBuffer buffer = ByteBuffer.allocate(values.size() * 8).order(ByteOrder.LITTLE_ENDIAN);
			for (float[] value : values) {
				buffer.putFloat(value[0]);
				buffer.putFloat(value[1]);
			}
			return buffer.array();
		}

		private byte[] unsignedShorts(List<Integer> values) {
			// Indices are written as 16-bit values; the largest part here, a 28×10 sphere, has 319
			// vertices, well below 65,536.
			ByteBuffer buffer = ByteBuffer.allocate(values.size() * 2).order(ByteOrder.LITTLE_ENDIAN);
			for (Integer value : values) {
				buffer.putShort((short) (value & 0xffff));
			}
			return buffer.array();
		}

		private JSONArray range(int length) {
			JSONArray array = new JSONArray();
			for (int i = 0; i < length; i++) {
				array.put(i);
			}
			return array;
		}

		/**
		 * Quaternion (x, y, z, w) for a turn about Y: π radians gives (0, 1, 0, ~0), a half turn.
		 */
		private JSONArray yRotationQuaternion(double radians) {
			double half = radians / 2d;
			return new JSONArray().put(0).put(Math.sin(half)).put(0).put(Math.cos(half));
		}

		/**
		 * Writes the GLB container: a 12-byte header (magic, version 2, total length), then a JSON
		 * chunk padded with spaces and a BIN chunk padded with zeros, each preceded by its length
		 * and type. Example: 1,001 JSON bytes pad to 1,004.
		 */
		private byte[] glbBytes(JSONObject gltf, byte[] binBytes) throws Exception {
			byte[] jsonBytes = gltf.toString().getBytes(StandardCharsets.UTF_8);
			jsonBytes = padded(jsonBytes, (byte) 0x20);
			binBytes = padded(binBytes, (byte) 0);
			int totalLength = 12 + 8 + jsonBytes.length + 8 + binBytes.length;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			writeInt(out, 0x46546C67);
			writeInt(out, 2);
			writeInt(out, totalLength);
			writeInt(out, jsonBytes.length);
			out.write(new byte[] { 'J', 'S', 'O', 'N' });
			out.write(jsonBytes);
			writeInt(out, binBytes.length);
			out.write(new byte[] { 'B', 'I', 'N', 0 });
			out.write(binBytes);
			return out.toByteArray();
		}

		private void writeInt(ByteArrayOutputStream out, int value) throws Exception {
			out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array());
		}

		private void pad(ByteArrayOutputStream out, byte padByte) {
			while (out.size() % 4 != 0) {
				out.write(padByte);
			}
		}

		private byte[] padded(byte[] data, byte padByte) throws Exception {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(data);
			pad(out, padByte);
			return out.toByteArray();
		}
	}

	/**
	 * Runs Blender headless with a classpath Python script that reads person, roles and style from
	 * temporary JSON files and writes a GLB. build returns false on a missing executable, timeout
	 * or failed run, so the caller can fall back.
	 */
	private static class BlenderPersonGlbBuilder {
		private static final String SCRIPT_RESOURCE = "scripts/person_avatar_blender.py";
		private final JSONObject person;
		private final JSONArray roles;
		private final JSONObject stylePlan;
		private final File torsoTextureFile;
		private final File trousersTextureFile;

		BlenderPersonGlbBuilder(JSONObject person, JSONArray roles, JSONObject stylePlan, File torsoTextureFile, File trousersTextureFile) {
			this.person = person;
			this.roles = roles != null ? roles : new JSONArray();
			this.stylePlan = stylePlan != null ? stylePlan : new JSONObject();
			this.torsoTextureFile = torsoTextureFile;
			this.trousersTextureFile = trousersTextureFile;
		}

		/**
		 * Adds absolute texture file paths to a copy of the plan; the script receives files,
		 * whereas the Java builder embeds URLs.
		 */
		private String blenderStylePlanJson() {
			JSONObject blenderStyle = new JSONObject(stylePlan.toString());
			if (torsoTextureFile != null && torsoTextureFile.isFile()) {
				blenderStyle.put("torsoTextureFile", torsoTextureFile.getAbsolutePath());
			}
			if (trousersTextureFile != null && trousersTextureFile.isFile()) {
				blenderStyle.put("trousersTextureFile", trousersTextureFile.getAbsolutePath());
			}
			return blenderStyle.toString();
		}

		boolean build(File target) throws Exception {
			String blender = findBlenderExecutable();
			if (blender == null) {
				LOG.error("Blender executable not found");
				return false;
			}
			// The target's folder is created here too, so the copy at the end cannot fail for a
			// missing parent.
			Files.createDirectories(target.toPath().getParent());
			java.nio.file.Path script = Files.createTempFile("gind-person-avatar-", ".py");
			java.nio.file.Path log = Files.createTempFile("gind-person-avatar-", ".log");
			java.nio.file.Path blenderOutput = Files.createTempFile("gind-person-avatar-output-", ".glb");
			java.nio.file.Path personJson = Files.createTempFile("gind-person-avatar-person-", ".json");
			java.nio.file.Path rolesJson = Files.createTempFile("gind-person-avatar-roles-", ".json");
			java.nio.file.Path styleJson = Files.createTempFile("gind-person-avatar-style-", ".json");
			try {
				copyScriptFromClasspath(script);
				Files.writeString(personJson, person.toString(), StandardCharsets.UTF_8);
				Files.writeString(rolesJson, roles.toString(), StandardCharsets.UTF_8);
				Files.writeString(styleJson, blenderStylePlanJson(), StandardCharsets.UTF_8);
				// Arguments after "--" reach the script in a fixed order: person, roles, style,
				// output path. Standard output and error share one log file, read only when the
				// run fails.
				Process process = new ProcessBuilder(blender, "--background", "--factory-startup", "--python", script.toString(), "--", personJson.toString(), rolesJson.toString(), styleJson.toString(), blenderOutput.toString()).redirectErrorStream(true)
						.redirectOutput(log.toFile()).start();
				// After 90 seconds the process is killed and false is returned.
				boolean finished = process.waitFor(90, TimeUnit.SECONDS);
				if (!finished) {
					process.destroyForcibly();
					LOG.warn("Blender avatar generation timed out");
					return false;
				}
				// A zero exit is not enough: the output file must also exist and be non-empty.
				if (process.exitValue() != 0 || !Files.isRegularFile(blenderOutput) || Files.size(blenderOutput) == 0) {
					LOG.warn("Blender avatar generation failed with exit code " + process.exitValue() + ". Log: " + Files.readString(log, StandardCharsets.UTF_8));
					return false;
				}
				Files.copy(blenderOutput, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				return true;
			} finally {
				// Every temporary file, the log included, is deleted whatever the outcome.
				Files.deleteIfExists(script);
				Files.deleteIfExists(log);
				Files.deleteIfExists(blenderOutput);
				Files.deleteIfExists(personJson);
				Files.deleteIfExists(rolesJson);
				Files.deleteIfExists(styleJson);
			}
		}

		/**
		 * BLENDER_HOME may name the executable itself or a folder holding blender.exe or blender;
		 * surrounding quotes are removed. A candidate must be executable and answer --version with
		 * exit code 0 within 8 seconds.
		 */
		private String findBlenderExecutable() {
			String blenderHome = System.getenv("BLENDER_HOME");
			if (blenderHome == null || blenderHome.isBlank()) {
				return null;
			}
			blenderHome = blenderHome.trim();
			if ((blenderHome.startsWith("\"") && blenderHome.endsWith("\"")) || (blenderHome.startsWith("'") && blenderHome.endsWith("'"))) {
				blenderHome = blenderHome.substring(1, blenderHome.length() - 1);
			}
			File home = new File(blenderHome);
			List<File> candidates = new ArrayList<>();
			candidates.add(home);
			candidates.add(new File(home, "blender.exe"));
			candidates.add(new File(home, "blender"));
			for (File candidate : candidates) {
				if (!candidate.isFile()) {
					continue;
				}
				if (!candidate.canExecute()) {
					LOG.warn("BLENDER_HOME candidate is not executable: " + candidate.getAbsolutePath());
					continue;
				}
				try {
					Process process = new ProcessBuilder(candidate.getAbsolutePath(), "--version").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
					if (!process.waitFor(8, TimeUnit.SECONDS)) {
						process.destroyForcibly();
						LOG.warn("Timed out validating Blender executable: " + candidate.getAbsolutePath());
						continue;
					}
					if (process.exitValue() != 0) {
						LOG.warn("Blender executable validation failed with exit code " + process.exitValue() + ": " + candidate.getAbsolutePath());
						continue;
					}
					return candidate.getAbsolutePath();
				} catch (Exception e) {
					LOG.warn("Unable to validate Blender executable from BLENDER_HOME: " + candidate.getAbsolutePath(), e);
				}
			}
			LOG.warn("BLENDER_HOME is defined but no valid Blender executable was found under: " + home.getAbsolutePath());
			return null;
		}

		private void copyScriptFromClasspath(java.nio.file.Path script) throws Exception {
			// The script is copied out of the classpath on every build because Blender needs a
			// file path; a missing resource throws, which the caller catches.
			try (InputStream input = Person3DModelResource.class.getClassLoader().getResourceAsStream(SCRIPT_RESOURCE)) {
				if (input == null) {
					throw new IllegalStateException("Missing Blender avatar script in classpath: " + SCRIPT_RESOURCE);
				}
				Files.copy(input, script, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}

	/**
	 * Plain PBR material data, serialized into glTF's pbrMetallicRoughness form.
	 */
	private static class Material {
		private final String name;
		private final float r;
		private final float g;
		private final float b;
		private final float a;
		private final float metallic;
		private final float roughness;
		/** glTF image/texture index bound to this material, or null for a flat-color material. */
		private final Integer textureIndex;

		Material(String name, float r, float g, float b, float a, float metallic, float roughness) {
			this(name, r, g, b, a, metallic, roughness, null);
		}

		Material(String name, float r, float g, float b, float a, float metallic, float roughness, Integer textureIndex) {
			this.name = name;
			this.r = r;
			this.g = g;
			this.b = b;
			this.a = a;
			this.metallic = metallic;
			this.roughness = roughness;
			this.textureIndex = textureIndex;
		}

		/**
		 * Textured materials use a white base color so the texture shows unchanged, and are
		 * double-sided so the flat face plane shows from both sides.
		 */
		JSONObject toJson() {
			JSONObject pbr = new JSONObject().put("baseColorFactor", new JSONArray().put(r).put(g).put(b).put(a)).put("metallicFactor", metallic).put("roughnessFactor", roughness);
			if (textureIndex != null) {
				pbr.put("baseColorTexture", new JSONObject().put("index", textureIndex));
			}
			return new JSONObject().put("name", name).put("pbrMetallicRoughness", pbr).put("doubleSided", textureIndex != null);
		}
	}

	/**
	 * One mesh: vertex positions, triangle indices into them, optional UVs, and its material's
	 * index in the builder's list.
	 */
	private static class Part {
		private final String name;
		private final int materialIndex;
		private final List<float[]> vertices = new ArrayList<>();
		private final List<Integer> indices = new ArrayList<>();
		/** Per-vertex UV (1:1 with {@link #vertices}); null for untextured parts. */
		private List<float[]> texcoords;

		Part(String name, int materialIndex) {
			this.name = name;
			this.materialIndex = materialIndex;
		}

		JSONArray min() {
			return bounds(true);
		}

		JSONArray max() {
			return bounds(false);
		}

		/**
		 * glTF requires min and max on POSITION accessors; they are computed per axis over every
		 * vertex.
		 */
		private JSONArray bounds(boolean min) {
			float x = min ? Float.MAX_VALUE : -Float.MAX_VALUE;
			float y = x;
			float z = x;
			for (float[] vertex : vertices) {
				x = min ? Math.min(x, vertex[0]) : Math.max(x, vertex[0]);
				y = min ? Math.min(y, vertex[1]) : Math.max(y, vertex[1]);
				z = min ? Math.min(z, vertex[2]) : Math.max(z, vertex[2]);
			}
			return new JSONArray().put(x).put(y).put(z);
		}
	}
}
