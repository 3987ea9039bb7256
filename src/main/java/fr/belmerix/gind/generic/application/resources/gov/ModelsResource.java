/*
 * Exposes REST operations that publish, query, extract, freeze and remove generic models by
 * forwarding requests to the models governance service, the core governance service and a storage
 * service. Each endpoint works in the calling user's current collaboration and knowledge space.
 * addModelsFromURL loads XML from URLs, turns each one into a Model entry and hands the list to
 * addModels. addModels runs synchronize on each entry: it publishes first, then extracts, then
 * optionally freezes, and merges the extracted nodes and edges into one response. Registered
 * interceptors can modify models before publishing and after extraction, and can supply custom
 * extraction methods; attachments of synchronized models are saved to storage on a background
 * thread.
 */
package fr.belmerix.gind.generic.application.resources.gov;

import de.flapdoodle.embed.process.collections.Collections;

import fr.belmerix.gind.commons.generic.process.layout.ProcessLayout;
import fr.belmerix.gind.commons.utils.jaxb.JSONJAXBContext;
import fr.belmerix.gind.commons.utils.json.JSONPrettyPrinter;
import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.resources.gov.bo.ExtractionParameters;
import fr.belmerix.gind.generic.application.resources.gov.bo.Model;
import fr.belmerix.gind.generic.application.resources.gov.bo.ModelByUrl;
import fr.belmerix.gind.generic.application.resources.gov.bo.SynchronizedParameters;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.gov.models.client.ModelsGovClient;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractModel;
import fr.belmerix.gind.gov.models_gov.GJaxbExtractModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeModel;
import fr.belmerix.gind.gov.models_gov.GJaxbFreezeModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishModel;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbUnpublishModel;
import fr.belmerix.gind.gov.models_gov.GJaxbUnpublishModelResponse;
import fr.belmerix.gind.gov.models_gov.ObjectFactory;
import fr.belmerix.gind.gov.process.mining.improver.ProcessImproversManager;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbAttachment;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.storage.GJaxbPut;
import fr.belmerix.gind.storage.GJaxbUpdate;
import fr.belmerix.gind.storage.client.StorageClient;
import fr.belmerix.gind.workflow.generator.ProcessDeductionHelper;

import io.dropwizard.auth.Auth;
import io.swagger.annotations.Api;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The {app} segment is a path template, and none of the methods below binds it as a parameter.
 */
@Path("/{app}/generic-application/models")
@Api(value = "models")
@Consumes("application/json")
@Produces({ "application/json" })
public class ModelsResource {

	// Used for the process layout debug output and for attachment storage errors.
	private static Logger LOG = LoggerFactory.getLogger(ModelsResource.class.getName());

	// The three service clients are created once in the constructor and shared by every request
	// this instance serves.
	private ModelsGovClient modelsClient = null;
	private CoreGovClient coreClient = null;
	private StorageClient storageClient = null;
	// Order matters: pre- and post-treatments run in list order, and extraction picks the first
	// interceptor that names the requested method.
	private List<ModelsPopulateInterceptor> interceptors = null;
	private Configuration conf = null;

