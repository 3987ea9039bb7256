/*
 * Exposes the AI chatbot operations as authenticated JSON endpoints under the application path and
 * forwards each call to a remote AiChatbot proxy built from configuration. Most endpoints take the
 * raw JSON body and wrap it under the operation's root element name so the JAXB/JSON context can
 * unmarshal it. The same-named one-argument interface method then delegates to the proxy. For the
 * invent operations that return images, the binary resources in the response are uploaded through
 * FileResource. The resulting URLs are written into the returned generic model, pictures or
 * tweets, and the resource list is cleared. The response is then marshalled, and only the object
 * under its "<operation>Response" key is returned. One extra GET endpoint passes through a context
 * document fetched from an optionally configured address.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.rest.HTTPClientUtil;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.ai.chatbot.client.AIChatbotClient;
import fr.belmerix.gind.gov.ai_chatbot.AiChatbot;
import fr.belmerix.gind.gov.ai_chatbot.FaultMessage;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExportDocumentsFromRAG;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExportDocumentsFromRAGResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbExternalResourceType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventActualities;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventActualitiesFromPictures;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventActualitiesFromPicturesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventActualitiesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventBuildings;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventBuildingsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventCodeExplanation;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventCodeExplanationResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventFunctions;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventFunctionsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventGoods;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventGoodsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventGroups;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventGroupsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventIots;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventIotsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPersons;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPersonsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPictures;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPicturesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPositionFromTerritory;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPositionFromTerritoryResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPotential;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPotentialResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPotentialities;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventPotentialitiesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventRoads;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventRoadsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventRoles;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventRolesFromObjectives;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventRolesFromObjectivesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventRolesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventSensors;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventSensorsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventTerritories;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventTerritoriesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventTweets;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventTweetsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbLoadDocumentsForRAG;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbLoadDocumentsForRAGResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQuery;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQueryOnPictures;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQueryOnPicturesResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQueryResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRestoreRAGFromDirectory;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbRestoreRAGFromDirectoryResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarityLevel;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbSimilarityLevelResponse;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPosition;
import fr.belmerix.gind.modeler.metamodel.GJaxbModelingViewDefinition;
import fr.belmerix.gind.modeler.metamodel.GJaxbNodeMetaGeolocation;
import fr.belmerix.gind.modeler.metamodel.GJaxbNodeMetaModeling;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.rio.dw.resources.FileResource;
import fr.belmerix.gind.tweet.GJaxbMediaObject;
import fr.belmerix.gind.tweet.GJaxbTweetObject;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every endpoint path starts with the {app} segment and produces JSON. Implementing AiChatbot
 * gives each operation two methods: an HTTP-annotated overload taking the DWUser and a body, and
 * the plain interface method that only delegates to chatbotClient.
 */
@Path("/{app}/generic-application/aichatbot")
@Produces(MediaType.APPLICATION_JSON)
public class AIChatbotResource implements AiChatbot {

	/**
	 * Used only by getRiopiotContext to warn when the remote context cannot be fetched.
	 */
	private static Logger LOG = LoggerFactory.getLogger(AIChatbotResource.class.getName());

	/**
	 * Remote proxy created once in the constructor; every interface method below forwards its
	 * parameters to it unchanged and lets any FaultMessage propagate.
	 */
	private AiChatbot chatbotClient = null;

	/**
	 * Stores uploaded image bytes and returns the URL that is then written into the response
	 * objects.
	 */
	private FileResource fileResource = null;

	/**
	 * Base address for getRiopiotContext; it stays null when the configuration has no
	 * "tools_r-iopiot" entry.
	 */
	private String riopiotAddress = null;

	public AIChatbotResource(Configuration conf, FileResource fileResource) throws Exception {
		this.chatbotClient = AIChatbotClient.createClient(((String) conf.getProperties().get("governance")).replace("/gov", "/GovAIChatbot"));
		this.fileResource = fileResource;
		// The address is optional; without it the resource still builds and only getRiopiotContext
		// is affected.
		if (conf.getMapObjects().containsKey("tools_r-iopiot")){
			riopiotAddress = conf.getMapObjects().get("tools_r-iopiot").toString();
		}
	}

