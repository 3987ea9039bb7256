/*
 * Serves REST endpoints that publish, unpublish, extract, query, freeze and clone generic models
 * in a user's current collaboration and knowledge space. The actual work is delegated to remote
 * governance, storage and human-task clients, which the constructor builds from configuration.
 * Requests from synchronize and addModelsFromURL go through _synchronize, which is locked on the
 * instance. It publishes first, then extracts, then may store attachments in the background and
 * improve the extracted process with process mining. Finally it merges both results into one
 * response that has sync and async parts. Publish and extraction switch to async mode from the
 * optional parameters, and then pass a callback address. That address points at the notifier
 * endpoint, which the first constructed instance starts once and keeps in a static field.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.commons.utils.net.IPUtil;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.service.CoreGovImpl;
import fr.belmerix.gind.gov.core.util.query.QueryStructure;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbExtractSyncEffectiveDomain;
import fr.belmerix.gind.gov.models.client.ModelsGovClient;
import fr.belmerix.gind.gov.models.util.ExtractHelper;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneSyncModelFromStatus;
import fr.belmerix.gind.gov.models_gov.GJaxbCloneSyncModelFromStatusResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbConnexionModeType;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractASyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractASyncModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractSyncModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeSyncModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbOptionalParameters;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishASyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishASyncModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishMode;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishOptions;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishSyncModel;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishUnpublishResultType;
import fr.belmerix.gind.gov.models_gov.GJaxbSynchronizeRequest;
import fr.belmerix.gind.gov.models_gov.GJaxbSynchronizeResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbUnpublishSyncModel;
import fr.belmerix.gind.gov.models_gov.ModelsGov;
import fr.belmerix.gind.gov.process.mining.improver.ProcessImproversManager;
import fr.belmerix.gind.humantask.Humantask;
import fr.belmerix.gind.humantask.client.HumanTaskClient;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbAttachment;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveConceptType;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbRelation;
import fr.belmerix.gind.models.generic.modeler.effective_meta_model.EffectiveMetaModelManager;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.sharedOptions.GJaxbNotification;
import fr.belmerix.gind.sharedOptions.GJaxbPreAndPostTreatment;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.storage.GJaxbPut;
import fr.belmerix.gind.storage.GJaxbUpdate;
import fr.belmerix.gind.storage.Storage;
import fr.belmerix.gind.storage.client.StorageClient;
import fr.belmerix.gind.usecase.GJaxbModelURLType;
import fr.belmerix.gind.websocket.command.WebsocketCommand;
import fr.belmerix.gind.workflow.deduction.ProcessDeductionHelper;
import fr.belmerix.gind.workflow.deduction.domain.UsecaseModelManager;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Every endpoint lives under this path, but no method reads the {app} segment. JSON is the default
 * input and output format; publishModel overrides this and accepts multipart form data.
 */