	// Add model factories
	static {
		try {
			// Registers the models governance object factory with the shared JSON JAXB context, so
			// types such as GJaxbPublishModelResponse can be marshalled to JSON; a failure here
			// aborts class initialisation.
			JSONJAXBContext.getInstance().addOtherObjectFactory(ObjectFactory.class);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public ModelsResource(Configuration conf, ModelsPopulateInterceptor... interceptors) throws Exception {
		modelsClient = new ModelsGovClient(((String) conf.getProperties().get("governance")).replace("/gov", "/gov_models"));
		coreClient = new CoreGovClient(((String) conf.getProperties().get("governance")).replace("/gov", "/gov_core"));
		storageClient = new StorageClient((String) conf.getProperties().get("storage"));
		// Collects the varargs into the list that addInterceptors appends to; duplicates passed
		// here are kept.
		this.interceptors = Collections.newArrayList(interceptors);
		this.conf = conf;
	}

	// Uses equals to skip an interceptor already present; a new one is appended and so runs after
	// the existing ones.
	public void addInterceptors(ModelsPopulateInterceptor interceptor) {
		if (!this.interceptors.contains(interceptor)) {
			this.interceptors.add(interceptor);
		}
	}

	/*
	  Publish model
	 */
	@POST
	@Path("/publishModel")
	public String publishModel(@Auth DWUser user, final @FormDataParam("file") InputStream is,
			@FormDataParam("file") final FormDataContentDisposition fileDetail, @QueryParam("data") String data) throws Exception {
		// The "data" query parameter must be a JSON object with a string "viewName"; the "file"
		// part must be generic-model XML.
		String json = null;
		try {
			JSONObject jsonData = new JSONObject(data);
			// A missing key makes JSONObject.get throw, and a non-string value fails the cast;
			// both end as a 500 through the catch below.
			String viewName = (String) jsonData.get("viewName");

			Document document = DOMUtil.getInstance().parse(new BufferedInputStream(is));
			GJaxbGenericModel model = XMLJAXBContext.getInstance().unmarshallDocument(document, GJaxbGenericModel.class);

			// No meta model is available on this path, so interceptors receive null for it.
			preTreatmentsUsingInterceptors(user, model, null);

			// The view name chosen by the client becomes the publish view name; the response is
			// marshalled to a JSON string by hand because the method returns String.
			GJaxbPublishModelResponse publishResp = publish(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), model, viewName);

			json = JSONJAXBContext.getInstance().marshallAnyElement(publishResp);
		} catch (Exception e) {
			// Any failure, including malformed JSON or XML, is wrapped as a 500 that names the
			// current method.
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}
		return json;
	}

	/*
	  Search model
	 */
	@GET
	@Path("/query")
	public GJaxbGenericModel query(@Auth DWUser user, final @QueryParam("query") String queryString, @QueryParam("category") String category) throws Exception {
		// Stays null only when the query throws, and in that case the catch rethrows before
		// response is read.
		GJaxbQueryResponse response = null;
		GJaxbGenericModel model = new GJaxbGenericModel();

		try {
			GJaxbQuery query = new GJaxbQuery();
			query.setQuery(queryString);

			query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
			// Without a user, the request still carries an empty knowledge-space object, with
			// neither name set.
			if (user != null) {
				query.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
				query.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
			}
			// The category, when given, is sent as the query's view name.
			if (category != null)
				query.setViewName(category);

			response = this.coreClient.query(query);

		} catch (Exception e) {
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}
		// Only a single result is read; when none is present, the empty GJaxbGenericModel created
		// above is returned.
		if (response.getSingle() != null) {
			model = response.getSingle().getGenericModel();
		}
		return model;
	}

	/*
	  addModels a model
	 */
	@POST
	@Path("/addModels")
	public GJaxbGenericModel addModels(@Auth DWUser user, List<Model> models) throws Exception {
		// Checked only when the JVM runs with assertions enabled.
		assert (user != null && user.getPassword() != null);

		GJaxbGenericModel response = new GJaxbGenericModel();
		try {
			String collaborationName = user.getCurrentCollaborationName();
			String knowledgeSpaceName = user.getCurrentKnowledgeSpaceName();
			for (Model model : models) {
				GJaxbGenericModel gjaxbModel = null;
				// The JSON model is parsed only when it will be published or frozen; otherwise
				// null goes to synchronize, which then skips publishing.
				if (model.isPublish() || model.isFreeze()) {
					gjaxbModel = (GJaxbGenericModel) JSONJAXBContext.getInstance().unmarshall(model.getJsonModel(), GJaxbGenericModel.class);
				}
				// Publishes and/or extracts for this entry, with the entry's effective meta model
				// as the extraction input and its category as the publish view name.
				GJaxbExtractModelResponse extractResp = synchronize(user, gjaxbModel, model.getEffMetaModel(), model.getCategory(), model.isPublish(), model.isExtract(), model.getSynchronizedParams());
				// Freezing comes after synchronize and reuses the same parsed model, so any
				// in-place changes made by pre-treatment interceptors are included.
				if (model.isFreeze()) {
					GJaxbFreezeModel freezeReq = new GJaxbFreezeModel();
					freezeReq.setGenericModel(gjaxbModel);
					freezeReq.setSelectedKnowledgeSpace(new fr.belmerix.gind.gov.models_gov.GJaxbSelectedKnowledgeSpace());
					freezeReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
					freezeReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
					modelsClient.freezeModel(freezeReq);
				}

				// Extractions are concatenated without removing duplicates; e.g. two entries
				// yielding 3 and 2 nodes give a response with 5 nodes.
				if (extractResp.getGenericModel() != null) {
					response.getNode().addAll(extractResp.getGenericModel().getNode());
					response.getEdge().addAll(extractResp.getGenericModel().getEdge());
				}
			}
			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}
	}

	/*
		  deleteModels a model
	 */
	@PUT
	@Path("/deleteModels")
	public GJaxbUnpublishModelResponse deleteModels(@Auth DWUser user, List<Model> models) throws Exception {
		// The id containers are created up front so the addAll calls below have a target even when
		// no model returns ids.
		assert (user != null && user.getPassword() != null);
		GJaxbUnpublishModelResponse response = new GJaxbUnpublishModelResponse();
		response.setNodesId(new GJaxbUnpublishModelResponse.NodesId());
		response.setEdgesId(new GJaxbUnpublishModelResponse.EdgesId());
		try {
			for (Model model : models) {
				// Unlike addModels, every entry here must carry a JSON model, because it is parsed
				// unconditionally.
				GJaxbGenericModel gjaxbModel = (GJaxbGenericModel) JSONJAXBContext.getInstance().unmarshall(model.getJsonModel(), GJaxbGenericModel.class);
				// The unpublish view name is the meta model's category, or null when the entry has
				// no meta model.
				String category = null;
				if (model.getEffMetaModel() != null)
					category = model.getEffMetaModel().getCategory();

				GJaxbUnpublishModelResponse resp = unpublish(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), gjaxbModel, category);
				// Null responses and null id containers are skipped; the ids of all models are
				// appended in input order.
				if (resp != null) {
					if (resp.getNodesId() != null)
						response.getNodesId().getId().addAll(resp.getNodesId().getId());
					if (resp.getEdgesId() != null)
						response.getEdgesId().getId().addAll(resp.getEdgesId().getId());
				}
			}

			return response;
		} catch (Exception e) {
			e.printStackTrace();
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}
	}

