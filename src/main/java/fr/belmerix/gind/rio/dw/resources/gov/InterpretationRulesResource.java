/*
 * REST endpoints that let an authenticated user deploy, list, fetch and undeploy interpretation
 * configurations (CEP rules or ML configs) on a remote interpretation engine, and run predictions
 * against it. The constructor builds both remote command clients from one configured engine
 * address. Every deploy path (file upload, URL list) ends in addRules, which stamps the caller's
 * current collaboration and knowledge space into each rule and swaps the broker placeholder for
 * the real broker address. The read paths undo that swap and blank the workspace names before
 * returning rules. Failures are handed to GindWebApplicationException.manageError.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.commons.utils.RIOConstant;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.event.interpretation.config.InterpretationConfigDeployHelper;
import fr.belmerix.gind.event.interpretation.config.InterpretationConfigsManagerCommandClient;
import fr.belmerix.gind.event.interpretation.predict.PredictCommandClient;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.interpretationconfigs.InterpretationCommand;
import fr.belmerix.gind.interpretationconfigs.PredictCommand;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.model.interpretation.config.GJaxbContext;
import fr.belmerix.gind.model.interpretation.config.GJaxbDeploy;
import fr.belmerix.gind.model.interpretation.config.GJaxbDeployResult;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfig;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigs;
import fr.belmerix.gind.model.interpretation.config.GJaxbGetInterpretationConfigsResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfig;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfigs;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredict;
import fr.belmerix.gind.model.interpretation.config.GJaxbPredictResponse;
import fr.belmerix.gind.model.interpretation.config.GJaxbSubscriptionRequiredType;
import fr.belmerix.gind.model.interpretation.config.GJaxbUndeploy;
import fr.belmerix.gind.model.interpretation.config.GJaxbUndeployResponse;
import fr.belmerix.gind.rio.dw.resources.gov.bo.InterpretationConfigByUrl;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.codec.binary.StringUtils;
import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

@Path("/{app}/r-ioga/interpretation_rules")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class InterpretationRulesResource {

	private static Logger LOG = LoggerFactory.getLogger(InterpretationRulesResource.class.getName());

	// Both clients and the broker address stay null unless the constructor finds an
	// "interpretation-engine" property.
	private InterpretationCommand interpretationClient = null;
	private PredictCommand predictClient = null;
	private String eventProducerAgentBrokerAddress = null;
	@SuppressWarnings("unused")
	private boolean isAlreadyRegistering = false;
	@SuppressWarnings("unused")
	private Configuration conf = null;

	public InterpretationRulesResource(Configuration conf) throws Exception {
		this.conf = conf;
		if (conf.getProperties().get("interpretation-engine") != null) {
			this.interpretationClient = InterpretationConfigsManagerCommandClient.createClient(
					((String) conf.getProperties().get("interpretation-engine")).replace("/InterpretationEngine", "/LowLevelInterpretationManager"));
			this.predictClient = PredictCommandClient
					.createClient(((String) conf.getProperties().get("interpretation-engine")).replace("/InterpretationEngine", "/LowLevelInterpretationManager"));
			this.eventProducerAgentBrokerAddress = (String) conf.getProperties().get("event-broker");
		}
	}

	// Parses the uploaded file as one XML interpretation config and deploys it through addRules;
	// on success the caller gets an empty JSON object, and addRules' message is not passed on.
	@POST
	@Path("/importRule")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.APPLICATION_JSON)
	public String importRule(@Auth DWUser user, @FormDataParam("file") InputStream is, @FormDataParam("file") FormDataContentDisposition fileDetail,
			@QueryParam("data") String data) throws Exception {
		JSONObject response = new JSONObject();
		try {
			Document doc = DOMUtil.getInstance().parse(is);
			// The cast requires the document root to unmarshal to GJaxbInterpretationConfig;
			// anything else fails and goes to manageError.
			GJaxbInterpretationConfig cep = (GJaxbInterpretationConfig) XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbInterpretationConfig.class);
			List<GJaxbInterpretationConfig> rules = Arrays.asList(cep);
			addRules(user, rules);
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return response.toString();
	}

	// Deploys each rule in its own request, so rules are sent one at a time in list order; on
	// success the JSON body is {"message": ...} with one line per deployed rule, e.g. "rule 'a'
	// loaded!!!\nrule 'b' loaded!!!\n", or an empty message when none qualify.
	@POST
	@Path("/addRules")
	public String addRules(@Auth DWUser user, List<GJaxbInterpretationConfig> rules) throws Exception {
		String res = null;
		try {
			String validMessage = "";
			String errorMessage = "";
			for (GJaxbInterpretationConfig rule : rules) {
				try {
					// Only rules carrying a CEP rule or an ML config are deployed; others are
					// logged and skipped without failing the call.
					if (rule.isSetCepRule() || rule.isSetMlConfig()) {
						// The placeholder must be resolved before deploy so the engine subscribes
						// to the configured broker rather than the literal variable.
						changeBrokerVariableByBrokerAddress(rule);

						GJaxbInterpretationConfigs configs = new GJaxbInterpretationConfigs();
						// A context is created when missing so the workspace names can be set; any
						// names the client sent are overwritten with the user's current ones.
						if (!rule.isSetContext()) {
							rule.setContext(new GJaxbContext());
						}
						rule.getContext().setCollaborationName(user.getCurrentCollaborationName());
						rule.getContext().setKnowledgeSpaceName(user.getCurrentKnowledgeSpaceName());
						configs.getInterpretationConfig().add(rule);
						// An empty File array means no extra resource files accompany the deploy
						// request.
						GJaxbDeploy request = InterpretationConfigDeployHelper.buildRequest(configs, user.getCurrentCollaborationName(),
								user.getCurrentKnowledgeSpaceName(), new File[0]);
						// The engine gets the canonical absolute path of the resources folder so
						// it resolves rule resources against the same base as this server.
						request.setResourcesFolderBaseDir(new File(RIOConstant.RESOURCES_FOLDER).getCanonicalFile().toString());
						interpretationClient.deploy(request);
						validMessage += ("rule '" + rule.getName() + "' loaded!!!\n");
					} else {
						LOG.warn("Rule not loaded : '" + rule.getName() + "' !!!");
					}
				} catch (Exception e) {
					e.printStackTrace();
					LOG.error("Error on rule '" + rule.getName() + "' !!!\n", e);
					GindWebApplicationException.manageError(e, this);
				}
			}
			if (!errorMessage.trim().isEmpty()) {
				throw new Exception(errorMessage);
			}
			JSONObject resp = new JSONObject();
			resp.put("message", validMessage);
			res = resp.toString();
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return res;
	}

	// Every URL is fetched and unmarshalled before anything is deployed; with no try block here,
	// one unreadable URL throws out of the method and none of the rules are deployed. A null list
	// deploys nothing and returns an empty message.
	@POST
	@Path("/addRulesFromURL")
	public String addRulesFromURL(@Auth DWUser user, List<InterpretationConfigByUrl> rules) throws Exception {
		List<GJaxbInterpretationConfig> resRules = new ArrayList<GJaxbInterpretationConfig>();
		if (rules != null) {
			for (InterpretationConfigByUrl _rule : rules) {
				GJaxbInterpretationConfig rule = (GJaxbInterpretationConfig) XMLJAXBContext.getInstance().unmarshallDocument(URI.create(_rule.getUrl()).toURL(),
						GJaxbInterpretationConfig.class);
				resRules.add(rule);
			}
		}
		return addRules(user, resRules);
	}

	// Resolves each subscription endpoint: a null value or the trimmed text
	// "${eventProducerAgentBroker}" becomes the configured broker address, while any other address
	// is kept as sent. Example: " ${eventProducerAgentBroker} " becomes the "event-broker"
	// property value.
	private void changeBrokerVariableByBrokerAddress(GJaxbInterpretationConfig rule) throws Exception {
		if (rule.getContext() != null && rule.getContext().getSubscriptionsRequired() != null) {
			for (GJaxbSubscriptionRequiredType subs : rule.getContext().getSubscriptionsRequired().getEntry()) {
				if (subs.getEndpointAddressToSubscribe() == null) {
					subs.setEndpointAddressToSubscribe(this.eventProducerAgentBrokerAddress);
				} else if (subs.getEndpointAddressToSubscribe() != null && subs.getEndpointAddressToSubscribe().trim().equals("${eventProducerAgentBroker}")) {
					subs.setEndpointAddressToSubscribe(this.eventProducerAgentBrokerAddress);
				}
			}
		}
	}

	// Inverse of changeBrokerVariableByBrokerAddress, so rules returned to clients carry the
	// placeholder and redeploy against whatever broker is configured then; null endpoints also
	// become the placeholder. Example: an endpoint equal to the broker address after trimming
	// turns back into "${eventProducerAgentBroker}".
	private void changeBrokerAddressByBrokerVariable(GJaxbInterpretationConfig rule) throws Exception {
		if (rule.getContext() != null && rule.getContext().getSubscriptionsRequired() != null) {
			for (GJaxbSubscriptionRequiredType subs : rule.getContext().getSubscriptionsRequired().getEntry()) {
				if (subs.getEndpointAddressToSubscribe() == null) {
					subs.setEndpointAddressToSubscribe("${eventProducerAgentBroker}");
				} else if (subs.getEndpointAddressToSubscribe() != null && subs.getEndpointAddressToSubscribe().trim().equals(this.eventProducerAgentBrokerAddress)) {
					subs.setEndpointAddressToSubscribe("${eventProducerAgentBroker}");
				}
			}
		}
	}

	// Lists every rule of the caller's current collaboration and knowledge space; if the engine
	// call fails and manageError returns, the list holds only rules already processed.
	@GET
	@Path("/rules")
	public List<GJaxbInterpretationConfig> getRules(@Auth DWUser user) throws Exception {
		List<GJaxbInterpretationConfig> rules = new ArrayList<GJaxbInterpretationConfig>();
		String collaborationName = user.getCurrentCollaborationName();
		String knowledgespaceName = user.getCurrentKnowledgeSpaceName();
		try {
			GJaxbGetInterpretationConfigs request = new GJaxbGetInterpretationConfigs();
			request.setCollaborationName(collaborationName);
			request.setKnowledgeSpaceName(knowledgespaceName);
			GJaxbGetInterpretationConfigsResponse response = interpretationClient.getInterpretationConfigs(request);
			for (GJaxbInterpretationConfig rule : response.getInterpretationConfig()) {
				// This runs on the engine's response objects themselves, editing them before they
				// are returned.
				changeBrokerAddressByBrokerVariable(rule);
				// Each rule returned here must carry a context. Names are blanked so the output
				// does not expose workspace scoping; addRules sets them again on redeploy.
				rule.getContext().setCollaborationName(null);
				rule.getContext().setKnowledgeSpaceName(null);
				rules.add(rule);
			}
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return rules;
	}

	// Returns the engine's whole response with its rule rewritten in place; a null rule is
	// returned untouched, and a failed call yields null if manageError returns.
	@GET
	@Path("/rule")
	public GJaxbGetInterpretationConfigResponse getRule(@Auth DWUser user, @QueryParam("id") String ruleId) throws Exception {
		GJaxbGetInterpretationConfigResponse response = null;
		GJaxbInterpretationConfig rule = null;
		String collaborationName = user.getCurrentCollaborationName();
		String knowledgespaceName = user.getCurrentKnowledgeSpaceName();
		try {
			GJaxbGetInterpretationConfig request = new GJaxbGetInterpretationConfig();
			request.setCollaborationName(collaborationName);
			request.setKnowledgeSpaceName(knowledgespaceName);
			request.setRuleId(ruleId);
			response = interpretationClient.getInterpretationConfig(request);
			rule = response.getInterpretationConfig();
			if (rule != null) {
				changeBrokerAddressByBrokerVariable(rule);
				rule.getContext().setCollaborationName(null);
				rule.getContext().setKnowledgeSpaceName(null);
			}
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}

	// Sends one undeploy request holding the ids of all given rules; only each rule's id is read.
	// An empty list sends a request with no ids. Returns null when manageError returns instead of
	// throwing.
	@DELETE
	@Path("/deleteRules")
	public GJaxbUndeployResponse deleteRules(@Auth DWUser user, List<GJaxbInterpretationConfig> rules) throws Exception {
		try {
			String collaborationName = user.getCurrentCollaborationName();
			String knowledgespaceName = user.getCurrentKnowledgeSpaceName();
			GJaxbUndeploy request = new GJaxbUndeploy();
			request.setCollaborationName(collaborationName);
			request.setKnowledgeSpaceName(knowledgespaceName);
			request.setRequest(new GJaxbDeployResult());
			for (GJaxbInterpretationConfig rule : rules) {
				request.getRequest().getRuleId().add(rule.getId());
			}
			request.setResourcesFolderBaseDir(new File(RIOConstant.RESOURCES_FOLDER).getCanonicalFile().toString());
			GJaxbUndeployResponse response = interpretationClient.undeploy(request);
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return null;

	}

	// Same as deleteRules for a single id taken from the query string.
	@DELETE
	@Path("/deleteRule")
	public GJaxbUndeployResponse deleteRule(@Auth DWUser user, @QueryParam("ruleId") String ruleId) throws Exception {
		try {
			String collaborationName = user.getCurrentCollaborationName();
			String knowledgespaceName = user.getCurrentKnowledgeSpaceName();

			GJaxbUndeploy request = new GJaxbUndeploy();
			request.setCollaborationName(collaborationName);
			request.setKnowledgeSpaceName(knowledgespaceName);
			request.setRequest(new GJaxbDeployResult());
			request.getRequest().getRuleId().add(ruleId);

			request.setResourcesFolderBaseDir(new File(RIOConstant.RESOURCES_FOLDER).getCanonicalFile().toString());
			GJaxbUndeployResponse response = interpretationClient.undeploy(request);
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			GindWebApplicationException.manageError(e, this);
		}
		return null;
	}

	// Forwards a prediction request to the engine after cleaning its input values and returns the
	// inner prediction object as a JSON string.
	@POST
	@Path("/predict")
	public String predict(@Auth DWUser user, GJaxbPredict request) throws Exception {
		assert (user != null);
		String response = null;
		try {
			// Requires predictInputs to be present; a null one throws and goes to manageError.
			request.getPredictInputs().getProperty().forEach(p -> {
				if (p.getValue() != null) {
					// Removes every non-ASCII character, e.g. "café" becomes "caf"; the UTF-8
					// round trip of the remaining ASCII text yields the same characters.
					byte[] bytes = StringUtils.getBytesUtf8(p.getValue().replaceAll("[^\\p{ASCII}]", ""));
					String utf8EncodedString = StringUtils.newStringUtf8(bytes);
					p.setValue(utf8EncodedString);
				}
			});

			request.setResourcesFolderBaseDir(new File(RIOConstant.RESOURCES_FOLDER).getCanonicalFile().toString());
			GJaxbPredictResponse resp = predictClient.predict(request);
			// The JSON form of the response is wrapped under "predictResponse"; only that member
			// is returned, without the wrapper.
			response = new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(resp)).get("predictResponse").toString();
		} catch (Exception e) {
			GindWebApplicationException.manageError(e, this);
		}
		return response;
	}
}