@Path("/{app}/generic-application/models")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class ModelsResource {

    private static Logger LOG = LoggerFactory.getLogger(ModelsResource.class.getName());

    /**
     * Built once in the constructor from every effective meta model that the plugin manager knows
     * at that moment. Process mining in _synchronize passes it to ProcessImproversManager.
     */
    private EffectiveMetaModelManager effMM = null;

    /**
     * Client for the governance models service. It handles publish, unpublish, sync and async
     * extraction, freeze and clone-from-status calls.
     */
    private ModelsGov modelsClient = null;

    /**
     * Client for the governance core service, used by query and by the project lookup that process
     * mining needs.
     */
    private CoreGov coreClient = null;

    /**
     * Only the background attachment post-treatment uses this storage client, for its query, put
     * and update calls.
     */
    private Storage storageClient = null;

    /**
     * Only passed on to UsecaseModelManager when process mining runs.
     */
    private Humantask humanTaskApi = null;

    /**
     * Used after a sync publish carrying the default concept label, to re-extract the effective
     * domain in the background.
     */
    private MetaModelsResource metaModelsResource;

    /**
     * Builds the clients from configuration properties. It stores conf and the websocket command
     * before calling createNotifierASYNC_PUBLISH_EXTRACT_WS, because that method reads conf
     * directly and its callback reads the command field.
     */
    public ModelsResource(Configuration conf,
                          WebsocketCommand WEB_SOCKET_COMMAND, MetaModelsResource metaModelsResource)
            throws Exception {
        modelsClient = ModelsGovClient
                .createClient(((String) conf.getProperties().get("governance"))
                        .replace("/gov", "/GovModels"));
        coreClient = CoreGovClient
                .createClient(((String) conf.getProperties().get("governance"))
                        .replace("/gov", "/GovCore"));
        // The storage and human-task addresses are used exactly as configured, with no rewriting.
        storageClient = StorageClient
                .createClient((String) conf.getProperties().get("storage"));
        humanTaskApi = HumanTaskClient
                .createClient((String) conf.getProperties().get("humantask"));
        this.conf = conf;
        this.metaModelsResource = metaModelsResource;
        this.wEB_SOCKET_COMMAND = WEB_SOCKET_COMMAND;
        // The array is filled from the map's values at construction time, so meta models
        // registered later are not seen by effMM.
        Map<QName, GJaxbEffectiveMetaModel> allMetaModels = EffectiveMetaModelPluginManager
                .getInstance().getEffectiveMetaModelFromMetaModelByQNameMap();
        effMM = new EffectiveMetaModelManager(allMetaModels.values()
                .toArray(new GJaxbEffectiveMetaModel[allMetaModels.values()
                        .size()]));
        // Runs last because it needs conf and wEB_SOCKET_COMMAND to be set. Only the first
        // instance actually starts the shared notifier.
        createNotifierASYNC_PUBLISH_EXTRACT_WS();
    }

    public ModelsGov getModelsClient() {
        return modelsClient;
    }

    public EffectiveMetaModelManager getEffMM() {
        return effMM;
    }

    /**
     * The data query parameter must parse as a JSON object with a viewName entry. If the key is
     * absent, JSONObject.get throws, and the error reaches manageError like any parse or publish
     * failure.
     */
    @POST
    @Path("/publishModel")
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public String publishModel(@Auth DWUser user,
            @FormDataParam("file") InputStream is,
            @FormDataParam("file") FormDataContentDisposition fileDetail,
            @QueryParam("data") String data) throws Exception {
        String json = null;
        try {
            JSONObject jsonData = new JSONObject(data);
            String viewName = (String) jsonData.get("viewName");
            // The upload is parsed as XML into a DOM first, then unmarshalled into a generic
            // model.
            Document document = DOMUtil.getInstance()
                    .parse(new BufferedInputStream(is));
            GJaxbGenericModel model = (GJaxbGenericModel) XMLJAXBContext
                    .getInstance().unmarshallDocument(document,
                            GJaxbGenericModel.class);
            // With null labels and null optional parameters, publish falls back to the configured
            // publish-mode options and takes the sync branch. The response therefore always has a
            // sync part to read below.
            GJaxbSynchronizeResponse publishResp = publish(
                    user.getCurrentCollaborationName(),
                    user.getCurrentKnowledgeSpaceName(), model, null, null);
            // Only the publish result is returned as JSON, not the whole synchronize response.
            json = JSONJAXBContext.getInstance().marshallAnyElement(
                    publishResp.getSyncResponse()
                            .getPublishSyncModelResponse());
        } catch (Exception e) {
            // If manageError returns instead of throwing, json is still null and null is returned.
            GindWebApplicationException.manageError(e, this);
        }
        return json;
    }

    @GET
    @Path("/query")
    public String queryString(@Auth DWUser user,
            @QueryParam("query") String queryString,
            @QueryParam("category") String category) throws Exception {
        GJaxbGenericModel model = query(user, queryString, category);
        // The marshalled JSON is wrapped under a genericModel key, and only the inner object is
        // sent back. getJSONObject throws if that key is missing.
        return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(
                model)).getJSONObject("genericModel").toString();
    }

    /**
     * Can be called without an HTTP request. A null user leaves the selected knowledge space
     * empty, with neither name set.
     */
    public GJaxbGenericModel query(@Auth DWUser user,
            @QueryParam("query") String queryString,
            @QueryParam("category") String category) throws Exception {
        GJaxbQueryResponse response = null;
        GJaxbGenericModel model = new GJaxbGenericModel();
        try {
            LOG.info("query : " + queryString);
            GJaxbQuery query = new GJaxbQuery();
            query.setQuery(queryString);
            query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            if (null != user) {
                query.getSelectedKnowledgeSpace().setCollaborationName(
                        user.getCurrentCollaborationName());
                query.getSelectedKnowledgeSpace().setKnowledgeName(
                        user.getCurrentKnowledgeSpaceName());
            }

            // The core service runs the raw query text unchanged against the selected space.
            response = coreClient.query(query);

        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        // Only a single-result response is turned into a model. In any other case the empty model
        // created above is returned.
        if (response.getSingle() != null) {
            model = response.getSingle().getGenericModel();
        }
        return model;
    }

    /**
     * The body says whether to publish, extract or both. The user is optional, so an
     * unauthenticated call must name the target space in the body, or the names stay null.
     */
    @POST
    @Path("/synchronize")
    public String synchronize(@Auth Optional<DWUser> userOpt,
            GJaxbSynchronizeRequest model) throws Exception {
        try {
            // A request with both flags false is refused before any remote call.
            if (!model.isPublish() && !model.isExtract()) {
                throw new Exception("You must publish and/or extract !!!!");
            }
            GJaxbGenericModel gjaxbModel = null;
            // The JSON model is only parsed when publishing. For an extract-only request
            // gjaxbModel stays null, and _synchronize skips both publishing and attachment
            // post-treatment.
            if (model.isPublish()) {
                gjaxbModel = (GJaxbGenericModel) JSONJAXBContext.getInstance()
                        .unmarshall(model.getJsonModel(),
                                GJaxbGenericModel.class);
                LOG.debug("add model: ");
            }
            DWUser user = null;
            if (userOpt.isPresent()) {
                user = userOpt.get();
            }
            String collaborationName = null;
            String knowledgeSpaceName = null;

            if (user != null) {
                collaborationName = user.getCurrentCollaborationName();
                knowledgeSpaceName = user.getCurrentKnowledgeSpaceName();
            }

            // The request's space replaces the user's only when both names are non-null. For
            // example, a request giving just a collaboration name keeps the user's collaboration
            // and knowledge space.
            if (model.isSetSelectedKnowledgeSpace() && model.getSelectedKnowledgeSpace().getCollaborationName() != null && model.getSelectedKnowledgeSpace().getKnowledgeName() != null) {
                collaborationName = model.getSelectedKnowledgeSpace().getCollaborationName();
                knowledgeSpaceName = model.getSelectedKnowledgeSpace().getKnowledgeName();
            }
            GJaxbSynchronizeResponse response = _synchronize(user, gjaxbModel,
                    model.getEffectivePackage(), model.getDomain(),
                    model.getExtractionStatus(), model.isPublish(),
                    model.isExtract(), model.getOptionalParameters(),
                    model.getLabel(), collaborationName, knowledgeSpaceName);
            // The marshalled response is wrapped under synchronizeResponse, and only the inner
            // object is returned.
            return new JSONObject(JSONJAXBContext.getInstance()
                    .marshallAnyElement(response)).get("synchronizeResponse")
                    .toString();
        } catch (Throwable e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Unpublishes each listed model in turn and merges the node and edge ids they return into one
     * result.
     */
    @PUT
    @Path("/deleteModels")
    public GJaxbPublishUnpublishResultType deleteModels(@Auth DWUser user,
            List<GJaxbSynchronizeRequest> models) throws Exception {
        // The assert only runs with assertions enabled. Without it, a null user fails on the first
        // getCurrentCollaborationName call, and that exception reaches manageError.
        assert user != null;
        GJaxbPublishUnpublishResultType response = new GJaxbPublishUnpublishResultType();
        response.setNodesId(new GJaxbPublishUnpublishResultType.NodesId());
        response.setEdgesId(new GJaxbPublishUnpublishResultType.EdgesId());

        try {
            // Models are handled one by one. A failure stops the loop, and unpublish calls that
            // already succeeded are not undone.
            for (GJaxbSynchronizeRequest model : models) {
                GJaxbGenericModel gjaxbModel = (GJaxbGenericModel) JSONJAXBContext
                        .getInstance().unmarshall(model.getJsonModel(),
                                GJaxbGenericModel.class);
                GJaxbPublishUnpublishResultType resp = unpublish(
                        user.getCurrentCollaborationName(),
                        user.getCurrentKnowledgeSpaceName(), gjaxbModel,
                        model.getOptionalParameters(), model.getLabel());
                // Each part may be absent, so both lists are checked. Ids are appended in order
                // with duplicates kept: [n1] from one model and [n2, n3] from the next give [n1,
                // n2, n3].
                if (resp != null) {
                    if (resp.getNodesId() != null) {
                        response.getNodesId().getId()
                                .addAll(resp.getNodesId().getId());
                    }
                    if (resp.getEdgesId() != null) {
                        response.getEdgesId().getId()
                                .addAll(resp.getEdgesId().getId());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            GindWebApplicationException.manageError(e, this);
        }
        return response;
    }

    /**
     * Loads each model as XML from its URL, adapts it to the user's collaboration and the
     * requested flags, and publishes it synchronously through synchronize.
     */
    @POST
    @Path("/addModelsFromURL")
    public List<GJaxbSynchronizeResponse> addModelsFromURL(
            @Auth Optional<DWUser> user, List<GJaxbModelURLType> modelsByUrl)
            throws Exception {
        // This checks the Optional object itself, not whether a user is present.
        assert user != null;
        List<GJaxbSynchronizeResponse> response = new ArrayList<>();

        try {
            for (GJaxbModelURLType mu : modelsByUrl) {
                GJaxbSynchronizeRequest m = new GJaxbSynchronizeRequest();
                // A malformed URL makes URI.create or toURL throw before anything is fetched.
                GJaxbGenericModel gjaxbModel = (GJaxbGenericModel) XMLJAXBContext
                        .getInstance().unmarshallDocument(
                                URI.create(mu.getUrl()).toURL(),
                                GJaxbGenericModel.class);
                // fix the model to the collaboration scope
                for (GJaxbNode n : gjaxbModel.getNode()) {
                    // A node type whose namespace contains the ${collab} placeholder gets the
                    // collaboration name, passed through RegExpHelper.toRegexFriendlyName, in
                    // place of the placeholder. user.get() is only reached here, and it throws
                    // NoSuchElementException when no user is authenticated.
                    if (n.getType().getNamespaceURI().contains("${collab}")) {
                        QName newType = new QName(n.getType().getNamespaceURI()
                                .replace(
                                        "${collab}",
                                        RegExpHelper.toRegexFriendlyName(user
                                                .get()
                                                .getCurrentCollaborationName())),
                                n.getType().getLocalPart());
                        n.setType(newType);
                    }
                }
                // if the data as reference put all nodes as reference
                if (mu.isIsReference()) {
                    for (GJaxbNode node : gjaxbModel.getNode()) {
                        // List.remove(Object) drops only the first occurrence of each status.
                        // REFERENCE is added even if the node already has it.
                        node.getStatus().remove(GJaxbStatusType.ACTIVE);
                        node.getStatus().remove(GJaxbStatusType.FREEZE);
                        node.getStatus().add(GJaxbStatusType.REFERENCE);
                    }
                }
                // if the data as shared put all nodes as shared
                if (mu.isIsSharedResource()) {
                    for (GJaxbNode node : gjaxbModel.getNode()) {
                        // This is independent of the reference flag, so a node can end up with
                        // both REFERENCE and SHARE.
                        node.getStatus().add(GJaxbStatusType.SHARE);
                    }
                }
                // The adapted model is turned back into JSON because synchronize reads the model
                // from jsonModel.
                m.setJsonModel(JSONJAXBContext.getInstance().marshallAnyElement(gjaxbModel));
                // Because extract is set to false below, _synchronize never uses this status.
                m.getExtractionStatus().add(mu.getStatus());
                // Builds options that force a sync publish with notification turned off and pre-
                // and post-treatment turned on. This way the caller's settings never make it
                // async.
                m.setOptionalParameters(new GJaxbOptionalParameters());
                m.getOptionalParameters().setPublication(new GJaxbOptionalParameters.Publication());
                m.getOptionalParameters().getPublication().setMode(GJaxbConnexionModeType.SYNC);
                m.getOptionalParameters().getPublication().setPublishOptions(new GJaxbPublishOptions());
                m.getOptionalParameters().getPublication().getPublishOptions().setNotification(new GJaxbNotification());
                m.getOptionalParameters().getPublication().getPublishOptions().getNotification().setActivateNotification(false);
                m.getOptionalParameters().getPublication().getPublishOptions().setPreAndPostTreatment(new GJaxbPreAndPostTreatment());
                m.getOptionalParameters().getPublication().getPublishOptions().getPreAndPostTreatment().setActivatePreAndPostTreatment(true);
                m.setPublish(true);
                m.setExtract(false);
                // Calls the endpoint method directly and parses its JSON string back into a
                // response object. Because synchronize rethrows, one failing URL stops the loop,
                // and the earlier models stay published.
                response.add((GJaxbSynchronizeResponse) JSONJAXBContext
                        .getInstance().unmarshall(
                                synchronize(user, m),
                                GJaxbSynchronizeResponse.class));
            }
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return response;
    }

    /**
     * Declared synchronized, so synchronize calls on the same resource run one at a time,
     * including their remote publish and extraction calls. A publish runs before the extraction,
     * so the extraction can see what was just published.
     */
    private synchronized GJaxbSynchronizeResponse _synchronize(DWUser user,
            GJaxbGenericModel model, QName effectivePackageName, String domain,
            List<GJaxbStatusType> status, boolean publish, boolean extract,
            GJaxbOptionalParameters optionalParameters, List<String> labels,
            String collaborationName, String knowledgeSpaceName)
            throws Exception {

        GJaxbSynchronizeResponse synchronizeResp = new GJaxbSynchronizeResponse();
        GJaxbSynchronizeResponse publishSynchronizeResp = null;
        GJaxbSynchronizeResponse extractSynchronizeResp = null;
        // Publishing is skipped when there is no model or it has neither nodes nor edges. For
        // example, publish=true with an empty model gives a response with no publish part.
        if (publish && model != null
                && (!model.getNode().isEmpty() || !model.getEdge().isEmpty())) {
            publishSynchronizeResp = publish(collaborationName,
                    knowledgeSpaceName, model, labels, optionalParameters);
        }
        if (extract) {
            // No exclusion statuses are passed, so this extraction filters only on the inclusion
            // statuses.
            extractSynchronizeResp = extraction(collaborationName, knowledgeSpaceName,
                    effectivePackageName, domain, status, null, labels,
                    optionalParameters);
            // execute post treatemnt
            if ((optionalParameters == null ||
                    optionalParameters.isSetExtraction() && GJaxbConnexionModeType.SYNC.equals(optionalParameters.getExtraction().getMode())) &&
                    extractSynchronizeResp.getSyncResponse().getExtractSyncModelResponse().getGenericModel() != null) {

                // Receives the model that was published, not the extracted one. With an
                // extract-only request model is null and nothing is stored.
                postTreatmentsUsingInterceptors(collaborationName, knowledgeSpaceName,
                        model,
                        extractSynchronizeResp.getSyncResponse()
                                .getExtractSyncModelResponse());
                GJaxbGenericModel processModel = extractSynchronizeResp
                        .getSyncResponse().getExtractSyncModelResponse()
                        .getGenericModel();
                // optionally improve the extracted process with the selected process mining improvers
                if (optionalParameters != null && optionalParameters.isActivateProcessMining()) {
                    GJaxbNode project = ProcessDeductionHelper.getInstance()
                            .findProject(collaborationName,
                                    knowledgeSpaceName, coreClient);
                            // The configuration's object map is passed as context to the improvers
                            // manager.
                            Map<String, Object> context = conf.getMapObjects();
                    ProcessImproversManager pmm = new ProcessImproversManager(context, coreClient, modelsClient, effMM);
                    UsecaseModelManager usecaseManager = new UsecaseModelManager(
                            coreClient,
                            modelsClient,
                            humanTaskApi,
                            collaborationName,
                            knowledgeSpaceName,
                            project);
                    fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process process = fr.belmerix.gind.workflow.deduction.domain.collaborative.process.nodes.Process
                            .buildFromGenericModel(processModel, usecaseManager);
                    process = pmm.improveOnlyWithSelectImprovers(process, optionalParameters.getSelectedImprovers(), project,
                            collaborationName, knowledgeSpaceName, usecaseManager);
                    processModel = process.getGenericModel();
                }
                // When process mining is off, processModel is the same object that was just read,
                // so this set changes nothing.
                extractSynchronizeResp.getSyncResponse()
                        .getExtractSyncModelResponse()
                        .setGenericModel(processModel);
            }
        }
        // The publish result goes in first, into a newly created sync or async part that matches
        // how it was run.
        if (publishSynchronizeResp != null) {
            if (publishSynchronizeResp.isSetSyncResponse()) {
                synchronizeResp
                        .setSyncResponse(new GJaxbSynchronizeResponse.SyncResponse());
                synchronizeResp
                        .getSyncResponse()
                        .setPublishSyncModelResponse(
                                publishSynchronizeResp.getSyncResponse()
                                        .getPublishSyncModelResponse());
            } else {
                synchronizeResp
                        .setAsyncResponse(new GJaxbSynchronizeResponse.AsyncResponse());
                synchronizeResp
                        .getAsyncResponse()
                        .setPublishASyncModelResponse(
                                publishSynchronizeResp.getAsyncResponse()
                                        .getPublishASyncModelResponse());
            }
        }
        // The extraction result reuses a part the publish step already created, if it is of the
        // same kind. A sync publish with an async extraction gives a response holding syncResponse
        // for the publish and asyncResponse for the extraction.
        if (extractSynchronizeResp != null) {
            if (extractSynchronizeResp.isSetSyncResponse()) {
                if (!synchronizeResp.isSetSyncResponse()) {
                    synchronizeResp
                            .setSyncResponse(new GJaxbSynchronizeResponse.SyncResponse());
                }
                synchronizeResp
                        .getSyncResponse()
                        .setExtractSyncModelResponse(
                                extractSynchronizeResp.getSyncResponse()
                                        .getExtractSyncModelResponse());
            } else {
                if (!synchronizeResp.isSetAsyncResponse()) {
                    synchronizeResp
                            .setAsyncResponse(new GJaxbSynchronizeResponse.AsyncResponse());
                }
                synchronizeResp
                        .getAsyncResponse()
                        .setExtractASyncModelResponse(
                                extractSynchronizeResp.getAsyncResponse()
                                        .getExtractASyncModelResponse());
            }
        }
        return synchronizeResp;
    }

    /**
     * Publishes the model into the named space. It runs async when the publication options request
     * it and sync otherwise, and only the sync path triggers the follow-up refreshes.
     */
    public GJaxbSynchronizeResponse publish(String collaborationName, String knowledgSpaceName,
            GJaxbGenericModel model, List<String> labels,
            GJaxbOptionalParameters optionalParameters) throws Exception {

        GJaxbSynchronizeResponse response = new GJaxbSynchronizeResponse();
        GJaxbPublishSyncModel publishReq = new GJaxbPublishSyncModel();
        publishReq.setGenericModel(model);
        publishReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
        publishReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
        publishReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgSpaceName);
        // The caller's publish options are used whenever they are set. Otherwise the defaults
        // below are built from configuration.
        if (optionalParameters != null && optionalParameters.getPublication() != null && optionalParameters.getPublication().isSetPublishOptions()) {
            publishReq.setPublishOptions(optionalParameters.getPublication().getPublishOptions());
        }

        if (!publishReq.isSetPublishOptions()) {
            publishReq.setPublishOptions(new GJaxbPublishOptions());
            publishReq.getPublishOptions().setPublishMode(
                    GJaxbPublishMode.fromValue((String) conf.getProperties()
                            .get("publish-mode")));
            // In batch-transaction mode the lot size comes from publish-lot-size: "500" becomes
            // 500, and a non-numeric value throws NumberFormatException.
            if (GJaxbPublishMode.BASH_TRANSACTION
                    .equals(publishReq.getPublishOptions().getPublishMode())) {
                publishReq.getPublishOptions().setBashOptions(
                        new GJaxbPublishOptions.BashOptions());
                publishReq.getPublishOptions().getBashOptions()
                        .setLotSize(
                                Integer.valueOf((String) conf.getProperties()
                                        .get("publish-lot-size")));
            }
        }
        // The labels are added to the options, whether those came from the caller or from the
        // defaults.
        if (labels != null) {
            publishReq.getPublishOptions().getLabel().addAll(labels);
            // clear the cache for meta model plugins
            if (labels.contains("concept")) {
                EffectiveMetaModelPluginManager.getInstance()
                        .setCacheEffectiveDomainByCollaborationAndKnowledge(
                                collaborationName, knowledgSpaceName, null);
            }
        }
        try {

            // The async branch is taken when publication options exist and their mode is anything
            // other than SYNC, including null.
            if (optionalParameters != null && 
                    optionalParameters.isSetPublication() && !GJaxbConnexionModeType.SYNC.equals(optionalParameters.getPublication().getMode())) {
                GJaxbPublishASyncModel asyncPublishReq = new GJaxbPublishASyncModel();
                // Builds the address from the configured host, notifier port and proxy port, with
                // the same path the notifier endpoint registers. Missing port properties make
                // parseInt throw.
                String notifierClientAddress = SPIWebServicePrimitives
                        .createAddress(
                                IPUtil.TRANSPORT_PROTOCOL.HTTP,
                                conf.getHost(),
                                Integer.parseInt((String) conf.getProperties()
                                        .get("async-publish-extract-notifier-port")),
                                Integer.parseInt((String) conf.getProperties()
                                        .get("proxy-port")),
                                "/" + "ASyncPublishExtractNotifierClient");
                asyncPublishReq.setCallbackAddress(notifierClientAddress);
                // The publication's topic id is passed through unchanged with the async request.
                asyncPublishReq.setRequestTopicId(optionalParameters.getPublication().getTopicId());
                asyncPublishReq.setPublishSyncModel(publishReq);
                GJaxbPublishASyncModelResponse publishResp = modelsClient
                        .publishASyncModel(asyncPublishReq);
                response.setAsyncResponse(new GJaxbSynchronizeResponse.AsyncResponse());
                response.getAsyncResponse().setPublishASyncModelResponse(publishResp);

            } else {
               
                GJaxbPublishUnpublishResultType publishResp;

                publishResp = modelsClient.publishSyncModel(publishReq);
                // A registered DataSourceConnections is told about the model only after the sync
                // publish returns.
                if (DataSourceConnections.get() != null) {
                    DataSourceConnections.get().published(collaborationName, knowledgSpaceName, model);
                }
                // refresh only when syncronious
                response.setSyncResponse(new GJaxbSynchronizeResponse.SyncResponse());
                response.getSyncResponse().setPublishSyncModelResponse(publishResp);
                // The meta model refresh runs on a new single-thread executor, so the response
                // does not wait for it. Failures there are only printed.
                if (labels != null && labels.contains(CoreGovImpl.DEFAULT_CONCEPT_NODE_LABEL)) {
                    ExecutorService service = Executors.newSingleThreadExecutor();
                    service.execute(new Runnable() {
                        @Override
                        public void run() {
                            GJaxbExtractSyncEffectiveDomain extractEffMM = new GJaxbExtractSyncEffectiveDomain();
                            extractEffMM.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                            extractEffMM.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
                            extractEffMM.getSelectedKnowledgeSpace().setKnowledgeName(knowledgSpaceName);
                            try {
                                // refresh automaticallly the meta model cache
                                metaModelsResource.extractSyncEffectiveDomain(null, extractEffMM);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            return response;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Always unpublishes synchronously. The publication's options are copied over whenever
     * publication is present, even if they are unset.
     */
    public GJaxbPublishUnpublishResultType unpublish(String collaborationName, String knowledgSpaceName,
            GJaxbGenericModel model, GJaxbOptionalParameters gJaxbOptionalParameters,
            List<String> labels) throws Exception {
        GJaxbPublishUnpublishResultType publishResp = null;

        GJaxbUnpublishSyncModel unpublishReq = new GJaxbUnpublishSyncModel();
        unpublishReq.setGenericModel(model);
        unpublishReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
        unpublishReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
        unpublishReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgSpaceName);
        if (gJaxbOptionalParameters != null && gJaxbOptionalParameters.getPublication() != null) {
            unpublishReq.setPublishOptions(gJaxbOptionalParameters
                    .getPublication().getPublishOptions());
        }
        if (labels != null) {
            // Options are created only when labels must be added. For example, null parameters
            // with labels ["concept"] produce new options carrying that one label.
            if (unpublishReq.getPublishOptions() == null) {
                unpublishReq.setPublishOptions(new GJaxbPublishOptions());
            }
            unpublishReq.getPublishOptions().getLabel().addAll(labels);
        }

        publishResp = modelsClient.unpublishSyncModel(unpublishReq);

        return publishResp;
    }

    /**
     * Extracts by listing types. Each requested concept and relation type becomes an entry of a
     * temporary effective meta model, which ExtractHelper turns into a query that is wrapped in a
     * union. The user, conceptTypes and relationTypes must not be null, since they are
     * dereferenced or iterated.
     */
    public GJaxbExtractSyncModelResponse extraction(DWUser user, List<QName> conceptTypes, List<QName> relationTypes, List<GJaxbStatusType> status,
            List<GJaxbStatusType> exclusionStatus, List<String> labels) throws Exception {
        GJaxbExtractSyncModelResponse extractResp = null;
        GJaxbExtractSyncModel extractReq = new GJaxbExtractSyncModel();
        extractReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
        extractReq.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
        extractReq.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());

        extractReq.setExtractionQuery(new GJaxbExtractSyncModel.ExtractionQuery());
        GJaxbEffectiveMetaModel effMetaModel = new GJaxbEffectiveMetaModel();
        conceptTypes.forEach(t -> {
            GJaxbEffectiveConceptType c = new GJaxbEffectiveConceptType();
            c.setType(t);
            effMetaModel.getEffectiveConcept().add(c);
        });
        relationTypes.forEach(t -> {
            GJaxbRelation r = new GJaxbRelation();
            r.setType(t);
            effMetaModel.getRelation().add(r);
        });

        extractReq.getExtractionQuery().setQuery(
                QueryStructure.union(ExtractHelper
                        .getInstance()
                        .createModelExtractionQueryFromMetaModelByType(
                                effMetaModel, user.getCurrentCollaborationName(),
                                user.getCurrentKnowledgeSpaceName(),
                                status, exclusionStatus, labels)));
        // Labels go both into the query built above and onto the request itself.
        if (labels != null && !labels.isEmpty()) {
            extractReq.getLabel().addAll(labels);
        }

        extractResp = modelsClient.extractSyncModel(extractReq);
        return extractResp;
    }

    /**
     * Extracts by package and domain, each added only when non-null. status must not be null
     * because addAll dereferences it, while null or empty exclusion statuses and labels are simply
     * skipped.
     */
    public GJaxbSynchronizeResponse extraction(String collaborationName, String knowledgeSpaceName,
            QName effectivePackageName, String domain, List<GJaxbStatusType> status, List<GJaxbStatusType> exclusionStatus,
            List<String> labels, GJaxbOptionalParameters optionalParameters) throws Exception {

        GJaxbSynchronizeResponse response = new GJaxbSynchronizeResponse();
        GJaxbExtractSyncModel extractReq = new GJaxbExtractSyncModel();
        extractReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
        extractReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
        extractReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
        extractReq.setExtractionQuery(new GJaxbExtractSyncModel.ExtractionQuery());
        if (effectivePackageName != null) {
            extractReq.getExtractionQuery().setPackage(effectivePackageName);
        }
        if (domain != null) {
            extractReq.getExtractionQuery().setDomain(domain);
        }
        extractReq.getStatus().addAll(status);
        if (exclusionStatus != null && !exclusionStatus.isEmpty()) {
            extractReq.getExclusionStatus().addAll(exclusionStatus);
        }
        if (labels != null && !labels.isEmpty()) {
            extractReq.getLabel().addAll(labels);
        }
        try {
            // The async branch is taken when extraction options exist and their mode is null or
            // not SYNC. This is the same test _synchronize uses to decide whether a sync result
            // exists.
            if (optionalParameters != null &&
                    optionalParameters.isSetExtraction() && (optionalParameters.getExtraction().getMode() == null || !optionalParameters.getExtraction().getMode()
                            .equals(GJaxbConnexionModeType.SYNC))) {
                GJaxbExtractASyncModel asyncExtractReq = new GJaxbExtractASyncModel();
                String notifierClientAddress = SPIWebServicePrimitives
                        .createAddress(
                                IPUtil.TRANSPORT_PROTOCOL.HTTP,
                                conf.getHost(),
                                Integer.parseInt((String) conf.getProperties()
                                        .get("async-publish-extract-notifier-port")),
                                Integer.parseInt((String) conf.getProperties()
                                        .get("proxy-port")),
                                "/" + "ASyncPublishExtractNotifierClient");
                // The callback address and topic id let the models service report the async result
                // to the notifier endpoint started by the constructor.
                asyncExtractReq.setCallbackAddress(notifierClientAddress);
                asyncExtractReq.setRequestTopicId(optionalParameters.getExtraction().getTopicId());
                asyncExtractReq.setExtractSyncModel(extractReq);
                GJaxbExtractASyncModelResponse extractResp = modelsClient.extractASyncModel(asyncExtractReq);
                response.setAsyncResponse(new GJaxbSynchronizeResponse.AsyncResponse());
                response.getAsyncResponse().setExtractASyncModelResponse(
                        extractResp);
            } else {
                GJaxbExtractSyncModelResponse extractResp = modelsClient.extractSyncModel(extractReq);
                response.setSyncResponse(new GJaxbSynchronizeResponse.SyncResponse());
                response.getSyncResponse().setExtractSyncModelResponse(
                        extractResp);
            }
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * Stores the attachments of the model in the attachment collection of the
     * knowledge space, in the background: new attachments are put, existing
     * ones are updated.
     *
     * @param model
     * @param gJaxbExtractSyncModelResponse
     */
    private void postTreatmentsUsingInterceptors(String collaborationName, String knowledgeSpaceName,
            GJaxbGenericModel model, GJaxbExtractSyncModelResponse gJaxbExtractSyncModelResponse) throws Exception {
        // Nothing is scheduled when there is no model or it has no attachments. Otherwise a new
        // single-thread executor does the work, and the caller does not wait.
        if (model != null && model.getAttachment() != null && !model.getAttachment().isEmpty()) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // All three storage calls target one collection per space, named
                    // "<collaboration>__<knowledge space>__attachements". For example, c1 and ks1
                    // give "c1__ks1__attachements".
                    GJaxbPut request = new GJaxbPut();
                    request.setCollection(collaborationName + "__" + knowledgeSpaceName + "__attachements");
                    GJaxbUpdate updateRequest = new GJaxbUpdate();
                    updateRequest.setCollection(collaborationName + "__" + knowledgeSpaceName + "__attachements");
                    String json = null;
                    try {
                        for (GJaxbAttachment attachment : model.getAttachment()) {
                            // Backslashes in the id become slashes on the model's own attachment
                            // object, so "a\b.png" becomes "a/b.png" before the lookup.
                            attachment.setId(attachment.getId().replace("\\", "/"));

                            // Looks up stored documents whose attachment.id equals the normalized
                            // id.
                            String query = new JSONObject().put("attachment.id", attachment.getId()).toString();
                            fr.belmerix.gind.storage.GJaxbQuery queryRequest = new fr.belmerix.gind.storage.GJaxbQuery();
                            queryRequest.setCollection(collaborationName + "__" + knowledgeSpaceName + "__attachements");
                            queryRequest.setQuery(query);
                            fr.belmerix.gind.storage.GJaxbQueryResponse queryResponse = storageClient.query(queryRequest);

                            json = JSONJAXBContext.getInstance()
                                    .marshallAnyElement(attachment);
                            // The attachment JSON is wrapped in CDATA inside a jgind:json element
                            // and parsed into a DOM, because storage takes an XML element.
                            String document = "<jgind:json xmlns:jgind=\"http://www.gind.belmerix.fr/json\"><![CDATA[" + json + "]]></jgind:json>";
                            Document doc = DOMUtil
                                    .getInstance()
                                    .parse(new ByteArrayInputStream(document.getBytes("UTF-8")));
                            // An empty result list means a new document is put. Otherwise the
                            // first match's text is parsed as a BSON document and its _id is used
                            // to update it in place. The same put and update request objects are
                            // reused for every attachment.
                            if ((queryResponse.getAny() != null) && (queryResponse.getAny().isEmpty())) {
                                request.setAny(doc.getDocumentElement());
                                storageClient.put(request);
                            } else {
                                // FIXME must check if any is empty or not
                                Element foundattach = (Element) queryResponse.getAny().get(0);
                                org.bson.Document docA = org.bson.Document.parse(foundattach.getTextContent());
                                String id = docA.get("_id").toString();
                                updateRequest.setId(id);
                                updateRequest.setAny(doc.getDocumentElement());
                                storageClient.update(updateRequest);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure stops the remaining attachments. The log shows the JSON of
                        // the last attachment that was marshalled.
                        LOG.error("Impossible to add attchment : " + json + "\n in model");
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @POST
    @Path("/freeze")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String freeze(@Auth DWUser user, Map<String, Object> jsonObject)
            throws Exception {
        // The assert only runs with assertions enabled. A null user otherwise fails inside the try
        // and reaches manageError.
        assert user != null;
        // Starts as an empty response, so if manageError returns after a failure, an empty
        // response is what gets marshalled.
        GJaxbFreezeSyncModelResponse freezeResp = new GJaxbFreezeSyncModelResponse();
        try {
            // a missing model may be passed as the string "null"
            Object modelString = jsonObject.get("model");
            GJaxbGenericModel oldModel = null;
            // The model entry must be a string or absent. Any other JSON value fails the cast
            // below, and that exception is handled by manageError.
            if (modelString != null && modelString.equals("null")) {
                modelString = null;
            }
            oldModel = convertModel((String) modelString);
            GJaxbFreezeSyncModel freezeReq = new GJaxbFreezeSyncModel();
            freezeReq.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            freezeReq.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
            freezeReq.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
            // The freeze request carries only the user's collaboration and knowledge space.
            freezeResp = modelsClient.freezeSyncModel(freezeReq);
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return JSONJAXBContext.getInstance().marshallAnyElement(freezeResp);
    }

    /**
     * Wraps the JSON under a genericModel key because the unmarshaller expects that root. For
     * example, {"node":[]} becomes { "genericModel" : {"node":[]}}. A null string yields a new
     * empty model instead.
     */
    public static GJaxbGenericModel convertModel(String modelString)
            throws Exception {
        GJaxbGenericModel oldModel = null;
        if (modelString != null) {
            oldModel = (GJaxbGenericModel) JSONJAXBContext.getInstance()
                    .unmarshall("{ \"genericModel\" : " + modelString + "}",
                            GJaxbGenericModel.class);
        } else {
            oldModel = new GJaxbGenericModel();
        }
        return oldModel;
    }

    @POST
    @Path("/cloneModelFromStatus")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public GJaxbCloneSyncModelFromStatusResponse cloneModelFromStatus(
            @Auth DWUser user, GJaxbCloneSyncModelFromStatus request) throws Exception {
        assert user != null;
        GJaxbCloneSyncModelFromStatusResponse response = new GJaxbCloneSyncModelFromStatusResponse();
        try {
            // A fresh selected knowledge space set to the user's current one always replaces
            // whatever space the request carried.
            request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            request.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
            request.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
            response = modelsClient.cloneSyncModelFromStatus(request);
        } catch (Exception e) {
            // errors are ignored, the empty response is returned
        }
        return response;
    }

    /**
     * Wraps the JSON under an effectiveMetaModel key for the unmarshaller. There is no null check,
     * so a null argument becomes the literal text null inside the wrapper.
     */
    public static GJaxbEffectiveMetaModel convertMetaModel(String metaModelString)
            throws Exception {
        GJaxbEffectiveMetaModel oldModel = (GJaxbEffectiveMetaModel) JSONJAXBContext
                .getInstance().unmarshall(
                        "{ \"effectiveMetaModel\" : " + metaModelString + "}",
                        GJaxbEffectiveMetaModel.class);

        return oldModel;
    }

    public CoreGov getCoreClient() {
        return coreClient;
    }

    /**
     * Set in the constructor before the notifier is created. publish and extraction read its host
     * and properties on every async call.
     */
    private Configuration conf = null;

    /**
     * Shared by all instances. The first constructor creates it, and later ones see it non-null
     * and skip creation. Its callback therefore keeps the websocket command of that first
     * instance.
     */
    public static SPIWebServicePrimitives ASYNC_PUBLISH_EXTRACT_CONSUMER = null;

    /**
     * Given to the callback implementation when the notifier endpoint initializes.
     */
    protected fr.belmerix.gind.websocket.command.WebsocketCommand wEB_SOCKET_COMMAND = null;

    /**
     * Starts the HTTP endpoint that receives async publish and extraction results, but only if no
     * instance has started it yet.
     */
    private void createNotifierASYNC_PUBLISH_EXTRACT_WS() throws Exception {
        if (ASYNC_PUBLISH_EXTRACT_CONSUMER == null) {
            String notifierClientAddress = SPIWebServicePrimitives
                    .createAddress(
                            IPUtil.TRANSPORT_PROTOCOL.HTTP,
                            conf.getHost(),
                            Integer.parseInt((String) conf
                                    .getProperties()
                                    .get("async-publish-extract-notifier-port")),
                            Integer.parseInt((String) conf.getProperties()
                                    .get("proxy-port")),
                            "/" + "ASyncPublishExtractNotifierClient");

            // When initialized, the endpoint registers the callback implementation under
            // ASyncPublishExtractNotifierClient. This is the same path that publish and extraction
            // put in their callback addresses.
            ASYNC_PUBLISH_EXTRACT_CONSUMER = new SPIWebServicePrimitives() {

                @Override
                public void onInit(Map<String, Object> context)
                        throws RuntimeException {
                    registerWSImplementation("ASyncPublishExtractNotifierClient",
                            new RIOGAModelsGovCallBackImpl(
                                    wEB_SOCKET_COMMAND));
                }
            };
            // The listener binds to the "host" property and the notifier port. The callback
            // addresses above are instead built from conf.getHost() and the same port.
            ASYNC_PUBLISH_EXTRACT_CONSUMER.start(new HashMap<String, Object>() {
                {
                    put("host", conf.getProperties().get("host"));
                    put("port", conf.getProperties().get(
                            "async-publish-extract-notifier-port"));
                }
            });
        }
    }
}
