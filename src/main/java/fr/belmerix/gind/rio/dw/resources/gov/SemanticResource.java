/*
 * Exports a project's effective metamodel and all its instance data as a ZIP download. The ZIP
 * holds the raw XML and one RDF serialization: OWL/XML, Turtle or JSON-LD. Each endpoint runs the
 * same steps. It resolves the project's effective domain through ProjectResource, marshals the
 * metamodel to a DOM, queries the instance graph through ModelsResource and marshals that too. It
 * then feeds both into a format-specific converter, concepts before instances. createArchive
 * gathers the four resulting files in memory, and createResponse streams them as ZIP entries only
 * when the HTTP entity is written.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveDomain;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.models.generic.modeler.utils.reasoner.AbstractMetaModelRdfConverter;
import fr.belmerix.gind.models.generic.modeler.utils.reasoner.JsonLdMetaModelConverter;
import fr.belmerix.gind.models.generic.modeler.utils.reasoner.OwlMetaModelConverter;
import fr.belmerix.gind.models.generic.modeler.utils.reasoner.RdfSerializationFormat;
import fr.belmerix.gind.models.generic.modeler.utils.reasoner.TurtleMetaModelConverter;
import fr.belmerix.gind.rio.dw.resources.gov.bo.ExportSemanticRequest;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.Response.Status;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.OutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

@Path("/{app}/r-ioga/semantic")
@Produces({MediaType.APPLICATION_JSON})
@Consumes({MediaType.APPLICATION_JSON})
public class SemanticResource {

	// Created with ProjectResource.class, so messages from this resource are logged under that
	// class's logger name.
	private static Logger LOG = LoggerFactory.getLogger(ProjectResource.class);

	private Configuration conf = null;
	// Supplies the effective domain lookup by project id that every export starts with.
	private ProjectResource projectResource = null;
	// Runs the graph query that yields the instance model exported next to the metamodel.
	private ModelsResource modelsResource = null;

	public SemanticResource(Configuration conf, ProjectResource projectResource, ModelsResource modelsResource) throws Exception {
		super();
		this.conf = conf;
		this.projectResource = projectResource;
		this.modelsResource = modelsResource;
	}

	// A missing domain gives a 404 with a plain-text body; success gives an octet stream whose
	// entity is the ZIP built by createResponse. Any Throwable is printed and passed to
	// GindWebApplicationException.manageError, and response is assigned only after the archive
	// list exists.
	@POST
	@Path("/exportToOWL")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_OCTET_STREAM})
	public Response exportToOWL(@Auth DWUser user, ExportSemanticRequest request) throws Exception {
		Response response = null;
		try {
			JSONArray array = new JSONArray();
			GJaxbEffectiveDomain domain = projectResource.findEffectiveDomainByProjectId(user, request.getProjectId(), false);
			if (domain == null) {
				LOG.error("Domain not found for project: " + request.getProjectId());
				// Returns straight away, so no metamodel marshalling or graph query runs for an
				// unknown project.
				return Response.status(Status.NOT_FOUND).entity("Domain not found").build();
			}
			
			GJaxbEffectiveMetaModel effectiveMetaModel = domain.getGlobalEffectiveMetaModel().getEffectiveMetaModel();
			// The same DOM is used twice: the converter loads it, and createArchive pretty-prints
			// it as the XML copy.
			Document effectiveMetaModelDocument = XMLJAXBContext.getInstance().marshallAnyElement(effectiveMetaModel);
			
			// Matches every node labelled instance; the OPTIONAL MATCH keeps instances with no
			// relations, returning them with null n2 and r, so isolated instances are still
			// exported.
			GJaxbGenericModel model = modelsResource.query(user, "match (n1:instance) optional match (n1:instance)-[r]-(n2:instance) return n1, n2, r", null);
			Document modelDocument = XMLJAXBContext.getInstance().marshallAnyElement(model);
			
			AbstractMetaModelRdfConverter semanticConverter = new OwlMetaModelConverter();
			// The converter is stateful: the metamodel is loaded and its concepts written before
			// the instance model is loaded into the same object, and the instances are written
			// after that.
			semanticConverter.loadEffectiveMetaModelFromDocuments(effectiveMetaModelDocument);
			String conceptsSemanticBuffer = semanticConverter.writeConceptsToString();
			// The converter API takes a list of instance documents; here there is always exactly
			// one, the whole query result.
			semanticConverter.loadInstanceModelsFromDocuments(Collections.singletonList(modelDocument));
			String instancesSemanticBuffer = semanticConverter.writeInstancesToString();
			
			array = createArchive(RdfSerializationFormat.OWL_XML, effectiveMetaModelDocument, modelDocument, conceptsSemanticBuffer, instancesSemanticBuffer);
			response = createResponse(request, array);
		} catch (Throwable e) {
			e.printStackTrace();
			GindWebApplicationException.manageError((Exception) e, this);
		}
		return response;
	}

	// Same pipeline as exportToOWL, differing only in the converter and the format passed to
	// createArchive.
	@POST
	@Path("/exportToTurtle")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_OCTET_STREAM})
	public Response exportToTurtle(@Auth DWUser user, ExportSemanticRequest request) throws Exception {
		Response response = null;
		try {
			JSONArray array = new JSONArray();
			GJaxbEffectiveDomain domain = projectResource.findEffectiveDomainByProjectId(user, request.getProjectId(), false);
			if (domain == null) {
				LOG.error("Domain not found for project: " + request.getProjectId());
				return Response.status(Status.NOT_FOUND).entity("Domain not found").build();
			}
			
			GJaxbEffectiveMetaModel effectiveMetaModel = domain.getGlobalEffectiveMetaModel().getEffectiveMetaModel();
			Document effectiveMetaModelDocument = XMLJAXBContext.getInstance().marshallAnyElement(effectiveMetaModel);
			
			GJaxbGenericModel model = modelsResource.query(user, "match (n1:instance) optional match (n1:instance)-[r]-(n2:instance) return n1, n2, r", null);
			Document modelDocument = XMLJAXBContext.getInstance().marshallAnyElement(model);
			
			AbstractMetaModelRdfConverter semanticConverter = new TurtleMetaModelConverter();
			semanticConverter.loadEffectiveMetaModelFromDocuments(effectiveMetaModelDocument);
			String conceptsSemanticBuffer = semanticConverter.writeConceptsToString();
			semanticConverter.loadInstanceModelsFromDocuments(Collections.singletonList(modelDocument));
			String instancesSemanticBuffer = semanticConverter.writeInstancesToString();
			
			array = createArchive(RdfSerializationFormat.TURTLE, effectiveMetaModelDocument, modelDocument, conceptsSemanticBuffer, instancesSemanticBuffer);
			response = createResponse(request, array);
		} catch (Throwable e) {
			e.printStackTrace();
			GindWebApplicationException.manageError((Exception) e, this);
		}
		return response;
	}

	// Same pipeline as exportToOWL, using the JSON-LD converter and format.
	@POST
	@Path("/exportToJsonLd")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_OCTET_STREAM})
	public Response exportToJsonLd(@Auth DWUser user, ExportSemanticRequest request) throws Exception {
		Response response = null;
		try {
			JSONArray array = new JSONArray();
			GJaxbEffectiveDomain domain = projectResource.findEffectiveDomainByProjectId(user, request.getProjectId(), false);
			if (domain == null) {
				LOG.error("Domain not found for project: " + request.getProjectId());
				return Response.status(Status.NOT_FOUND).entity("Domain not found").build();
			}
			
			GJaxbEffectiveMetaModel effectiveMetaModel = domain.getGlobalEffectiveMetaModel().getEffectiveMetaModel();
			Document effectiveMetaModelDocument = XMLJAXBContext.getInstance().marshallAnyElement(effectiveMetaModel);
			
			GJaxbGenericModel model = modelsResource.query(user, "match (n1:instance) optional match (n1:instance)-[r]-(n2:instance) return n1, n2, r", null);
			Document modelDocument = XMLJAXBContext.getInstance().marshallAnyElement(model);
			
			AbstractMetaModelRdfConverter semanticConverter = new JsonLdMetaModelConverter();
			semanticConverter.loadEffectiveMetaModelFromDocuments(effectiveMetaModelDocument);
			String conceptsSemanticBuffer = semanticConverter.writeConceptsToString();
			semanticConverter.loadInstanceModelsFromDocuments(Collections.singletonList(modelDocument));
			String instancesSemanticBuffer = semanticConverter.writeInstancesToString();
			
			array = createArchive(RdfSerializationFormat.JSON_LD, effectiveMetaModelDocument, modelDocument, conceptsSemanticBuffer, instancesSemanticBuffer);
			response = createResponse(request, array);
		} catch (Throwable e) {
			e.printStackTrace();
			GindWebApplicationException.manageError((Exception) e, this);
		}
		return response;
	}
	
	// Builds exactly four entries in a fixed order: the two pretty-printed XML documents under
	// xml/, then the concepts and instances serializations under a folder named by the format
	// extension. For an extension ext the last entry is ext/model_instances.ext. Each entry keeps
	// its content as a raw byte[] inside the JSONObject, which createResponse depends on.
	private JSONArray createArchive(RdfSerializationFormat format, Document effectiveMetaModelDocument, Document modelDocument, String conceptsSemanticBuffer, String instancesSemanticBuffer) {
		JSONArray array= new JSONArray();
		JSONObject metaModelFile = new JSONObject();
		metaModelFile.put("fileName", "xml/effectiveMetaModel_concepts.xml");
		// String.getBytes() with no argument encodes with the platform default charset, so the
		// bytes depend on the JVM's setting.
		metaModelFile.put("fileContent", XMLPrettyPrinter.print(effectiveMetaModelDocument).getBytes());
		array.put(metaModelFile);
		
		JSONObject modelFile = new JSONObject();
		modelFile.put("fileName", "xml/model_instances.xml");
		modelFile.put("fileContent", XMLPrettyPrinter.print(modelDocument).getBytes());
		array.put(modelFile);
		
		JSONObject semanticMetaModelFile = new JSONObject();
		semanticMetaModelFile.put("fileName", format.getExtension()+"/effectiveMetaModel_concepts." + format.getExtension());
		semanticMetaModelFile.put("fileContent", conceptsSemanticBuffer.getBytes());
		array.put(semanticMetaModelFile);
		
		JSONObject semanticModelFile = new JSONObject();
		
		semanticModelFile.put("fileName", format.getExtension()+"/model_instances."+ format.getExtension());
		semanticModelFile.put("fileContent", instancesSemanticBuffer.getBytes());
		array.put(semanticModelFile);
		return array;
	}

	// Builds no ZIP here: the lambda runs only when JAX-RS writes the entity, after this method
	// has returned, so zip errors show up while streaming rather than in the endpoint's try block.
	private static Response createResponse(ExportSemanticRequest request, JSONArray array) {
		Response response = null;

		final JSONArray finalArray = array;

		StreamingOutput stream = (OutputStream output) -> {
			ZipOutputStream zos = new ZipOutputStream(output);

			for (int i = 0; i < finalArray.length(); i++) {
				// ZIP entry order and names follow the array order from createArchive; the slash
				// in each fileName makes the folders inside the archive.
				java.util.zip.ZipEntry ze = new java.util.zip.ZipEntry(finalArray.getJSONObject(i).getString("fileName"));
				zos.putNextEntry(ze);
				// Casts the stored value straight back to byte[], which holds because
				// createArchive puts byte arrays and not strings into fileContent.
				zos.write((byte[]) finalArray.getJSONObject(i).get("fileContent"));
				zos.closeEntry();
			}
			zos.flush();
			// Closing the ZipOutputStream writes the ZIP central directory, without which the
			// archive cannot be read, and also closes the wrapped response stream.
			zos.close();
		};

		// The download name comes straight from the request's zipName and is put into
		// Content-Disposition without quotes.
		response = Response.ok(stream).header("Content-Disposition", "attachment; filename=" + request.getZipName()).header("Content-Transfer-Encoding", "binary").build();
		return response;
	}
}