	/*
	  addModels a model from URL(s)
	 */
	@POST
	@Path("/addModelsFromURL")
	public GJaxbGenericModel addModelsFromURL(@Auth DWUser user, List<ModelByUrl> modelsByUrl) throws Exception {
		assert (user != null && user.getPassword() != null);
		GJaxbGenericModel response = null;
		try {
			// Load each model (and its meta model) from its URL
			List<Model> models = new ArrayList<>();
			for (ModelByUrl mu : modelsByUrl) {
				Model m = new Model();

				// Fetches and parses the model XML from its URL; a malformed URL string makes
				// URI.create throw, which the catch turns into a 500.
				GJaxbGenericModel gjaxbModel = (GJaxbGenericModel) XMLJAXBContext.getInstance().unmarshallDocument(URI.create(mu.getModelUrl()).toURL(), GJaxbGenericModel.class);
				// Re-encoded as JSON because addModels reads models from their JSON form.
				m.setJsonModel(JSONJAXBContext.getInstance().marshallAnyElement(gjaxbModel));

				// The effective meta model is optional and is kept as an object, not as JSON.
				if (mu.getEffMetaModelUrl() != null) {
					GJaxbEffectiveMetaModel effMetaModel = (GJaxbEffectiveMetaModel) XMLJAXBContext.getInstance().unmarshallDocument(URI.create(mu.getEffMetaModelUrl()).toURL(), GJaxbEffectiveMetaModel.class);
					m.setEffMetaModel(effMetaModel);
				}

				// The freeze flag, category and synchronization parameters are copied from the URL
				// entry.
				m.setFreeze(mu.isFreeze());
				m.setCategory(mu.getCategory());
				m.setSynchronizedParams(mu.getSynchronizedParams());

				models.add(m);
			}

			// addModels wraps its own failures, and such an exception is wrapped once more by the
			// catch below.
			response = addModels(user, models);

			return response;
		} catch (Exception e) {
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}
	}

