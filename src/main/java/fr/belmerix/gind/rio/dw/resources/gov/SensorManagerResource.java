/*
 * Exposes sensor-manager operations as authenticated REST endpoints under /{app}/sensorManager.
 * Each endpoint forwards its JAXB request to a remote SensorManager client, after filling
 * collaboration and knowledge space names from the calling user's current context. Starting a
 * sensor, either directly or through createSensor, subscribes the notification consumer to every
 * topic the sensor provides. The subscription id for each topic is kept in a shared synchronized
 * map, which stopSensor later reads and drains to unsubscribe. Sensor creation first resolves a UI
 * configuration, either by downloading the XML named by the node's "ui configuration" property or
 * by generating one and uploading it through the file resource. A multipart endpoint turns a
 * posted tweet and its media files into one sensor event per matching social sensor and pushes
 * each event through listen.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.commons.utils.color.ColorHelper;
import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLGregorianCalendarHelper;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.consumer.NotificationConsumerWebService;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.RestWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.json_connector.GJaxbData;
import fr.belmerix.gind.json_connector.GJaxbPoint;
import fr.belmerix.gind.json_connector.GJaxbPosition;
import fr.belmerix.gind.json_connector.GJaxbSensorEvent;
import fr.belmerix.gind.json_connector.GJaxbSensorNatureSocialType;
import fr.belmerix.gind.json_connector.GJaxbSensorType;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.rio.dw.resources.FileResource;
import fr.belmerix.gind.sensors.manager.SensorManager;
import fr.belmerix.gind.sensors.manager.SensorManagerClient;
import fr.belmerix.gind.sensors.manager.SensorUIConfigurationHelper;
import fr.belmerix.gind.sensors.manager.data.GJaxbContinuousSignalInput;
import fr.belmerix.gind.sensors.manager.data.GJaxbContinuousSignalIsStartedOnJSONConnector;
import fr.belmerix.gind.sensors.manager.data.GJaxbContinuousSignalIsStartedOnJSONConnectorResponse;
import fr.belmerix.gind.sensors.manager.data.GJaxbContinuousSignalOutput;
import fr.belmerix.gind.sensors.manager.data.GJaxbCreateSensor;
import fr.belmerix.gind.sensors.manager.data.GJaxbCreateSensorResponse;
import fr.belmerix.gind.sensors.manager.data.GJaxbDeleteSensor;
import fr.belmerix.gind.sensors.manager.data.GJaxbDeleteSensorResponse;
import fr.belmerix.gind.sensors.manager.data.GJaxbFindSensorByInternalUrl;
import fr.belmerix.gind.sensors.manager.data.GJaxbFindSensorByProtocol;
import fr.belmerix.gind.sensors.manager.data.GJaxbFindSensorByProtocolResponse;
import fr.belmerix.gind.sensors.manager.data.GJaxbFindSensorByTopic;
import fr.belmerix.gind.sensors.manager.data.GJaxbFindSensorByTopicResponse;
import fr.belmerix.gind.sensors.manager.data.GJaxbGetSensor;
import fr.belmerix.gind.sensors.manager.data.GJaxbGetSensorResponse;
import fr.belmerix.gind.sensors.manager.data.GJaxbGetSensors;
import fr.belmerix.gind.sensors.manager.data.GJaxbGetSensorsResponse;
import fr.belmerix.gind.sensors.manager.data.GJaxbListen;
import fr.belmerix.gind.sensors.manager.data.GJaxbListenResponse;
import fr.belmerix.gind.sensors.manager.data.GJaxbPauseContinuousSignalOnJSONConnector;
import fr.belmerix.gind.sensors.manager.data.GJaxbPauseContinuousSignalOnJSONConnectorResponse;
import fr.belmerix.gind.sensors.manager.data.GJaxbSetLocked;
import fr.belmerix.gind.sensors.manager.data.GJaxbSetLockedResponse;
import fr.belmerix.gind.sensors.manager.data.GJaxbStartContinuousSignalOnJSONConnector;
import fr.belmerix.gind.sensors.manager.data.GJaxbStartContinuousSignalOnJSONConnectorResponse;
import fr.belmerix.gind.sensors.manager.data.GJaxbStartSensor;
import fr.belmerix.gind.sensors.manager.data.GJaxbStartSensorResponse;
import fr.belmerix.gind.sensors.manager.data.GJaxbStopSensor;
import fr.belmerix.gind.sensors.manager.data.GJaxbStopSensorResponse;
import fr.belmerix.gind.sensors.manager.data.GJaxbUpdateConfigOfSensor;
import fr.belmerix.gind.sensors.manager.data.GJaxbUpdateConfigOfSensorResponse;
import fr.belmerix.gind.sensors.manager.data.GJaxbUpdateContinuousSignalOnJSONConnector;
import fr.belmerix.gind.sensors.manager.data.GJaxbUpdateContinuousSignalOnJSONConnectorResponse;
import fr.belmerix.gind.sensors.model.GJaxbSensorModel;
import fr.belmerix.gind.sensors.model.GJaxbSensorUIConfiguration;
import fr.belmerix.gind.tweet.GJaxbMediaObject;
import fr.belmerix.gind.tweet.GJaxbTweetObject;
import fr.belmerix.gind.websocket.command.WebsocketCommand;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * The {app} template segment is part of every endpoint path, but no method here reads it as a
 * parameter.
 */
