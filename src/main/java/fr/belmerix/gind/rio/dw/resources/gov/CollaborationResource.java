/*
 * Serves collaboration requests: reads build a Cypher query around the escaped qid query
 * parameter, run it through ModelsResource.query and return the matched nodes, while writes go
 * through CoreResource (addNode, addEdge, updateNode, deleteNode). The constructor resolves the
 * collaboration, knowledge_space and connected_to definitions from the application's system
 * metamodel, and addUser uses the connected_to edge as the template for every membership link it
 * creates. addCollaboration relies on addUser, so creating a collaboration also links its creator.
 * Most handlers pass failures to GindWebApplicationException.manageError, while
 * deleteCollaboration wraps them itself as a 500 error.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.generic.application.ApplicationContext;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.core_gov.GJaxbAddEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNodeResponse;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbEdge;
import fr.belmerix.gind.modeler.metamodel.GJaxbEffectiveMetaModel;
import fr.belmerix.gind.modeler.metamodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.EffectiveMetaModelManager;
import fr.belmerix.gind.models.generic.modeler.GenericModelHelper;
import fr.belmerix.gind.rio.dw.resources.gov.bo.AddUserToCollaboration;

import io.dropwizard.auth.Auth;
import io.swagger.annotations.Api;

import java.util.List;
import java.util.UUID;

import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/{app}/generic-application/collaborations")
@Api(value = "/collaborations")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class CollaborationResource {
    private static Logger LOG = LoggerFactory.getLogger(CollaborationResource.class);

    private CoreResource core = null;
    private ModelsResource model = null;
    private ApplicationContext applicationContext = null;

    /**
     * Metamodel definitions are looked up once at construction and shared by all requests served
     * by this instance.
     */
    private GJaxbNode collaborationMetaModel = null;
    private GJaxbNode knowledgeSpaceMetaModel = null;
    private GJaxbEdge connectedToMetaModel = null;
    private EffectiveMetaModelManager manager = null;

    public CollaborationResource(ApplicationContext applicationContext, Configuration conf, CoreResource core, ModelsResource model) throws Exception {
        this.applicationContext = applicationContext;
        this.core = core;
        this.model = model;
        // The manager sees only the application's system metamodel, so roles must be defined
        // there.
        this.manager = new EffectiveMetaModelManager(new GJaxbEffectiveMetaModel[] { this.applicationContext.getSystem() });
        // get(0) keeps the first match, and an empty match list throws, so construction fails
        // unless the system metamodel has each of the three roles.
        this.collaborationMetaModel = manager.getNodesByRoles("collaboration").get(0);
        this.knowledgeSpaceMetaModel = manager.getNodesByRoles("knowledge_space").get(0);
        this.connectedToMetaModel = manager.getEdgesByRoles("connected_to").get(0);
    }

    // Escapes a value for use inside a single-quoted Cypher string literal
    private static String escapeCypher(String value) {
        // A null value passes through unchanged, and string concatenation then puts the text null
        // inside the quotes, giving modelNodeId: 'null'.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of
        // each quote is not doubled again: it's becomes it\'s and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Returns every collaboration that the user whose modelNodeId equals qid points to through a
     * ConnectedTo edge, the same direction that addUser creates.
     */
    @GET
    @Path("/collaborations/{userId}")
    public List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> getCollaborations(@Auth DWUser user, @PathParam("userId") final String id, @QueryParam("qUserId") String qid) throws Exception {
        List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> collaborations = null;
        try {
            String query = "match (u:user { modelNodeId: '" + escapeCypher(qid) + "' } )-[e:`{http://fr.belmerix.gind/system}ConnectedTo`]->(c:collaboration) return c;";
            GJaxbGenericModel resp = model.query(user, query, null);
            collaborations = resp.getNode();
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return collaborations;
    }

    /**
     * The node must be created first, because its id becomes the target of the creator's
     * ConnectedTo edge.
     */
    @POST
    @Path("/collaborations")
    public fr.belmerix.gind.modeler.genericmodel.GJaxbNode addCollaboration(@Auth DWUser user, fr.belmerix.gind.modeler.genericmodel.GJaxbNode collaboration) throws Exception {
        collaboration = core.addNode(null, collaboration);
        AddUserToCollaboration req = new AddUserToCollaboration();
        // Uses the node returned by addNode, so the edge points at the id assigned on creation.
        req.setCollaborationId(collaboration.getId());
        req.setUserId(user.getUser().getId());
        addUser(user, req);
        return collaboration;
    }

    /**
     * get(0) throws when nothing matches qid, so an unknown collaboration goes to the error
     * handler instead of returning an empty result.
     */
    @GET
    @Path("/collaboration/{collaborationId}")
    public fr.belmerix.gind.modeler.genericmodel.GJaxbNode getCollaboration(@Auth DWUser user, @PathParam("collaborationId") final String id, @QueryParam("qCollaborationId") String qid) throws Exception {
        fr.belmerix.gind.modeler.genericmodel.GJaxbNode collaboration = null;
        try {
            String query = "match (c:collaboration { modelNodeId: '" + escapeCypher(qid) + "' } ) return c;";
            GJaxbGenericModel resp = model.query(user, query, null);
            collaboration = resp.getNode().get(0);
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return collaboration;
    }

    /**
     * Loads the collaboration matching qid, then records its name on the caller's user node and
     * saves that node, so the selection is kept on the user record.
     */
    @GET
    @Path("/collaboration/select/{collaborationId}")
    public fr.belmerix.gind.modeler.genericmodel.GJaxbNode selectCollaboration(@Auth DWUser user, @PathParam("collaborationId") final String id, @QueryParam("qCollaborationId") String qid) throws Exception {
        fr.belmerix.gind.modeler.genericmodel.GJaxbNode collaboration = null;
        try {
            // On charge la collaboration
            String query = "match (c:collaboration { modelNodeId: '" + escapeCypher(qid) + "' } ) return c;";
            GJaxbGenericModel resp = model.query(user, query, null);
            collaboration = resp.getNode().get(0);

            // On met à jour l'indication du nom de la collaboration courante
            GenericModelHelper.findProperty("currentCollaborationName", user.getUser().getProperty()).setValue(GenericModelHelper.getName(collaboration));
            // Any previously selected knowledge space name is blanked, because it belonged to the
            // old collaboration.
            if (GenericModelHelper.findProperty("currentKnowledgeSpaceName", user.getUser().getProperty()) != null) {
                GenericModelHelper.findProperty("currentKnowledgeSpaceName", user.getUser().getProperty()).setValue("");
            }
            // Persists the modified user node; without this call the property changes exist only
            // in memory.
            core.updateNode(user, user.getUser());
            collaboration = resp.getNode().get(0);
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return collaboration;
    }

    /**
     * Fetches the collaboration with its connected users and edges, then returns the whole result
     * as pretty-printed XML under the JSON key buffer.
     */
    @GET
    @Path("/collaboration/export/{collaborationId}")
    public String exportCollaboration(@Auth DWUser user, @PathParam("collaborationId") final String id, @QueryParam("qCollaborationId") String qid) throws Exception {
        String response = null;
        try {
            String query = "match (u:user)-[e:`{http://fr.belmerix.gind/system}ConnectedTo`]->(c:collaboration { modelNodeId: '" + escapeCypher(qid) + "' } ) return u, e, c;";
            GJaxbGenericModel resp = model.query(user, query, null);
            // Clears every property of nodes whose roles include user, in place, so the marshalled
            // XML keeps those nodes and their edges but none of their property values.
            resp.getNode().stream().filter(n -> n.getRole().contains("user")).forEach(u -> {
                u.getProperty().clear();
            });
            JSONObject json = new JSONObject();
            json.put("buffer", XMLPrettyPrinter.print(XMLJAXBContext.getInstance().marshallAnyElement(resp)));
            response = json.toString();
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return response;
    }

    /**
     * Follows Has edges from the collaboration to its knowledge_space nodes.
     */
    @GET
    @Path("/knowledges/{collaborationId}")
    public List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> getKnowledges(@Auth DWUser user, @PathParam("collaborationId") final String id, @QueryParam("qCollaborationId") String qid) throws Exception {
        List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> knowledges = null;
        try {
            String query = "match (c:collaboration { modelNodeId: '" + escapeCypher(qid) + "' } )-[e:`{http://fr.belmerix.gind/system}Has`]->(k:knowledge_space) return k;";
            GJaxbGenericModel resp = model.query(user, query, null);
            knowledges = resp.getNode();
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return knowledges;
    }

    /**
     * Same user-to-collaboration ConnectedTo pattern as the export, but returns only the user
     * nodes.
     */
    @GET
    @Path("/users/{collaborationId}")
    public List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> getUsers(@Auth DWUser user, @PathParam("collaborationId") final String id, @QueryParam("qCollaborationId") String qid) throws Exception {
        List<fr.belmerix.gind.modeler.genericmodel.GJaxbNode> users = null;
        try {
            String query = "match (u:user)-[e:`{http://fr.belmerix.gind/system}ConnectedTo`]->(c:collaboration { modelNodeId: '" + escapeCypher(qid) + "' } ) return u;";
            GJaxbGenericModel resp = model.query(user, query, null);
            users = resp.getNode();
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return users;
    }

    /**
     * Links a user to a collaboration with a new ConnectedTo edge from the user id to the
     * collaboration id.
     */
    @POST
    @Path("/addUser")
    public GJaxbAddEdgeResponse addUser(@Auth DWUser user, AddUserToCollaboration req) throws Exception {
        GJaxbAddEdgeResponse response = null;
        try {
            fr.belmerix.gind.modeler.genericmodel.GJaxbEdge edge = GenericModelHelper.createEdgeFromMetaModel(connectedToMetaModel);
            // A fresh random UUID is used as the edge id on each call, so repeating a request adds
            // another edge between the same two nodes.
            edge.setId(UUID.randomUUID().toString());
            response = core.addEdge(null, edge, req.getUserId(), req.getCollaborationId());
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return response;
    }

    /**
     * Deletes through CoreResource using both the path id and the qid query parameter.
     */
    @DELETE
    @Path("/collaborations/{id}")
    public GJaxbRemoveNodeResponse deleteCollaboration(@Auth DWUser user, @PathParam("id") final String id, @QueryParam("qid") String qid) throws Exception {
        GJaxbRemoveNodeResponse response = null;
        // This check only runs when the JVM has assertions enabled.
        assert (user != null && user.getPassword() != null);
        try {
            System.out.println("id = " + id);
            System.out.println("qId = " + qid);
            response = core.deleteNode(user, id, qid);
            return response;
        } catch (Exception e) {
            // Every failure becomes a 500 response that names this method.
            throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
    }
}