	/*
	  If publish : publish the model to the models governance (GJaxbGenericModel format)
	  If Extract: extract the model from the models governance or a matching interceptor (effectiveMetaModel format)
	 */
	private synchronized GJaxbExtractModelResponse synchronize(DWUser user, GJaxbGenericModel model, GJaxbEffectiveMetaModel metaModel, String category, boolean publish, boolean extract, SynchronizedParameters synchronizedParams)
			throws Exception {
		// When extract is false this empty response is what comes back, so callers always get an
		// object from this path.
		GJaxbExtractModelResponse extractResp = new GJaxbExtractModelResponse();

		// Interceptors may change the model in place before the emptiness check, so their
		// additions decide whether anything is published.
		if (publish && model != null) {
			preTreatmentsUsingInterceptors(user, model, metaModel);
			// A model with neither nodes nor edges is not published.
			if (!model.getNode().isEmpty() || !model.getEdge().isEmpty()) {
				publish(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), model, category);
			}
		}
		if (extract) {
			ExtractionParameters extractionParams = null;
			if (synchronizedParams != null)
				extractionParams = synchronizedParams.getExtraction();
			// Replaces the local reference with the object decoded from the meta model's JSON
			// form; extraction, interceptors and layout all use the decoded one.
			if (metaModel != null) {
				// Round-trip the meta model through JSON
				String metaString = JSONJAXBContext.getInstance().marshallAnyElement(metaModel);
				metaModel = (GJaxbEffectiveMetaModel) JSONJAXBContext.getInstance().unmarshall(metaString, GJaxbEffectiveMetaModel.class);
			}
			// Dispatches to an interceptor or to the governance service depending on the
			// extraction method.
			extractResp = extraction(user, metaModel, extractionParams);

			// Post-treatment, mining and layout need both an extracted model and a meta model;
			// otherwise the raw extraction result is returned.
			if (extractResp.getGenericModel() != null && metaModel != null) {

				// Interceptors may replace the generic model held in extractResp, so processModel
				// is read only after this call.
				postTreatmentsUsingInterceptors(user, model, metaModel, extractResp);

				// Improve extracted model
				GJaxbGenericModel processModel = extractResp.getGenericModel();
				// JSON round trip of the extracted model
				String processAsJSON = JSONJAXBContext.getInstance().marshallAnyElement(processModel);
				System.out.println("1- " + processAsJSON);
				GJaxbGenericModel process = (GJaxbGenericModel) JSONJAXBContext.getInstance().unmarshall(processAsJSON);

				// Process mining runs only when explicitly activated, and only with the improvers
				// the caller selected.
				if (synchronizedParams != null && synchronizedParams.getActivateProcessMining()) {
					// Looks up the project node for the user's collaboration and knowledge space
					// through the core client, for use by the improvers.
					GJaxbNode project = ProcessDeductionHelper.findProject(user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), coreClient);
					// The improvers manager receives the configuration's object map as its
					// context.
					Map<String, Object> context = conf.getMapObjects();
					ProcessImproversManager pmm = new ProcessImproversManager(context, coreClient);
					// The improved model replaces processModel; without mining, extractResp keeps
					// the post-treated model.
					processModel = pmm.improveOnlyWithSelectImprovers(processModel, synchronizedParams.getSelectedImprovers(), project, user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName());

					// Finally, organize process
					ProcessLayout layout = new ProcessLayout(processModel, metaModel);
					// Lays out the improved process against the meta model before it is stored
					// back into the response.
					layout.organize();
					LOG.debug(layout.print());
					extractResp.setGenericModel(processModel);
				}
			}
		}
		return extractResp;
	}

	/*
	  Publish call
	 */
	public GJaxbPublishModelResponse publish(String collaborationName, String knowledgSpaceName, GJaxbGenericModel model, String viewName) throws Exception {
		// Builds a publish request scoped to the given collaboration and knowledge space and sends
		// it synchronously.
		GJaxbPublishModelResponse publishResp = null;
		GJaxbPublishModel publishReq = new GJaxbPublishModel();
		publishReq.setGenericModel(model);
		publishReq.setSelectedKnowledgeSpace(new fr.belmerix.gind.gov.models_gov.GJaxbSelectedKnowledgeSpace());
		publishReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		publishReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgSpaceName);
		publishReq.setViewName(viewName);
		publishResp = modelsClient.publishModel(publishReq);
		return publishResp;
	}

	/*
		  Unpublish call
	 */
	public GJaxbUnpublishModelResponse unpublish(String collaborationName, String knowledgSpaceName, GJaxbGenericModel model, String viewName) throws Exception {
		// Mirrors publish but calls unpublish; the returned response carries the ids of removed
		// nodes and edges, which deleteModels merges.
		GJaxbUnpublishModelResponse publishResp = null;
		GJaxbUnpublishModel unpublishReq = new GJaxbUnpublishModel();
		unpublishReq.setGenericModel(model);
		unpublishReq.setSelectedKnowledgeSpace(new fr.belmerix.gind.gov.models_gov.GJaxbSelectedKnowledgeSpace());
		unpublishReq.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
		unpublishReq.getSelectedKnowledgeSpace().setKnowledgeName(knowledgSpaceName);
		unpublishReq.setViewName(viewName);
		publishResp = modelsClient.unpublishModel(unpublishReq);
		return publishResp;
	}

	/*
	  Extraction call
	 */
	public GJaxbExtractModelResponse extraction(DWUser user, GJaxbEffectiveMetaModel metaModel, ExtractionParameters extractionParams) throws Exception {
		// Any method other than "default" goes to the first interceptor that lists it, e.g. "csv"
		// with A ["csv"] then B ["csv","xml"] uses A; if none lists it, null is returned. A
		// non-null params object must have a non-null method, because getMethod() is dereferenced.
		GJaxbExtractModelResponse extractResp = null;
		if (extractionParams != null && !extractionParams.getMethod().equals("default")) {
			String extractionMethod = extractionParams.getMethod();
			for (ModelsPopulateInterceptor interceptor : this.interceptors) {
				if (interceptor.extractionMethodNamesKnown() != null && interceptor.extractionMethodNamesKnown().contains(extractionMethod)) {
					extractResp = interceptor.extract(extractionMethod, extractionParams, metaModel);
					break;
				}
			}
		} else {
			GJaxbExtractModel extractReq = new GJaxbExtractModel();
			extractReq.setEffectiveMetaModel(metaModel);
			extractReq.setSelectedKnowledgeSpace(new fr.belmerix.gind.gov.models_gov.GJaxbSelectedKnowledgeSpace());
			extractReq.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
			extractReq.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
			// The meta model's category doubles as the view name, and is null when no meta model
			// is given.
			extractReq.setViewName((metaModel != null ? metaModel.getCategory() : null));
			extractResp = modelsClient.extractModel(extractReq);
			// Stamps the meta model's category on the returned model so the extraction result
			// carries its category.
			if (extractResp != null && extractResp.getGenericModel() != null && metaModel != null)
				extractResp.getGenericModel().setCategory(metaModel.getCategory());
		}
		return extractResp;
	}

	/*
	  Post treatment : execute each interceptor treatment for extracted model
	 */
	private void postTreatmentsUsingInterceptors(final DWUser user, final GJaxbGenericModel model, GJaxbEffectiveMetaModel metaModel, GJaxbExtractModelResponse extractResp) {
		// Forms a chain: each concerned interceptor gets the model as left by the previous one,
		// and its result replaces it.
		for (ModelsPopulateInterceptor interceptor : this.interceptors) {
			if (interceptor.isConcernedBy(extractResp.getGenericModel())) {
				GJaxbGenericModel modifiedModel = interceptor.modifyAfterExtracting(user, extractResp.getGenericModel(), metaModel);
				extractResp.setGenericModel(modifiedModel);
			}
		}
		// Store attachments
		if (model != null && model.getAttachment() != null && !model.getAttachment().isEmpty()) {
			// A fresh single-thread executor per call runs the storage task after this method
			// returns; shutdown lets the queued task finish and then releases the thread.
			ExecutorService executor = Executors.newSingleThreadExecutor();
			executor.execute(new Runnable() {
				@Override
				public void run() {
					GJaxbPut request = new GJaxbPut();
					// Collection names follow "<collaboration>__<knowledge space>__attachements",
					// e.g. "c1__k1__attachements".
					request.setCollection(user.getCurrentCollaborationName() + "__" + user.getCurrentKnowledgeSpaceName() + "__" + "attachements");

					GJaxbUpdate updateRequest = new GJaxbUpdate();
					updateRequest.setCollection(user.getCurrentCollaborationName() + "__" + user.getCurrentKnowledgeSpaceName() + "__" + "attachements");

					String json = null;
					try {
						for (GJaxbAttachment attachment : model.getAttachment()) {

							// Backslashes become forward slashes, and the change is written back
							// into the attachment object of the model.
							attachment.setId(attachment.getId().replace("\\", "/"));

							// The storage query matches on attachment.id; JSONObject.quote escapes
							// the id into a JSON string literal.
							String query = JSONPrettyPrinter.createPrettyJSON("{\n" + "   \"attachment.id\" : " + JSONObject.quote(attachment.getId()) + " " + "\n}");
							fr.belmerix.gind.storage.GJaxbQuery queryRequest = new fr.belmerix.gind.storage.GJaxbQuery();
							queryRequest.setCollection(user.getCurrentCollaborationName() + "__" + user.getCurrentKnowledgeSpaceName() + "__" + "attachements");
							queryRequest.setQuery(query);
							fr.belmerix.gind.storage.GJaxbQueryResponse queryResponse = storageClient.query(queryRequest);
							json = JSONJAXBContext.getInstance().marshallAnyElement(attachment);
							// The attachment JSON is wrapped in a CDATA section inside a
							// jgind:json element, which is the XML form sent to storage.
							String document = "<jgind:json xmlns:jgind=\"http://www.emac.gind.fr/json\"><![CDATA[" + json + "]]></jgind:json>";
							Document doc = DOMUtil.getInstance().parse(new ByteArrayInputStream(document.getBytes("UTF-8")));
							// If Document not found
							if (queryResponse.getAny() != null && queryResponse.getAny().isEmpty()) {
								request.setAny((Element) doc.getDocumentElement());
								storageClient.put(request);
							} else {
								// Update attachment
								Element foundattach = (Element) queryResponse.getAny().get(0);
								org.bson.Document docA = org.bson.Document.parse(foundattach.getTextContent());
								String id = docA.get("_id").toString();
								updateRequest.setId(id);
								updateRequest.setAny(doc.getDocumentElement());
								storageClient.update(updateRequest);
							}
						}
					} catch (Exception e) {
						// One failure stops the remaining attachments; the error is only logged
						// and does not reach the HTTP caller.
						LOG.error("Impossible to add attchment : " + json + "\n in model");
						e.printStackTrace();
					}
				}
			});
			executor.shutdown();
		}
	}

	/*
	  Pre treatments : execute each interceptor treatment for updated model before db populating
	 */
	private void preTreatmentsUsingInterceptors(final DWUser user, GJaxbGenericModel model, GJaxbEffectiveMetaModel metaModel) throws Exception {
		// Interceptors modify the model in place, and the map returned by modifyBeforePopulate is
		// ignored here.
		for (ModelsPopulateInterceptor interceptor : this.interceptors) {
			if (interceptor.isConcernedBy(model)) {
				interceptor.modifyBeforePopulate(user, model, metaModel);
			}
		}
	}

	/*
	  Freeze model
	 */
	@POST
	@Path("/freeze")
	@Consumes("application/json")
	@Produces({ "application/json" })
	public String freeze(@Auth DWUser user, Map<String, Object> jsonObject) throws Exception {
		// Checked only when the JVM runs with assertions enabled.
		assert (user != null && user.getPassword() != null);
		GJaxbFreezeModelResponse freezeResp = new GJaxbFreezeModelResponse();
		try {

			Object modelString = jsonObject.get("model");
			GJaxbGenericModel oldModel = null;
			// The literal string "null" is treated as absent, so an empty GJaxbGenericModel is
			// frozen.
			if ((modelString != null) && modelString.equals("null")) {
				modelString = null;
			}
			// The "model" value must be a String, or the cast fails and becomes a 500.
			oldModel = convertModel((String) modelString);

			// Freeze model
			GJaxbFreezeModel freezeReq = new GJaxbFreezeModel();
			freezeReq.setGenericModel(oldModel);
			freezeReq.setSelectedKnowledgeSpace(new fr.belmerix.gind.gov.models_gov.GJaxbSelectedKnowledgeSpace());
			freezeReq.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
			freezeReq.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
			freezeResp = modelsClient.freezeModel(freezeReq);

		} catch (Exception e) {
			throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
		}

		// Marshalling happens outside the try, so a failure here is not wrapped as a
		// GindWebApplicationException.
		return JSONJAXBContext.getInstance().marshallAnyElement(freezeResp);
	}

	// Nests the given JSON under a "genericModel" root key before unmarshalling; a null string
	// yields an empty model.
	public static GJaxbGenericModel convertModel(String modelString) throws Exception {
		GJaxbGenericModel oldModel = null;
		if (modelString != null) {
			oldModel = (GJaxbGenericModel) JSONJAXBContext.getInstance().unmarshall("{ \"genericModel\" : " + JSONPrettyPrinter.createPrettyJSON(modelString) + "}", GJaxbGenericModel.class);
		} else {
			oldModel = new GJaxbGenericModel();
		}
		return oldModel;
	}

	// Same wrapping under "effectiveMetaModel", but with no null check on the input.
	public static GJaxbEffectiveMetaModel convertMetaModel(String metaModelString) throws Exception {
		GJaxbEffectiveMetaModel oldModel = (GJaxbEffectiveMetaModel) JSONJAXBContext.getInstance().unmarshall("{ \"effectiveMetaModel\" : " + JSONPrettyPrinter.createPrettyJSON(metaModelString) + "}", GJaxbEffectiveMetaModel.class);
		return oldModel;
	}

	// Combines the core populate callbacks with model-level hooks for pre-population,
	// post-extraction and custom extraction.
	public interface ModelsPopulateInterceptor  extends CoreResource.CorePopulateInterceptor{

		/**
		 * Decides whether the interceptor takes part in both pre-treatment and post-treatment of
		 * the given model.
		 */
		boolean isConcernedBy(GJaxbGenericModel model);

		/**
		 * Modify model object before populating
		 */
		Map<String, Object> modifyBeforePopulate(DWUser user, GJaxbGenericModel model, GJaxbEffectiveMetaModel metaModel) throws Exception;

		/**
		 * Modify model object after extracting
		 */
		GJaxbGenericModel modifyAfterExtracting(DWUser user, GJaxbGenericModel model, GJaxbEffectiveMetaModel metaModel);

		/**
		 * Get extraction methods associated with this interceptor
		 */
		List<String> extractionMethodNamesKnown();

		/**
		 * Execute extraction using this interceptor
		 */
		GJaxbExtractModelResponse extract(String extractionMethod, ExtractionParameters extractionParams, GJaxbEffectiveMetaModel metaModel)
				throws Exception;
	}

}