@Path("/{app}/sensorManager")
@Produces(MediaType.APPLICATION_JSON)
public class SensorManagerResource {

	/**
	 * Shared static logger; the start, stop and find endpoints write a small JSON object with the
	 * user name and the request URL or search keys at debug level.
	 */
	private static Logger LOG = LoggerFactory.getLogger(SensorManagerResource.class);

	/**
	 * Remote client created once in the constructor from the "sensor-manager-server" configuration
	 * property; every endpoint delegates its actual work to it.
	 */
	private SensorManager sensorManagerClient = null;
	/**
	 * Used to download an existing UI configuration XML, to upload a generated one, and to store
	 * media files attached to a posted tweet.
	 */
	private FileResource fileResource = null;
	/**
	 * The implementation it holds under the notifier's class is cast to AbstractNotifierClient and
	 * used for every topic subscribe and unsubscribe; the constructor rejects null here.
	 */
	private NotificationConsumerWebService logConsumer = null;
	// subscription ids by topic, used to unsubscribe when a sensor is stopped
	private Map<QName, String> subscriptionIds = Collections.synchronizedMap(new HashMap<>());
	/**
	 * Only its runtime class is used, as the key that selects the matching implementation from
	 * logConsumer.
	 */
	private AbstractNotifierClient notifier = null;
	private WebsocketCommand webSocketCommand = null;
	/**
	 * Its map objects feed IPUtil when building the absolute address that is prefixed to uploaded
	 * tweet media URLs.
	 */
	private Configuration conf = null;

	/**
	 * Assigns every field before checking the consumer, so a null consumer fails construction with
	 * a plain Exception after the remote client has already been created; the other collaborators
	 * are accepted as given.
	 */
	public SensorManagerResource(Configuration conf, FileResource fileResource, NotificationConsumerWebService consumer, AbstractNotifierClient notifier,
			WebsocketCommand command) throws Exception {
		// The property value is cast to String, so a non-string value in the configuration map
		// fails here with a ClassCastException.
		this.sensorManagerClient = SensorManagerClient.createClient((String) conf.getProperties().get("sensor-manager-server"));
		this.fileResource = fileResource;
		this.logConsumer = consumer;
		this.notifier = notifier;
		this.webSocketCommand = command;
		this.conf = conf;

		if (this.logConsumer == null) {
			throw new Exception("LogConsumer cannot be null !!!");
		}
	}