	@POST
	@Path("/query")
	@Consumes(MediaType.APPLICATION_JSON)
	public GJaxbQueryResponse query(@Auth DWUser user, GJaxbQuery parameters) throws FaultMessage {
		// Resolves to the one-argument interface overload, which delegates to the remote client.
		return query(parameters);
	}

	/**
	 * The body is bound directly to GJaxbInventFunctions rather than wrapped by hand as the
	 * String-based endpoints do.
	 */
	@POST
	@Path("/inventFunctions")
	@Consumes(MediaType.APPLICATION_JSON)
	public String inventFunctions(@Auth DWUser user, GJaxbInventFunctions parameters) throws Exception {
		GJaxbInventFunctionsResponse res = inventFunctions(parameters);
		// Upload must run before marshalling so the node views already carry the stored URLs;
		// uploadResources clears the list it is given, so when that list is the response's own the
		// JSON carries no raw image bytes.
		uploadResources(user, res.getGenericModel(), res.getExternalResource());
		// The marshaller wraps the object under its root name, e.g.
		// {"inventFunctionsResponse":{...}}, and get() returns only the inner object; if the key
		// is absent JSONObject.get throws a JSONException.
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).get("inventFunctionsResponse").toString();
	}

	@POST
	@Path("/inventRoles")
	@Consumes(MediaType.APPLICATION_JSON)
	public String inventRoles(@Auth DWUser user, GJaxbInventRoles parameters) throws Exception {
		// Same flow as inventFunctions: remote call, then upload of generated images into the
		// model, then unwrapping of the marshalled response.
		GJaxbInventRolesResponse res = inventRoles(parameters);
		uploadResources(user, res.getGenericModel(), res.getExternalResource());
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).get("inventRolesResponse").toString();
	}

	@POST
	@Path("/inventRolesFromObjectives")
	@Consumes(MediaType.APPLICATION_JSON)
	public String inventRolesFromObjectives(@Auth DWUser user, String jsonRequest) throws Exception {
		// The raw body is concatenated under the root element name so the unmarshaller sees a
		// rooted document, e.g. {"objectives":[...]} becomes { "inventRolesFromObjectives":
		// {"objectives":[...]} }; the body must therefore be a single JSON value.
		GJaxbInventRolesFromObjectives parameters = (GJaxbInventRolesFromObjectives) JSONJAXBContext.getInstance().unmarshall("{ \"inventRolesFromObjectives\": " + jsonRequest + " }", GJaxbInventRolesFromObjectives.class);
		GJaxbInventRolesFromObjectivesResponse res = inventRolesFromObjectives(parameters);
		uploadResources(user, res.getGenericModel(), res.getExternalResource());
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).get("inventRolesFromObjectivesResponse").toString();
	}

	@POST
	@Path("/inventActualities")
	@Consumes(MediaType.APPLICATION_JSON)
	public String inventActualities(@Auth DWUser user, String jsonRequest) throws Exception {
		// Same wrapping as inventRolesFromObjectives, with "inventActualities" as the root key.
		GJaxbInventActualities parameters = (GJaxbInventActualities) JSONJAXBContext.getInstance().unmarshall("{ \"inventActualities\": " + jsonRequest + " }", GJaxbInventActualities.class);
		GJaxbInventActualitiesResponse res = inventActualities(parameters);
		uploadResources(user, res.getGenericModel(), res.getExternalResource());
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).get("inventActualitiesResponse").toString();
	}

	@POST
	@Path("/inventPotentialities")
	@Consumes(MediaType.APPLICATION_JSON)
	public String inventPotentialities(@Auth DWUser user, GJaxbInventPotentialities parameters) throws Exception {
		// Typed body again; images produced for the potentialities are uploaded into the returned
		// model before marshalling.
		GJaxbInventPotentialitiesResponse res = inventPotentialities(parameters);
		uploadResources(user, res.getGenericModel(), res.getExternalResource());
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).get("inventPotentialitiesResponse").toString();
	}

	@POST
	@Path("/inventPotential")
	@Consumes(MediaType.APPLICATION_JSON)
	public String inventPotential(@Auth DWUser user, GJaxbInventPotential parameters) throws Exception {
		GJaxbInventPotentialResponse res = inventPotential(parameters);
		uploadResources(user, res.getGenericModel(), res.getExternalResource());
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).get("inventPotentialResponse").toString();
	}

	@POST
	@Path("/inventPersons")
	@Consumes(MediaType.APPLICATION_JSON)
	public String inventPersons(@Auth DWUser user, String jsonRequest) throws Exception {
		// Wraps the raw body under "inventPersons"; the rest of the method follows the same call,
		// upload and unwrap sequence.
		GJaxbInventPersons parameters = (GJaxbInventPersons) JSONJAXBContext.getInstance().unmarshall("{ \"inventPersons\":" + jsonRequest + "}", GJaxbInventPersons.class);
		GJaxbInventPersonsResponse res = inventPersons(parameters);
		uploadResources(user, res.getGenericModel(), res.getExternalResource());
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).get("inventPersonsResponse").toString();
	}

	@POST
	@Path("/inventGoods")
	@Consumes(MediaType.APPLICATION_JSON)
	public String inventGoods(@Auth DWUser user, String jsonRequest) throws Exception {
		// Wraps under "inventGoods"; generated images are stored and linked to their nodes before
		// the response is serialised.
		GJaxbInventGoods parameters = (GJaxbInventGoods) JSONJAXBContext.getInstance().unmarshall("{ \"inventGoods\":" + jsonRequest + "}", GJaxbInventGoods.class);
		GJaxbInventGoodsResponse res = inventGoods(parameters);
		uploadResources(user, res.getGenericModel(), res.getExternalResource());
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).get("inventGoodsResponse").toString();
	}

	@POST
	@Path("/inventGroups")
	@Consumes(MediaType.APPLICATION_JSON)
	public String inventGroups(@Auth DWUser user, String jsonRequest) throws Exception {
		// Wraps under "inventGroups" before unmarshalling; images are then uploaded into the group
		// model.
		GJaxbInventGroups parameters = (GJaxbInventGroups) JSONJAXBContext.getInstance().unmarshall("{ \"inventGroups\":" + jsonRequest + "}", GJaxbInventGroups.class);
		GJaxbInventGroupsResponse res = inventGroups(parameters);
		uploadResources(user, res.getGenericModel(), res.getExternalResource());
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).get("inventGroupsResponse").toString();
	}

	@POST
	@Path("/inventTerritories")
	@Consumes(MediaType.APPLICATION_JSON)
	public String inventTerritories(@Auth DWUser user, GJaxbInventTerritories parameters) throws Exception {
		// Body bound directly to GJaxbInventTerritories; any returned images are uploaded into the
		// territory model.
		GJaxbInventTerritoriesResponse res = inventTerritories(parameters);
		uploadResources(user, res.getGenericModel(), res.getExternalResource());
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).get("inventTerritoriesResponse").toString();
	}

	@POST
	@Path("/inventSensors")
	@Consumes(MediaType.APPLICATION_JSON)
	public String inventSensors(@Auth DWUser user, String jsonRequest) throws Exception {
		// Wraps under "inventSensors"; sensor images follow the same upload step as the other
		// model-producing operations.
		GJaxbInventSensors parameters = (GJaxbInventSensors) JSONJAXBContext.getInstance().unmarshall("{ \"inventSensors\":" + jsonRequest + "}", GJaxbInventSensors.class);
		GJaxbInventSensorsResponse res = inventSensors(parameters);
		uploadResources(user, res.getGenericModel(), res.getExternalResource());
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).get("inventSensorsResponse").toString();
	}

	@POST
	@Path("/inventIots")
	@Consumes(MediaType.APPLICATION_JSON)
	public String inventIots(@Auth DWUser user, String jsonRequest) throws Exception {
		// Wraps under "inventIots"; images are uploaded and linked to their nodes before
		// marshalling.
		GJaxbInventIots parameters = (GJaxbInventIots) JSONJAXBContext.getInstance().unmarshall("{ \"inventIots\":" + jsonRequest + "}", GJaxbInventIots.class);
		GJaxbInventIotsResponse res = inventIots(parameters);
		uploadResources(user, res.getGenericModel(), res.getExternalResource());
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).get("inventIotsResponse").toString();
	}

	@POST
	@Path("/inventPositionFromTerritory")
	@Consumes(MediaType.APPLICATION_JSON)
	public String inventPositionFromTerritory(@Auth DWUser user, String jsonRequest) throws Exception {
		// The response holds no external resources to store, so there is no upload step between
		// the call and the unwrapping.
		GJaxbInventPositionFromTerritory parameters = (GJaxbInventPositionFromTerritory) JSONJAXBContext.getInstance().unmarshall("{ \"inventPositionFromTerritory\":" + jsonRequest + "}", GJaxbInventPositionFromTerritory.class);
		GJaxbInventPositionFromTerritoryResponse res = inventPositionFromTerritory(parameters);
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).get("inventPositionFromTerritoryResponse").toString();
	}

	@POST
	@Path("/inventTweets")
	@Consumes(MediaType.APPLICATION_JSON)
	public String inventTweets(@Auth DWUser user, String jsonRequest) throws Exception {
		GJaxbInventTweets parameters = (GJaxbInventTweets) JSONJAXBContext.getInstance().unmarshall("{ \"inventTweets\":" + jsonRequest + "}", GJaxbInventTweets.class);
		GJaxbInventTweetsResponse res = inventTweets(parameters);
		// Tweets carry their images as media entries rather than model nodes, so the
		// tweet-specific uploader rewrites each media URL instead of node views.
		uploadTweetResources(user, res.getTweet(), res.getExternalResource());
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).get("inventTweetsResponse").toString();
	}

	@POST
	@Path("/inventPictures")
	@Consumes(MediaType.APPLICATION_JSON)
	public String inventPictures(@Auth DWUser user, String jsonRequest) throws Exception {
		GJaxbInventPictures parameters = (GJaxbInventPictures) JSONJAXBContext.getInstance().unmarshall("{ \"inventPictures\":" + jsonRequest + "}", GJaxbInventPictures.class);
		GJaxbInventPicturesResponse res = inventPictures(parameters);
		// Generated pictures are matched to their resources by picture id, and each output gets
		// the URL of its stored file.
		uploadPictureResources(user, res.getPictureOutput(), res.getExternalResource());
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).get("inventPicturesResponse").toString();
	}

	@POST
	@Path("/similarityLevel")
	@Consumes(MediaType.APPLICATION_JSON)
	public String similarityLevel(@Auth DWUser user, String jsonRequest) throws Exception {
		// Pure pass-through: unwrap the body, call the remote service, unwrap the response;
		// nothing is uploaded.
		GJaxbSimilarityLevel parameters = (GJaxbSimilarityLevel) JSONJAXBContext.getInstance().unmarshall("{ \"similarityLevel\":" + jsonRequest + "}", GJaxbSimilarityLevel.class);
		GJaxbSimilarityLevelResponse res = similarityLevel(parameters);
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).get("similarityLevelResponse").toString();
	}

	@POST
	@Path("/loadDocumentsForRAG")
	@Consumes(MediaType.APPLICATION_JSON)
	public String loadDocumentsForRAG(@Auth DWUser user, String jsonRequest) throws Exception {
		// Documents travel inside the request itself; this layer only wraps, forwards and unwraps.
		GJaxbLoadDocumentsForRAG parameters = (GJaxbLoadDocumentsForRAG) JSONJAXBContext.getInstance().unmarshall("{ \"loadDocumentsForRAG\":" + jsonRequest + "}", GJaxbLoadDocumentsForRAG.class);
		GJaxbLoadDocumentsForRAGResponse res = loadDocumentsForRAG(parameters);
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).get("loadDocumentsForRAGResponse").toString();
	}

	@POST
	@Path("/exportDocumentsFromRAG")
	@Consumes(MediaType.APPLICATION_JSON)
	public String exportDocumentsFromRAG(@Auth DWUser user, String jsonRequest) throws Exception {
		// Export and restore below share the same pass-through shape with their own root keys.
		GJaxbExportDocumentsFromRAG parameters = (GJaxbExportDocumentsFromRAG) JSONJAXBContext.getInstance().unmarshall("{ \"exportDocumentsFromRAG\":" + jsonRequest + "}", GJaxbExportDocumentsFromRAG.class);
		GJaxbExportDocumentsFromRAGResponse res = exportDocumentsFromRAG(parameters);
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).get("exportDocumentsFromRAGResponse").toString();
	}

	@POST
	@Path("/restoreRAGFromDirectory")
	@Consumes(MediaType.APPLICATION_JSON)
	public String restoreRAGFromDirectory(@Auth DWUser user, String jsonRequest) throws Exception {
		GJaxbRestoreRAGFromDirectory parameters = (GJaxbRestoreRAGFromDirectory) JSONJAXBContext.getInstance().unmarshall("{ \"restoreRAGFromDirectory\":" + jsonRequest + "}", GJaxbRestoreRAGFromDirectory.class);
		GJaxbRestoreRAGFromDirectoryResponse res = restoreRAGFromDirectory(parameters);
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).get("restoreRAGFromDirectoryResponse").toString();
	}

	/**
	 * The interface implementations all delegate straight to chatbotClient; the HTTP overloads
	 * call these rather than the client so every path goes through a single forwarding point.
	 */
	@Override
	public GJaxbQueryResponse query(GJaxbQuery parameters) throws FaultMessage {
		return this.chatbotClient.query(parameters);
	}

	@Override
	public GJaxbInventRolesResponse inventRoles(GJaxbInventRoles parameters) throws FaultMessage {
		return this.chatbotClient.inventRoles(parameters);
	}

	@Override
	public GJaxbInventActualitiesResponse inventActualities(GJaxbInventActualities parameters) throws FaultMessage {
		return this.chatbotClient.inventActualities(parameters);
	}

	@Override
	public GJaxbInventPersonsResponse inventPersons(GJaxbInventPersons parameters) throws FaultMessage {
		return this.chatbotClient.inventPersons(parameters);
	}

	@Override
	public GJaxbInventTerritoriesResponse inventTerritories(GJaxbInventTerritories parameters) throws FaultMessage {
		return this.chatbotClient.inventTerritories(parameters);
	}

	@Override
	public GJaxbSimilarityLevelResponse similarityLevel(GJaxbSimilarityLevel parameters) throws FaultMessage {
		return this.chatbotClient.similarityLevel(parameters);
	}

	@Override
	public GJaxbInventGroupsResponse inventGroups(GJaxbInventGroups parameters) throws FaultMessage {
		return this.chatbotClient.inventGroups(parameters);
	}

	@Override
	public GJaxbInventPotentialitiesResponse inventPotentialities(GJaxbInventPotentialities parameters) throws FaultMessage {
		return this.chatbotClient.inventPotentialities(parameters);
	}

	@Override
	public GJaxbInventPotentialResponse inventPotential(GJaxbInventPotential parameters) throws FaultMessage {
		return this.chatbotClient.inventPotential(parameters);
	}

	@Override
	public GJaxbInventFunctionsResponse inventFunctions(GJaxbInventFunctions parameters) throws FaultMessage {
		return this.chatbotClient.inventFunctions(parameters);
	}

	@Override
	public GJaxbInventSensorsResponse inventSensors(GJaxbInventSensors parameters) throws FaultMessage {
		return this.chatbotClient.inventSensors(parameters);
	}

	@Override
	public GJaxbInventActualitiesFromPicturesResponse inventActualitiesFromPictures(GJaxbInventActualitiesFromPictures parameters) throws FaultMessage {
		return this.chatbotClient.inventActualitiesFromPictures(parameters);
	}

	@Override
	public GJaxbQueryOnPicturesResponse queryOnPictures(GJaxbQueryOnPictures parameters) throws FaultMessage {
		return this.chatbotClient.queryOnPictures(parameters);
	}

	@Override
	public GJaxbInventPositionFromTerritoryResponse inventPositionFromTerritory(GJaxbInventPositionFromTerritory parameters) throws FaultMessage {
		return this.chatbotClient.inventPositionFromTerritory(parameters);
	}

	@Override
	public GJaxbInventTweetsResponse inventTweets(GJaxbInventTweets parameters) throws FaultMessage {
		return this.chatbotClient.inventTweets(parameters);
	}

	@Override
	public GJaxbInventPicturesResponse inventPictures(GJaxbInventPictures parameters) throws FaultMessage {
		return this.chatbotClient.inventPictures(parameters);
	}

	@Override
	public GJaxbInventIotsResponse inventIots(GJaxbInventIots parameters) throws FaultMessage {
		return this.chatbotClient.inventIots(parameters);
	}

	@Override
	public GJaxbInventRolesFromObjectivesResponse inventRolesFromObjectives(GJaxbInventRolesFromObjectives parameters) throws FaultMessage {
		return this.chatbotClient.inventRolesFromObjectives(parameters);
	}

	/**
	 * Matches each resource to picture outputs by equal id; the nested loops mean a resource whose
	 * id matches several outputs is uploaded once per match, and each of those outputs gets its
	 * own URL. Outputs with no matching resource keep their URL unchanged.
	 */
	private void uploadPictureResources(DWUser user, List<GJaxbInventPicturesResponse.PictureOutput> pictureOutputs, List<GJaxbExternalResourceType> rscs) throws Exception {
		for (GJaxbExternalResourceType extRsc : rscs) {
			for (GJaxbInventPicturesResponse.PictureOutput pictureOutput : pictureOutputs) {
				if (extRsc.getId().equals(pictureOutput.getPictureId())) {
					// The extension comes from the MIME type, e.g. id "p1" with "image/png" gives
					// "p1.png"; a type without the "image/" prefix is appended verbatim.
					String fileName = pictureOutput.getPictureId() + extRsc.getContentType().replace("image/", ".");
					// Upload metadata tells FileResource which picture and which of the user's
					// current collaboration and knowledge space the file belongs to.
					JSONObject data = new JSONObject();
					data.put("nodeId", pictureOutput.getPictureId());
					data.put("category", "pictures");
					data.put("collaborationName", user.getCurrentCollaborationName());
					data.put("knowledgeSpaceName", user.getCurrentKnowledgeSpaceName());
					data.put("fileName", fileName);
					// The returned URL replaces whatever URL the output held, so callers receive
					// stored locations instead of raw data.
					String url = this.fileResource.upload(user, new ByteArrayInputStream(extRsc.getData()), FormDataContentDisposition.name("file").fileName(fileName).build(), data.toString());
					pictureOutput.setPictureUrl(url);
				}
			}
		}
		// Clearing drops the binary payloads so they are not sent back to the client after being
		// stored.
		rscs.clear();
	}

	/**
	 * Reuses the picture uploader by building one temporary PictureOutput per tweet media entry,
	 * seeded with the media's current URL. Media with no matching resource therefore keep their
	 * original URL. Every tweet must have extended entities, since getMedia is called on them
	 * without a check.
	 */
	private void uploadTweetResources(DWUser user, List<GJaxbTweetObject> tweets, List<GJaxbExternalResourceType> rscs) throws Exception {
		List<GJaxbInventPicturesResponse.PictureOutput> pictureOutputs = new ArrayList<>();
		for (GJaxbTweetObject tweet : tweets) {
			for (GJaxbMediaObject media : tweet.getExtendedEntities().getMedia()) {
				GJaxbInventPicturesResponse.PictureOutput po = new GJaxbInventPicturesResponse.PictureOutput();
				po.setPictureId(media.getIdStr());
				po.setPictureUrl(media.getMediaUrl());
				pictureOutputs.add(po);
			}
		}

		// After this call each temporary output holds either the stored URL or its original one,
		// and rscs is already empty.
		uploadPictureResources(user, pictureOutputs, rscs);

		// Copies URLs back by id; if two media share an id, both get the URL of the last output
		// with that id.
		for (GJaxbInventPicturesResponse.PictureOutput po : pictureOutputs) {
			for (GJaxbTweetObject tweet : tweets) {
				for (GJaxbMediaObject media : tweet.getExtendedEntities().getMedia()) {
					if (po.getPictureId().equals(media.getIdStr())) {
						media.setMediaUrl(po.getPictureUrl());
					}
				}
			}
		}

		rscs.clear();
	}

	/**
	 * Each resource id has the form "nodeId::propertyName", e.g. "n42::picture" gives node "n42";
	 * an id without "::" makes the [1] access throw ArrayIndexOutOfBoundsException. The node must
	 * be found in the model and carry a "name" property before any upload happens.
	 */
	private void uploadResources(DWUser user, GJaxbGenericModel model, List<GJaxbExternalResourceType> rscs) throws Exception {
		for (GJaxbExternalResourceType extRsc : rscs) {
			String nodeId = extRsc.getId().split("::")[0];
			String propertyName = extRsc.getId().split("::")[1];
			GJaxbNode node = GenericModelHelper.findNodeById(nodeId, model.getNode());
			String instanceName = GenericModelHelper.findProperty("name", node.getProperty()).getValue();
			// The file name joins "photo_", a random UUID, the hash of the regex-friendly instance
			// name and the extension, e.g. "photo_<uuid>-1234.jpeg" when the hash is -1234. The
			// UUID keeps names distinct even for nodes with the same name.
			String fileName = "photo_" + UUID.randomUUID().toString() + RegExpHelper.toRegexFriendlyName(instanceName).hashCode() + extRsc.getContentType().replace("image/", ".");
			JSONObject data = new JSONObject();
			data.put("nodeId", nodeId);
			data.put("category", "node");
			data.put("collaborationName", user.getCurrentCollaborationName());
			data.put("knowledgeSpaceName", user.getCurrentKnowledgeSpaceName());
			data.put("fileName", fileName);
			// Node uploads use the "node" category, whereas pictures use "pictures".
			String url = this.fileResource.upload(user, new ByteArrayInputStream(extRsc.getData()), FormDataContentDisposition.name("file").fileName(fileName).build(), data.toString());

			// A node without modeling, or with no item views, gets one view with a random "view_"
			// id, an empty position and package "UNDEFINED". This gives the URL a place to be
			// stored.
			if (!node.isSetModeling()) {
				node.setModeling(new GJaxbNode.Modeling());
			}
			if (node.getModeling().getItemView().isEmpty()) {
				GJaxbNode.Modeling.ItemView iv = new GJaxbNode.Modeling.ItemView();
				iv.setViewId("view_" + UUID.randomUUID().toString());
				iv.setPosition(new GJaxbPosition());
				iv.setPackageName("UNDEFINED");
				node.getModeling().getItemView().add(iv);
			}

			// Each non-null item view gets the URL, with missing SpecificModeling,
			// NodeMetaModeling, ModelingViewDefinition and View objects created on the way. When
			// several resources point at the same node, each overwrites the URL and the last one
			// wins.
			if (node.isSetModeling() && node.getModeling().isSetItemView()) {
				node.getModeling().getItemView().forEach(iv -> {
					if (iv != null) {
						if (!iv.isSetSpecificModeling()) {
							iv.setSpecificModeling(new GJaxbNode.Modeling.ItemView.SpecificModeling());
						}
						if (!iv.getSpecificModeling().isSetNodeMetaModeling()) {
							iv.getSpecificModeling().setNodeMetaModeling(new GJaxbNodeMetaModeling());
						}
						if (!iv.getSpecificModeling().getNodeMetaModeling().isSetModelingViewDefinition()) {
							iv.getSpecificModeling().getNodeMetaModeling().setModelingViewDefinition(new GJaxbModelingViewDefinition());
						}
						if (!iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().isSetView()) {
							iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().setView(new GJaxbModelingViewDefinition.View());
						}
						iv.getSpecificModeling().getNodeMetaModeling().getModelingViewDefinition().getView().setUrl(url);
					}
				});
			}

			// Geolocation is never created here: only views that already exist and have a point
			// receive the image URL, with their meta-geolocation objects filled in as needed.
			if (node.isSetGeolocation() && node.getGeolocation().isSetItemView()) {
				node.getGeolocation().getItemView().forEach(iv -> {
					if (iv != null && iv.getPoint() != null) {
						if (!iv.isSetSpecificGeolocation()) {
							iv.setSpecificGeolocation(new GJaxbNode.Geolocation.ItemView.SpecificGeolocation());
						}
						if (!iv.getSpecificGeolocation().isSetNodeMetaGeolocation()) {
							iv.getSpecificGeolocation().setNodeMetaGeolocation(new GJaxbNodeMetaGeolocation());
						}
						if (!iv.getSpecificGeolocation().getNodeMetaGeolocation().isSetPoint()) {
							iv.getSpecificGeolocation().getNodeMetaGeolocation().setPoint(new GJaxbNodeMetaGeolocation.Point());
						}
						iv.getSpecificGeolocation().getNodeMetaGeolocation().getPoint().setImage(url);
					}
				});
			}
		}
		// Emptying the list keeps the image bytes out of the marshalled response.
		rscs.clear();
	}

	/**
	 * Fetches the remote application context with a plain GET and returns its body as is; the
	 * status code is not checked, so an error page body is returned like any other.
	 */
	@GET
	@Path("/getRiopiotContext")
	@Consumes(MediaType.APPLICATION_JSON)
	public String getRiopiotContext(@Auth DWUser user) throws Exception {
		String riopiotConfBuffer = null;
		try {
			// With no configured address the URL starts with "null", so the request fails and
			// lands in the catch block.
			HttpResponse<String> response = HTTPClientUtil.sendHTTPRequest(HTTPClientUtil.HTTPProtocol.GET, this.riopiotAddress+"/api/context/applicationContext", null, null, null, null);
			riopiotConfBuffer = response.body();
			System.out.println("riopiotConfBuffer = " + riopiotConfBuffer);
			return riopiotConfBuffer;
		} catch (Throwable e) {
			e.printStackTrace();
			LOG.warn("RIOPIOT IS NOT CONNECTED !!!");
			return null;
		}
	}


	@POST
	@Path("/inventCodeExplanation")
	@Consumes(MediaType.APPLICATION_JSON)
	public String inventCodeExplanation(@Auth DWUser user, String jsonRequest) throws Exception {
		// Wraps under "inventCodeExplanation"; the response has no resources to upload, so it is
		// only unwrapped.
		GJaxbInventCodeExplanation parameters = (GJaxbInventCodeExplanation) JSONJAXBContext.getInstance().unmarshall("{ \"inventCodeExplanation\":" + jsonRequest + "}", GJaxbInventCodeExplanation.class);
		GJaxbInventCodeExplanationResponse res = inventCodeExplanation(parameters);
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).get("inventCodeExplanationResponse").toString();
	}

	@Override
	public GJaxbInventCodeExplanationResponse inventCodeExplanation(GJaxbInventCodeExplanation parameters) throws FaultMessage {
		return this.chatbotClient.inventCodeExplanation(parameters);
	}

	@POST
	@Path("/inventBuildings")
	@Consumes(MediaType.APPLICATION_JSON)
	public String inventBuildings(@Auth DWUser user, String jsonRequest) throws Exception {
		// Wraps under "inventBuildings" and returns the unwrapped response without any upload
		// step.
		GJaxbInventBuildings parameters = (GJaxbInventBuildings) JSONJAXBContext.getInstance().unmarshall("{ \"inventBuildings\":" + jsonRequest + "}", GJaxbInventBuildings.class);
		GJaxbInventBuildingsResponse res = inventBuildings(parameters);
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).get("inventBuildingsResponse").toString();
	}

	@Override
	public GJaxbInventBuildingsResponse inventBuildings(GJaxbInventBuildings parameters) throws FaultMessage {
		return this.chatbotClient.inventBuildings(parameters);
	}

	@POST
	@Path("/inventRoads")
	@Consumes(MediaType.APPLICATION_JSON)
	public String inventRoads(@Auth DWUser user, String jsonRequest) throws Exception {
		// Wraps under "inventRoads"; like buildings, nothing is stored before the response is
		// returned.
		GJaxbInventRoads parameters = (GJaxbInventRoads) JSONJAXBContext.getInstance().unmarshall("{ \"inventRoads\":" + jsonRequest + "}", GJaxbInventRoads.class);
		GJaxbInventRoadsResponse res = inventRoads(parameters);
		return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(res)).get("inventRoadsResponse").toString();
	}

	@Override
	public GJaxbInventRoadsResponse inventRoads(GJaxbInventRoads parameters) throws FaultMessage {
		return this.chatbotClient.inventRoads(parameters);
	}

	@Override
	public GJaxbInventGoodsResponse inventGoods(GJaxbInventGoods parameters) throws FaultMessage {
		return this.chatbotClient.inventGoods(parameters);
	}

	@Override
	public GJaxbLoadDocumentsForRAGResponse loadDocumentsForRAG(GJaxbLoadDocumentsForRAG parameters) throws FaultMessage {
		return this.chatbotClient.loadDocumentsForRAG(parameters);
	}

	@Override
	public GJaxbExportDocumentsFromRAGResponse exportDocumentsFromRAG(GJaxbExportDocumentsFromRAG parameters) throws FaultMessage {
		return this.chatbotClient.exportDocumentsFromRAG(parameters);
	}

	@Override
	public GJaxbRestoreRAGFromDirectoryResponse restoreRAGFromDirectory(GJaxbRestoreRAGFromDirectory parameters) throws FaultMessage {
		return this.chatbotClient.restoreRAGFromDirectory(parameters);
	}
}