	/**
	 * Creates a sensor and, when the request asks for it to be started, subscribes to the topics
	 * it provides. A sensor whose "nature" property equals "twitter" in any letter case first gets
	 * a twitterKey built from the user's credentials. Any failure goes to
	 * GindWebApplicationException.manageError, including a missing twitter key, a failed upload or
	 * a failed subscription.
	 */
	@POST
	@Path("/createSensor")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ MediaType.APPLICATION_JSON })
	public GJaxbCreateSensorResponse createSensor(@Auth DWUser user, GJaxbCreateSensor req) throws Exception {
		GJaxbCreateSensorResponse response = null;
		try {
			// Only missing names are filled from the user's current context; names supplied by the
			// client are kept. The same pattern is repeated in most endpoints below.
			if (req.getCollaborationName() == null) {
				req.setCollaborationName(user.getCurrentCollaborationName());
			}
			if (req.getKnowledgeSpaceName() == null) {
				req.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			}

			String nature = GenericModelHelper.findProperty("nature", req.getNode().getProperty()).getValue();
			// Case-insensitive match, so "Twitter" and "TWITTER" both qualify; a null nature value
			// throws here and lands in the catch block.
			if (nature.toLowerCase().equals("twitter")) {
				String twitterKey = createTwitterKey(user);
				// A new Context replaces any the client sent, so the forwarded request carries
				// only the twitterKey property in its context.
				req.setContext(new GJaxbCreateSensor.Context());
				req.getContext().getProperty().add(GenericModelHelper.createProperty("twitterKey", twitterKey));
			}
			response = createEventSensor(this.sensorManagerClient, this.fileResource, user, req);

			// subscribe to every topic provided by the started sensor
			if (req.isSetStartSensor() && req.isStartSensor()) {
				for (QName topicProvided : response.getSensorModel().getTopicsProvided()) {
					// Subscribes on the internal URL from the returned model, not on anything in
					// the request; a later subscription to the same topic QName replaces the id
					// stored by an earlier one.
					String subscriptionId = ((AbstractNotifierClient) this.logConsumer.getImplementation(this.notifier.getClass())).subscribeOn(response.getSensorModel().getInternalUrl(), topicProvided);
					this.subscriptionIds.put(topicProvided, subscriptionId);
				}
				JSONObject method = new JSONObject();
				method.put("method_name", "startSensor");
				method.put("method_status", "SUCCESSFUL");

			}

		} catch (Exception e) {
			if (req.isSetStartSensor() && req.isStartSensor()) {
				JSONObject method = new JSONObject();
				method.put("method_name", "startSensor");
				method.put("method_status", "ERROR");
				GJaxbSensorModel agent = new fr.belmerix.gind.sensors.model.GJaxbSensorModel();
				agent.setName(GenericModelHelper.findProperty("name", req.getNode().getProperty()).getValue());
				agent.setStatus(null);
			}
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	public static String createTwitterKey(DWUser user) throws Exception {
		String twitterKey = null;
		// The property value must be JSON array text whose first element is itself an array of
		// properties; any other shape makes the org.json calls throw.
		JSONArray twitterAPI = new JSONArray(user.getPropertyValue("Twitter API"));
		if (twitterAPI.length() > 0) {
			List<GJaxbProperty> tweetProps = GenericModelHelper.convertJSONArrayToPropertyList(twitterAPI.getJSONArray(0));
			String consumer_key = GenericModelHelper.findProperty("consumer key", tweetProps).getValue();
			String consumer_secret = GenericModelHelper.findProperty("consumer secret", tweetProps).getValue();
			String token = GenericModelHelper.findProperty("token", tweetProps).getValue();
			String token_secret = GenericModelHelper.findProperty("token secret", tweetProps).getValue();
			if (consumer_key != null && consumer_secret != null && token != null && token_secret != null) {
				// getBytes uses the platform default charset, so non-ASCII credentials may encode
				// differently on hosts with different defaults.
				twitterKey = Base64.getEncoder().encodeToString(new String(consumer_key + "@@@" + consumer_secret + "@@@" + token + "@@@" + token_secret).getBytes());
			}
		} else if (System.getenv("TWITTER_CONSUMER_KEY") != null && System.getenv("TWITTER_CONSUMER_SECRET") != null && System.getenv("TWITTER_TOKEN") != null && System.getenv("TWITTER_TOKEN_SECRET") != null) {
			twitterKey = Base64.getEncoder().encodeToString(new String(System.getenv("TWITTER_CONSUMER_KEY") + "@@@" + System.getenv("TWITTER_CONSUMER_SECRET") + "@@@" + System.getenv("TWITTER_TOKEN") + "@@@"
					+ System.getenv("TWITTER_TOKEN_SECRET")).getBytes());
		}
		if (twitterKey == null) {
			throw new Exception("twitterKey cannot be null. Add twitter informations in your r-io account or in environment variable");
		}
		return twitterKey;
	}

	/**
	 * Resolves the UI configuration, sends the create request and tidies the response. A non-blank
	 * "ui configuration" property is treated as a path to existing XML and redirected into the
	 * user's collaboration folder. Otherwise a configuration is generated from the node and
	 * uploaded, which also writes the file's URL back into that property before the request is
	 * sent.
	 */
	public static GJaxbCreateSensorResponse createEventSensor(SensorManager epsClient, FileResource fileResource, DWUser user, GJaxbCreateSensor req) throws Exception {
		String uiConfigurationURL = GenericModelHelper.findProperty("ui configuration", req.getNode().getProperty(), true).getValue();

		if (uiConfigurationURL != null && !uiConfigurationURL.isBlank()) {
			// Inserts the collaboration folder after "resourcesFolder/"; for example
			// "resourcesFolder/ui.xml" becomes "resourcesFolder/<friendly collaboration
			// name>/ui.xml". Every occurrence is rewritten, and a path without that segment is
			// left unchanged.
			uiConfigurationURL = uiConfigurationURL.replace("resourcesFolder/", "resourcesFolder/" + RegExpHelper.toRegexFriendlyName(user.getCurrentCollaborationName()) + "/");
			GJaxbSensorUIConfiguration uiConfiguration = getUIConfiguration(fileResource, user, uiConfigurationURL);
			req.setSensorUIConfiguration(uiConfiguration);

		} else {
			GJaxbSensorUIConfiguration uiConfiguration = createUIConfiguration(fileResource, user, req.getNode());
			req.setSensorUIConfiguration(uiConfiguration);
		}

		GJaxbCreateSensorResponse response = epsClient.createSensor(req);
		// Records the created node's name under the "input_request" key of the response user data.
		response.setUserData("input_request", GenericModelHelper.getName(req.getNode()));

		// Clears the broken-edge list on the returned node, as getSensor and getSensors do; here
		// the model and node are dereferenced without a null check.
		response.getSensorModel().getNode().setBrokenEdges(null);

		return response;
	}

	/**
	 * Starts the sensor identified by req.getUrl() and subscribes the log consumer to each topic
	 * the returned model provides, keeping the ids for stopSensor. If the manager call or any
	 * subscription fails, the sensor is looked up by the same URL and context names, and the
	 * original exception is then passed to manageError. Should that lookup throw, its exception
	 * propagates instead. The debug lines run only when the try or catch block completes.
	 */
	@POST
	@Path("/startSensor")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ MediaType.APPLICATION_JSON })
	public GJaxbStartSensorResponse startSensor(@Auth DWUser user, GJaxbStartSensor req) throws Exception {
		GJaxbStartSensorResponse response = null;
		try {
			if (req.getCollaborationName() == null) {
				req.setCollaborationName(user.getCurrentCollaborationName());
			}
			if (req.getKnowledgeSpaceName() == null) {
				req.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			}

			response = this.sensorManagerClient.startSensor(req);

			// subscribe to every topic provided by the started sensor
			for (QName topicProvided : response.getSensorModel().getTopicsProvided()) {
				// Subscribes on the URL from the request, unlike createSensor. If a later topic
				// fails, the earlier topics stay subscribed and their ids stay stored.
				String subscriptionId = ((AbstractNotifierClient) this.logConsumer.getImplementation(this.notifier.getClass())).subscribeOn(req.getUrl(), topicProvided);
				this.subscriptionIds.put(topicProvided, subscriptionId);
			}
			JSONObject method = new JSONObject();
			method.put("method_name", "startSensor");
			method.put("method_status", "SUCCESSFUL");
		} catch (Exception e) {

			GJaxbFindSensorByInternalUrl find = new fr.belmerix.gind.sensors.manager.data.GJaxbFindSensorByInternalUrl();
			find.setUrl(req.getUrl());
			find.setCollaborationName(req.getCollaborationName());
			find.setKnowledgeSpaceName(req.getKnowledgeSpaceName());
			this.sensorManagerClient.findSensorByInternalUrl(find);
			JSONObject method = new JSONObject();
			method.put("method_name", "startSensor");
			method.put("method_status", "ERROR");
			GindWebApplicationException.manageError(e, this);
		}
		JSONObject jsonMsg = new JSONObject();
		jsonMsg.put("user", user.getName());
		jsonMsg.put("req.getUrl", req.getUrl());
		LOG.debug(jsonMsg.toString());
		LOG.debug("Start event producer at url: " + req.getUrl());
		return response;
	}

	/**
	 * Stops the sensor at req.getUrl() and unsubscribes only those of its topics that have a
	 * stored id. Each id is removed as it is used, so a second stop does not unsubscribe again,
	 * and a topic never subscribed through this instance is skipped silently. Errors follow the
	 * startSensor path: the stack trace is printed, the sensor is looked up by internal URL, and
	 * then manageError runs.
	 */
	@POST
	@Path("/stopSensor")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ MediaType.APPLICATION_JSON })
	public GJaxbStopSensorResponse stopSensor(@Auth DWUser user, GJaxbStopSensor req) throws Exception {
		GJaxbStopSensorResponse response = null;

		try {
			if (req.getCollaborationName() == null) {
				req.setCollaborationName(user.getCurrentCollaborationName());
			}
			if (req.getKnowledgeSpaceName() == null) {
				req.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			}

			response = this.sensorManagerClient.stopSensor(req);
			for (QName topicProvided : response.getSensorModel().getTopicsProvided()) {
				// remove both supplies the id to unsubscribeOn and drops the map entry, so the id
				// is gone even if unsubscribeOn then throws.
				if (this.subscriptionIds.containsKey(topicProvided)) {
					((AbstractNotifierClient) this.logConsumer.getImplementation(this.notifier.getClass())).unsubscribeOn(req.getUrl(), this.subscriptionIds.remove(topicProvided));
				}
			}
			JSONObject method = new JSONObject();
			method.put("method_name", "stopSensor");
			method.put("method_status", "SUCCESSFUL");
		} catch (Exception e) {
			e.printStackTrace();

			GJaxbFindSensorByInternalUrl find = new fr.belmerix.gind.sensors.manager.data.GJaxbFindSensorByInternalUrl();
			find.setUrl(req.getUrl());
			find.setCollaborationName(req.getCollaborationName());
			find.setKnowledgeSpaceName(req.getKnowledgeSpaceName());
			this.sensorManagerClient.findSensorByInternalUrl(find);
			JSONObject method = new JSONObject();
			method.put("method_name", "stopSensor");
			method.put("method_status", "ERROR");

			GindWebApplicationException.manageError(e, this);
		}

		JSONObject jsonMsg = new JSONObject();
		jsonMsg.put("user", user.getName());
		jsonMsg.put("req.getUrl", req.getUrl());
		LOG.debug(jsonMsg.toString());
		return response;
	}

	/**
	 * Forwards the delete with defaulted context names; subscriptionIds is left untouched, so any
	 * ids stored for the sensor's topics remain.
	 */
	@POST
	@Path("/deleteSensor")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ MediaType.APPLICATION_JSON })
	public GJaxbDeleteSensorResponse deleteSensor(@Auth DWUser user, GJaxbDeleteSensor req) throws Exception {
		GJaxbDeleteSensorResponse response = null;
		try {
			if (req.getCollaborationName() == null) {
				req.setCollaborationName(user.getCurrentCollaborationName());
			}
			if (req.getKnowledgeSpaceName() == null) {
				req.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			}

			response = this.sensorManagerClient.deleteSensor(req);

		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		LOG.debug("Start event producer at url: " + req.getUrl());
		return response;
	}

	/**
	 * Searches sensors by one type and one nature within the collaboration and knowledge space
	 * taken from the path, which are used as given and not defaulted from the user.
	 * sendTweetToAllSensors also calls this method directly with "Social" and "Twitter". The null
	 * checks let a direct caller omit either filter, which leaves that list empty in the request.
	 */
	@GET
	@Path("/findSensorByProtocol/{type}/{nature}/{collaborationName}/{knowledgeSpaceName}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ MediaType.APPLICATION_JSON })
	public GJaxbFindSensorByProtocolResponse findSensorByProtocol(@Auth DWUser user, @PathParam("type") String type, @PathParam("nature") String nature,
			@PathParam("collaborationName") String collaborationName, @PathParam("knowledgeSpaceName") String knowledgeSpaceName) throws Exception {
		JSONObject jsonMsg = new JSONObject();
		jsonMsg.put("user", user.getName());
		jsonMsg.put("collaborationName", collaborationName);
		jsonMsg.put("knowledgeSpaceName", knowledgeSpaceName);
		jsonMsg.put("type", type);
		jsonMsg.put("nature", nature);
		LOG.debug(jsonMsg.toString());
		GJaxbFindSensorByProtocolResponse response = null;
		try {
			GJaxbFindSensorByProtocol request = new GJaxbFindSensorByProtocol();
			request.setCollaborationName(collaborationName);
			request.setKnowledgeSpaceName(knowledgeSpaceName);
			if (type != null) {
				request.getType().add(type);
			}
			if (nature != null) {
				request.getNature().add(nature);
			}
			response = this.sensorManagerClient.findSensorByProtocol(request);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	/**
	 * Always overwrites the request's collaboration and knowledge space with the user's current
	 * ones, even when the client set them. Broken edges are cleared only when both model and node
	 * are present, so a response without a model passes through unchanged.
	 */
	@POST
	@Path("/getSensor")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ MediaType.APPLICATION_JSON })
	public GJaxbGetSensorResponse getSensor(@Auth DWUser user, GJaxbGetSensor req) throws Exception {
		GJaxbGetSensorResponse response = null;
		try {
			GJaxbGetSensor request = req;
			request.setCollaborationName(user.getCurrentCollaborationName());
			request.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());

			response = this.sensorManagerClient.getSensor(request);
			if (response.getSensorModel() != null && response.getSensorModel().getNode() != null) {
				response.getSensorModel().getNode().setBrokenEdges(null);
			}

		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	/**
	 * Lists the sensors in the user's current collaboration and knowledge space and clears the
	 * broken edges on each returned node; a model with a null node throws inside forEach and goes
	 * to manageError.
	 */
	@GET
	@Path("/getSensors")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ MediaType.APPLICATION_JSON })
	public GJaxbGetSensorsResponse getSensors(@Auth DWUser user) throws Exception {
		GJaxbGetSensorsResponse response = null;
		try {
			GJaxbGetSensors request = new GJaxbGetSensors();
			request.setCollaborationName(user.getCurrentCollaborationName());
			request.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			response = this.sensorManagerClient.getSensors(request);
			response.getSensorModel().forEach((sm) -> sm.getNode().setBrokenEdges(null));
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	/**
	 * Overwrites the context names with the user's. Unlike most endpoints, any failure is wrapped
	 * in RestWebApplicationException instead of going to manageError, so the method declares no
	 * checked exception.
	 */
	@POST
	@Path("/setLocked")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ MediaType.APPLICATION_JSON })
	public GJaxbSetLockedResponse setLocked(@Auth DWUser user, GJaxbSetLocked request) {
		GJaxbSetLockedResponse response = null;
		try {
			request.setCollaborationName(user.getCurrentCollaborationName());
			request.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			response = this.sensorManagerClient.setLocked(request);
			return response;
		} catch (Exception e) {
			throw new RestWebApplicationException(e);
		}
	}

	/**
	 * Downloads the XML at the given path through the file resource, parses it to a DOM and
	 * unmarshals it into GJaxbSensorUIConfiguration. A null or blank path returns null without any
	 * download. A null download result raises an exception naming the path. The downloaded string
	 * is turned back into bytes with the platform default charset before parsing.
	 */
	public static GJaxbSensorUIConfiguration getUIConfiguration(FileResource fileResource, DWUser user, String uiConfigurationURL) throws Exception {
		GJaxbSensorUIConfiguration uiConfiguration = null;
		if (uiConfigurationURL != null && !uiConfigurationURL.isBlank()) {
			String buffer = fileResource.download(user, uiConfigurationURL);
			if (buffer == null) {
				throw new Exception("Cannot Open URL PATH: " + uiConfigurationURL);
			}

			Document doc = DOMUtil.getInstance().parse(new ByteArrayInputStream(buffer.getBytes()));
			uiConfiguration = XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbSensorUIConfiguration.class);
		}
		return uiConfiguration;
	}

	/**
	 * Generates a UI configuration from the node's lower-cased "type" and "nature", pretty-prints
	 * it as XML and uploads it as a file of the node in the user's current context. The returned
	 * URL is written into the node's "ui configuration" property, which is how the caller's
	 * request node carries the file location. For example, type "Social" and nature "Twitter" give
	 * "social_twitterUIConfig.xml", so sensors sharing a type and nature upload under the same
	 * name.
	 */
	public static GJaxbSensorUIConfiguration createUIConfiguration(FileResource fileResource, DWUser user, GJaxbNode sensor) throws Exception {
		String type = GenericModelHelper.findProperty("type", sensor.getProperty()).getValue().toLowerCase();
		String nature = GenericModelHelper.findProperty("nature", sensor.getProperty()).getValue().toLowerCase();
		GJaxbSensorUIConfiguration uiConfiguration = SensorUIConfigurationHelper.createUIConfiguration(type, nature, sensor);

		// get xml
		String dataXML = XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(uiConfiguration));

		// upload the xml file
		String fileName = type + "_" + nature + "UIConfig.xml";
		JSONObject data = new JSONObject();
		// This JSON becomes the upload's metadata string; sendTweetToAllSensors builds the same
		// shape with category "person".
		data.put("nodeId", sensor.getId());
		data.put("category", "node");
		data.put("collaborationName", user.getCurrentCollaborationName());
		data.put("knowledgeSpaceName", user.getCurrentKnowledgeSpaceName());
		data.put("fileName", fileName);
		String url = fileResource.upload(user, new ByteArrayInputStream(dataXML.getBytes()), FormDataContentDisposition.name("file").fileName(fileName).build(), data.toString());

		// get url of xml and set it into the ui configuration property
		GenericModelHelper.findProperty("ui configuration", sensor.getProperty(), true).setValue(url);

		return uiConfiguration;
	}

	/**
	 * Forwards a topic search after defaulting null context names; the response is returned as the
	 * manager gives it, without clearing broken edges.
	 */
	@POST
	@Path("/findSensorByTopic")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ MediaType.APPLICATION_JSON })
	public GJaxbFindSensorByTopicResponse findSensorByTopic(@Auth DWUser user, GJaxbFindSensorByTopic req) throws Exception {
		GJaxbFindSensorByTopicResponse response = null;
		try {
			if (req.getCollaborationName() == null) {
				req.setCollaborationName(user.getCurrentCollaborationName());
			}
			if (req.getKnowledgeSpaceName() == null) {
				req.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			}

			response = this.sensorManagerClient.findSensorByTopic(req);

		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	/**
	 * Each continuous signal input carries its own collaboration and knowledge space names, so the
	 * defaults are filled per entry rather than on the request; an empty input list is forwarded
	 * as is.
	 */
	@POST
	@Path("/startContinuousSignalOnJSONConnector")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ MediaType.APPLICATION_JSON })
	public GJaxbStartContinuousSignalOnJSONConnectorResponse startContinuousSignalOnJSONConnector(@Auth DWUser user, GJaxbStartContinuousSignalOnJSONConnector req) throws Exception {
		GJaxbStartContinuousSignalOnJSONConnectorResponse response = null;
		try {
			for (GJaxbContinuousSignalInput r : req.getContinuousSignalInput()) {
				if (r.getCollaborationName() == null) {
					r.setCollaborationName(user.getCurrentCollaborationName());
				}
				if (r.getKnowledgeSpaceName() == null) {
					r.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
				}
			}
			response = this.sensorManagerClient.startContinuousSignalOnJSONConnector(req);

		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	/**
	 * Applies the same per-entry defaulting to the output entries of the pause request before
	 * forwarding it.
	 */
	@POST
	@Path("/pauseContinuousSignalOnJSONConnector")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ MediaType.APPLICATION_JSON })
	public GJaxbPauseContinuousSignalOnJSONConnectorResponse pauseContinuousSignalOnJSONConnector(@Auth DWUser user, GJaxbPauseContinuousSignalOnJSONConnector req) throws Exception {
		GJaxbPauseContinuousSignalOnJSONConnectorResponse response = null;
		try {
			for (GJaxbContinuousSignalOutput r : req.getContinuousSignalOutput()) {
				if (r.getCollaborationName() == null) {
					r.setCollaborationName(user.getCurrentCollaborationName());
				}
				if (r.getKnowledgeSpaceName() == null) {
					r.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
				}
			}

			response = this.sensorManagerClient.pauseContinuousSignalOnJSONConnector(req);

		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	/**
	 * Defaults the names on each input entry and forwards the update; the request itself has no
	 * context names to fill.
	 */
	@POST
	@Path("/updateContinuousSignalOnJSONConnector")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ MediaType.APPLICATION_JSON })
	public GJaxbUpdateContinuousSignalOnJSONConnectorResponse updateContinuousSignalOnJSONConnector(@Auth DWUser user, GJaxbUpdateContinuousSignalOnJSONConnector req) throws Exception {
		GJaxbUpdateContinuousSignalOnJSONConnectorResponse response = null;
		try {
			for (GJaxbContinuousSignalInput r : req.getContinuousSignalInput()) {
				if (r.getCollaborationName() == null) {
					r.setCollaborationName(user.getCurrentCollaborationName());
				}
				if (r.getKnowledgeSpaceName() == null) {
					r.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
				}
			}
			response = this.sensorManagerClient.updateContinuousSignalOnJSONConnector(req);

		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	/**
	 * Asks whether signals are started, after defaulting the names on each output entry.
	 */
	@POST
	@Path("/continuousSignalIsStartedOnJSONConnector")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ MediaType.APPLICATION_JSON })
	public GJaxbContinuousSignalIsStartedOnJSONConnectorResponse continuousSignalIsStartedOnJSONConnector(@Auth DWUser user, GJaxbContinuousSignalIsStartedOnJSONConnector req) throws Exception {
		GJaxbContinuousSignalIsStartedOnJSONConnectorResponse response = null;
		try {
			for (GJaxbContinuousSignalOutput r : req.getContinuousSignalOutput()) {
				if (r.getCollaborationName() == null) {
					r.setCollaborationName(user.getCurrentCollaborationName());
				}
				if (r.getKnowledgeSpaceName() == null) {
					r.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
				}
			}
			response = this.sensorManagerClient.continuousSignalIsStartedOnJSONConnector(req);

		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	/**
	 * Forwards a configuration update with request-level defaulting; subscriptions are not
	 * touched.
	 */
	@POST
	@Path("/updateConfigOfSensor")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces({ MediaType.APPLICATION_JSON })
	public GJaxbUpdateConfigOfSensorResponse updateConfigOfSensor(@Auth DWUser user, GJaxbUpdateConfigOfSensor req) throws Exception {
		GJaxbUpdateConfigOfSensorResponse response = null;
		try {
			if (req.getCollaborationName() == null) {
				req.setCollaborationName(user.getCurrentCollaborationName());
			}
			if (req.getKnowledgeSpaceName() == null) {
				req.setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
			}

			response = this.sensorManagerClient.updateConfigOfSensor(req);

		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	/**
	 * Takes a multipart form with a JSON "tweet" field, "collaborationName" and
	 * "knowledgeSpaceName" fields, and any number of "file" parts. Each file is uploaded, and the
	 * tweet media entry whose URL ends with that file's name gets the new absolute URL. Then one
	 * sensor event wrapping the tweet is built for every social sensor of twitter nature in the
	 * given context and sent through listen. Only the last listen response is returned, or null
	 * when no sensor matches. Every failure becomes a RestWebApplicationException.
	 */
	@POST
	@Path("/sendTweetToAllSensors")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces({ MediaType.APPLICATION_JSON })
	public GJaxbListenResponse sendTweetToAllSensors(@Auth DWUser user, FormDataMultiPart multiPart) {

		GJaxbListenResponse res = null;
		try {
			FormDataBodyPart jsonTweet = multiPart.getField("tweet");
			String collaborationName = multiPart.getField("collaborationName").getValue();
			String knowledgeSpaceName = multiPart.getField("knowledgeSpaceName").getValue();
			// The tweet JSON is wrapped as the value of a "tweet" key so it unmarshals as a
			// GJaxbTweetObject root; for example a body {...} is parsed as { "tweet" : {...} }.
			GJaxbTweetObject tweet = JSONJAXBContext.getInstance().unmarshall("{ \"tweet\" : " + jsonTweet.getValue() + " }", GJaxbTweetObject.class);

			List<FormDataBodyPart> fileParts = multiPart.getFields("file");
			if (fileParts != null) {
				for (FormDataBodyPart part : fileParts) {
					InputStream is = part.getValueAs(InputStream.class);
					FormDataContentDisposition fileDetail = part.getFormDataContentDisposition();
					// Matching is by suffix: a file named "pic.png" picks the first media whose
					// URL ends in "pic.png". With no match, Optional.get throws
					// NoSuchElementException and the request fails before any event is sent.
					GJaxbMediaObject media = tweet.getExtendedEntities().getMedia().stream().filter((f) -> f.getMediaUrl().endsWith(fileDetail.getFileName())).findFirst().get();

					JSONObject data = new JSONObject();
					data.put("category", "person");
					data.put("collaborationName", collaborationName);
					data.put("knowledgeSpaceName", knowledgeSpaceName);

					// Files are stored under the tweet author's id string when it is present and
					// non-blank, and under "shareNode" otherwise.
					if (tweet.getUser() != null && tweet.getUser().getIdStr() != null && !tweet.getUser().getIdStr().isBlank()) {
						data.put("nodeId", tweet.getUser().getIdStr());
					} else {
						data.put("nodeId", "shareNode");
					}
					String newUrl = fileResource.upload(user, is, fileDetail, data.toString());
					// Inserts the collaboration folder before the knowledge space folder; for
					// example ".../ks/pic.png" becomes ".../collab/ks/pic.png", using the friendly
					// forms of both names. String.replace rewrites every occurrence of the "ks/"
					// text, wherever it appears in the URL.
					newUrl = newUrl.replace(RegExpHelper.toRegexFriendlyName(knowledgeSpaceName) + "/", RegExpHelper.toRegexFriendlyName(collaborationName) + "/" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName) + "/");

					String pretty_address = IPUtil.createPrettyAddressFomContext(conf.getMapObjects());
					// Prepends the address built from the configuration map objects, turning the
					// path returned by the upload into the absolute URL stored on the media entry.
					newUrl = pretty_address + newUrl;

					media.setMediaUrl(newUrl);
				}
			}

			// Calls the endpoint method directly, so its debug logging and error handling apply
			// here; type and nature are fixed to the social twitter case.
			GJaxbFindSensorByProtocolResponse resp = findSensorByProtocol(user, "Social", "Twitter", collaborationName, knowledgeSpaceName);
			for (GJaxbSensorModel sensorModel : resp.getSensorModel()) {
				GJaxbSensorEvent sensorEvent = new GJaxbSensorEvent();
				// Each sensor gets its own random event id, and the tweet id is derived from it;
				// for example event "event_<uuid>" gives tweet id "tweet_event_<uuid>".
				sensorEvent.setEventId("event_" + UUID.randomUUID());
				sensorEvent.setSensorId(sensorModel.getNode().getId());
				sensorEvent.setSensorType(GJaxbSensorType.SOCIAL);
				sensorEvent.setSensorNature(new GJaxbSensorEvent.SensorNature());
				sensorEvent.getSensorNature().setSocialNature(GJaxbSensorNatureSocialType.TWITTER);
				sensorEvent.setDate(XMLGregorianCalendarHelper.getInstance().getNewCalendar());
				// The same tweet object is shared by every event, and its createdAt and idStr are
				// overwritten for each sensor. Each event is marshalled to a DOM before the next
				// pass, so every payload keeps its own values.
				tweet.setCreatedAt(sensorEvent.getDate().toString());
				tweet.setIdStr("tweet_" + sensorEvent.getEventId());
				sensorEvent.setSensorEventIndex(-1);
				sensorEvent.setSensorEventStackIndex(0);
				// Hexadecimal format of a random color
				sensorEvent.setSensorColor(ColorHelper.formatColorToHexaString(ColorHelper.randomBrighterColor()));
				sensorEvent.setData(new GJaxbData());
				sensorEvent.getData().setSocial(new fr.belmerix.gind.json_connector.GJaxbData.Social());
				sensorEvent.getData().getSocial().setValue(new fr.belmerix.gind.json_connector.GJaxbData.Social.Value());
				sensorEvent.getData().getSocial().getValue().setTweet(tweet);
				sensorEvent.setPosition(new GJaxbPosition());
				sensorEvent.getPosition().setPoint(new GJaxbPoint());
				// Coordinates are read as strings, with index 0 as latitude and index 1 as
				// longitude; a tweet without coordinates, or with non-numeric values, fails the
				// whole request.
				sensorEvent.getPosition().getPoint().setLatitude(Float.parseFloat(tweet.getCoordinates().getCoordinates().get(0)));
				sensorEvent.getPosition().getPoint().setLongitude(Float.parseFloat(tweet.getCoordinates().getCoordinates().get(1)));

				// The event is marshalled to a DOM, and its document element becomes the listen
				// payload, addressed to the sensor by using its node id as the data source id.
				Document payload = XMLJAXBContext.getInstance().marshallAnyElement(sensorEvent);
				GJaxbListen request = new GJaxbListen();
				request.setPayload(new GJaxbListen.Payload());
				request.getPayload().setAny(payload.getDocumentElement());
				request.setCollaborationName(collaborationName);
				request.setKnowledgeSpaceName(knowledgeSpaceName);
				request.setDataSourceId(sensorModel.getNode().getId());
				// res is overwritten on each pass, so only the response for the last sensor is
				// kept.
				res = this.sensorManagerClient.listen(request);
			}

			return res;
		} catch (Exception e) {
			throw new RestWebApplicationException(e);
		}
	}

}
