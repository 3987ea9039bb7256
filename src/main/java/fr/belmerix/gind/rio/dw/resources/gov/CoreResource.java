/*
 * Exposes a JSON REST resource under /{app}/generic-application/core that forwards node and edge
 * create, read, update, delete and search calls to one CoreGov client built in the constructor and
 * shared by every request this instance handles. Most handlers wrap the incoming object in a
 * request, stamp it with the caller's current collaboration and knowledge space names, call the
 * client, and copy the id it returns back onto the object. Search assembles a Cypher match/where
 * query text from types, properties and statuses, then scopes it either by explicit names or by
 * the caller's current space. Exceptions raised inside each try block are passed to
 * GindWebApplicationException.manageError.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbAddEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbAddEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNode;
import fr.belmerix.gind.gov.core_gov.GJaxbAddNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbGetEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNode;
import fr.belmerix.gind.gov.core_gov.GJaxbRemoveNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNodeResponse;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.rio.dw.resources.gov.bo.FindNodesParameters;
import fr.belmerix.gind.rio.dw.resources.gov.bo.FindParameters;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Produces(MediaType.APPLICATION_JSON)
@Path("/{app}/generic-application/core")
public class CoreResource {
    private static Logger LOG = LoggerFactory.getLogger(CoreResource.class.getName());
    /**
     * Assigned once in the constructor and then only read, both by the handlers and through
     * getCoreClient.
     */
    private CoreGov coreClient = null;

    public CoreResource(Configuration conf) throws Exception {
        // The endpoint comes from the "governance" property with every "/gov" replaced by
        // "/GovCore", e.g. ".../gov" becomes ".../GovCore"; if that property is absent the cast
        // yields null and the constructor throws.
        this.coreClient = CoreGovClient.createClient(((String) conf.getProperties().get("governance")).replace("/gov", "/GovCore"));
    }

    @POST
    @Path("/nodes")
    @Consumes(MediaType.APPLICATION_JSON)
    public GJaxbNode addNode(@Auth DWUser user, final GJaxbNode node) throws Exception {
        GJaxbAddNodeResponse response =null;
        try {
            GJaxbAddNode request = new GJaxbAddNode();
            if(!node.isSetId()) {
                node.setId("node_" + UUID.randomUUID().toString());
            }

            request.setNode(node);
            // An empty knowledge space is always attached, so the request never carries a null
            // space even when there is no authenticated user.
            request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());

            if (user != null) {
                request.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
                request.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
            }

            // Nodes of the system User type get a fresh empty space, dropping the caller's names
            // so they are not scoped to a collaboration; a node with no type fails here and goes
            // to manageError.
            if(node.getType().equals(new QName("http://fr.belmerix.gind/system", "User"))){
                request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            }

            response = coreClient.addNode(request);
            node.setId(response.getId());
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return node;
    }

    @PUT
    @Path("/nodes")
    @Consumes(MediaType.APPLICATION_JSON)
    public GJaxbNode updateNode(@Auth DWUser user, final GJaxbNode node) throws Exception {
        GJaxbUpdateNodeResponse response = null;
        try {
            GJaxbUpdateNode request = new GJaxbUpdateNode();
            request.setNode(node);
            request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());

            if (user != null) {
                request.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
                request.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
            }
            // With createIfNotExist set, an update of an unknown node creates it; the User branch
            // below turns this off and clears the space, as addNode does.
            request.setCreateIfNotExist(true);
            if(node.getType().equals(new QName("http://fr.belmerix.gind/system", "User"))){
                request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                request.setCreateIfNotExist(false);
            }
            response = coreClient.updateNode(request);
            node.setId(response.getId());
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return node;
    }


    @POST
    @Path("/nodes/getNode")
    public GJaxbGetNodeResponse getNode(@Auth DWUser user,
                                          GJaxbGetNode request) throws Exception {
        GJaxbGetNodeResponse response = null;

        try {
            // The space the client sent is replaced only when a user is authenticated; otherwise
            // the request goes out with the space it arrived with.
            LOG.debug("id = " + request.getId());
            if (user != null) {
                request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                request.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
                request.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
            }
            response = coreClient.getNode(request);

        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return response;
    }

    @POST
    @Path("/nodes/findNodesByTypesAndOrProperties")
    public List<GJaxbNode> findNodesByTypesAndOrPropertiesRest(@Auth DWUser user, FindNodesParameters params) throws Exception {
        // Unpacks the JSON body; the explicit collaboration and knowledge space names come from
        // the body and are honoured only under the check in the method below.
        return findNodesByTypesAndOrProperties(user, params.getTypes(), params.getProperties(), params.getStatus(), params.getCollaborationName(), params.getKnowledgeSpaceName());
    }

    /**
     * Has no HTTP method annotation, so it runs only when called from the REST wrapper above or
     * from other Java code; it returns the matched nodes, or an empty list when the response holds
     * none.
     */
    public List<GJaxbNode> findNodesByTypesAndOrProperties(@Auth DWUser user, @QueryParam("types") List<QName> types,
                                                           @QueryParam("properties") List<FindParameters> properties,
                                                           @QueryParam("node_status") List<String> node_status,
                                                           String collaborationName, String knowlegeSpaceName
                                                           ) throws Exception {
        List<GJaxbNode> nodes = new ArrayList<>();
        try {
            // A non-admin user without a current collaboration is rejected; this exception is
            // caught below and handled like any other failure.
            if(user != null && !user.isAdmin() && user.getCurrentCollaborationName() == null){
                throw new Exception("CollaborationName cannot be null for a user");
            }
            // Based on the types
            String queryMsg = "";
            // Types are joined with OR inside parentheses; QName text includes the namespace, so
            // types ("urn:x","A") and ("","B") give "(n:`{urn:x}A` OR n:`B`)".
            if (types != null && types.size() > 0) {
                queryMsg += "(";
                for (QName type : types) {
                    String queryType = "n:`" + escapeName(type) + "`";
                    queryMsg += queryType + " OR ";
                }
                // Removes the trailing " OR " left by the loop.
                queryMsg=queryMsg.substring(0, queryMsg.length() - " OR ".length());
                queryMsg += ")";
            }

            // Based on the properties
            String queryProperties = "";
            if(properties != null && !properties.isEmpty()){
                for(FindParameters prop : properties){
                    // Equality is the default, so a null operator and any operator other than
                    // "contains" both compare with " = ".
                    String operator = " = ";
                    String rightExp = "'"+ escapeLiteral(prop.getValue()) + "'";
                    if(prop.getOperator() == null || "equals".equals(prop.getOperator())){
                        operator = " = ";
                        rightExp = "'"+ escapeLiteral(prop.getValue()) + "'";
                    }else if(prop.getOperator() != null && "contains".equals(prop.getOperator())){
                        // "contains" becomes a regex match, e.g. name "city" and value "Par" give
                        // n.`property_city` =~ '.*Par.*'.
                        operator = " =~ "; rightExp = "'.*"+ escapeLiteral(prop.getValue()) + ".*'";
                    }
                    // Each property name is prefixed with "property_", and the terms are joined
                    // with AND.
                    queryProperties += "n.`property_" + escapeName(prop.getName()) + "`" + operator + rightExp + " AND ";
                }
                // Removes the trailing " AND " left by the loop.
                queryProperties = queryProperties.substring(0, queryProperties.length() - " AND ".length());
            }
            // Property terms are ANDed onto the type group, or stand alone in parentheses when no
            // types were given.
            if(!queryProperties.isEmpty()) {
                if(!queryMsg.isEmpty()) {
                    queryMsg += " AND (" + queryProperties + ")";
                }else{
                    queryMsg += "(" + queryProperties + ")";
                }
            }

            // Based on two or more status
            String queryNodeStatus ="";
            // Statuses become one label alternation, e.g. ["draft","done"] gives n:`draft`|`done`,
            // so a node matches if it has any of them.
            if(node_status != null && !node_status.isEmpty()){
                queryNodeStatus ="n:";
                boolean first = true;
                for(String status : node_status){
                    if(first){
                        queryNodeStatus+="`" + escapeName(status) + "`";
                        first=false;
                    }else {
                        queryNodeStatus+="|`" + escapeName(status) + "`";
                    }
                }
            }
            if(!queryNodeStatus.isEmpty()) {
                if(!queryMsg.isEmpty()) {
                    queryMsg += " AND (" + queryNodeStatus + ")";
                }else{
                    queryMsg += "(" + queryNodeStatus + ")";
                }
            }

            GJaxbQuery query = new GJaxbQuery();
            // The explicit names are used only when both are non-blank and the caller is
            // anonymous, an admin, or in that same collaboration; both names become labels joined
            // by &, e.g. n:`c`&`k`.
            if (collaborationName != null && !collaborationName.isBlank() && knowlegeSpaceName != null && !knowlegeSpaceName.isBlank()
                    && (user == null || user.isAdmin() || collaborationName.equals(user.getCurrentCollaborationName()))) {
                String match = "n:`" + RegExpHelper.toRegexFriendlyName(collaborationName) + "`&`" + RegExpHelper.toRegexFriendlyName(knowlegeSpaceName) + "`";
                query.setQuery("match (" + match + ") where " + queryMsg + " return n; ");
            }else if (user != null) {
                String match = "n";
                query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                if(user.getCurrentCollaborationName() != null){
                    query.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
                    match += ":`" + RegExpHelper.toRegexFriendlyName(user.getCurrentCollaborationName()) + "`";
                }
                if(user.getCurrentKnowledgeSpaceName() != null){
                    query.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
                    match += "&`" + RegExpHelper.toRegexFriendlyName(user.getCurrentKnowledgeSpaceName()) + "`";
                }
                query.setQuery("match (" + match + ") where " + queryMsg + " return n; ");
            } else {
                // Without a user or explicit names the match has no label, so the where clause
                // alone selects nodes.
                query.setQuery("match (n) where " + queryMsg + " return n; ");
            }
            GJaxbQueryResponse queryResponse = coreClient.query(query);
            // Each level of the response is checked for null so an empty result leaves the list
            // empty instead of throwing.
            if(queryResponse != null && queryResponse.getSingle() != null && queryResponse.getSingle().getGenericModel() != null)
                nodes.addAll(queryResponse.getSingle().getGenericModel().getNode());

        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return nodes;
    }

    @DELETE
    @Path("/nodes/{id}")
    public GJaxbRemoveNodeResponse deleteNode(@Auth DWUser user, @PathParam("id") String id,
                                              @QueryParam("qid") String qid) throws Exception {
        GJaxbRemoveNodeResponse response = null;
        // The user's names are read below without a null check, so this handler expects an
        // authenticated caller; the assert itself runs only when JVM assertions are enabled.
        assert user != null;
        try {
            LOG.debug("id = " + id);
            LOG.debug("qId = " + qid);
            GJaxbRemoveNode request = new GJaxbRemoveNode();
            // The qid query parameter wins over the path id, e.g. DELETE /nodes/x?qid=y removes
            // node y.
            if (qid != null) {
                request.setId(qid);
            } else {
                request.setId(id);
            }
            request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            request.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
            request.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
            response = coreClient.removeNode(request);

        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return response;
    }

    /**
     * Non-REST helper behind the POST /edges handler: it writes the returned id into the edge and
     * hands back the raw response.
     */
    public GJaxbAddEdgeResponse addEdge(DWUser user, GJaxbEdge edge,
                                        String sourceId, String targetId) throws Exception {
        GJaxbAddEdgeResponse response = null;

        try {
            GJaxbAddEdge request = new GJaxbAddEdge();
            request.setEdge(edge);
            request.setSourceNodeId(sourceId);
            request.setTargetNodeId(targetId);
            request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            if (user != null) {
                request.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
                request.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
            }

            response = coreClient.addEdge(request);
            edge.setId(response.getId());
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return response;
    }

    @POST
    @Path("/edges")
    @Consumes(MediaType.APPLICATION_JSON)
    public GJaxbEdge addEdge(@Auth DWUser user,
                             final GJaxbEdge edge) throws Exception {
        // Source and target ids are read from the edge's embedded nodes outside any try block, so
        // an edge without them fails here before manageError is involved.
        addEdge(user, edge, edge.getSource().getId(), edge.getTarget().getId());
        return edge;
    }

    @PUT
    @Path("/edges")
    @Consumes(MediaType.APPLICATION_JSON)
    public GJaxbEdge updateEdge(@Auth DWUser user,
                                final GJaxbUpdateEdge requestEdge) throws Exception {
        GJaxbUpdateEdgeResponse response = null;
        assert (user != null);
        try {
            // The client's request is forwarded unchanged, with no knowledge space set from the
            // user, and the new id is copied onto its edge.
            response = coreClient.updateEdge(requestEdge);
            requestEdge.getEdge().setId(response.getId());
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return requestEdge.getEdge();
    }

    @POST
    @Path("/edges/getEdge")
    public GJaxbGetEdgeResponse getEdge(@Auth DWUser user,
                                          final GJaxbGetEdge request) throws Exception {
        GJaxbGetEdgeResponse response = null;
        assert (user != null);
        try {
            LOG.debug("id = " + request.getId());

            if (user != null) {
                request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                request.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
                request.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
            }
            // The edge's source and target are then cleared so the JSON holds the edge without its
            // endpoint nodes; a response with no edge fails there and goes to manageError.
            response = coreClient.getEdge(request);
            // cleaning
            response.getEdge().setSource(null);
            response.getEdge().setTarget(null);

        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return response;
    }

    @DELETE
    @Path("/edges/{id}")
    public GJaxbRemoveEdgeResponse deleteEdge(@Auth DWUser user,
                                              @PathParam("id") String id,
                                              @QueryParam("qid") String qid) throws Exception {
        GJaxbRemoveEdgeResponse response = null;
        assert (user != null);
        try {
            LOG.debug("id = " + id);
            LOG.debug("qId = " + qid);
            GJaxbRemoveEdge request = new GJaxbRemoveEdge();
            // As in deleteNode, a qid query parameter takes precedence over the path id.
            if (qid != null) {
                request.setId(qid);
            } else {
                request.setId(id);
            }
            request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            request.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
            request.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
            response = coreClient.removeEdge(request);

        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return response;
    }

    /**
     * Gives other Java code the same client instance the handlers use.
     */
    public CoreGov getCoreClient() {
        return coreClient;
    }

    // Escapes a value placed inside a single-quoted Cypher string literal
    private static String escapeLiteral(Object value) {
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash just added before each quote. Example: a'b\ becomes a\'b\\; a null value
        // becomes the text "null".
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    // Escapes a name placed inside backticks in a Cypher query
    private static String escapeName(Object name) {
        // A backtick is doubled, e.g. a`b becomes a``b, so the name cannot end the backtick-quoted
        // identifier early; a null name becomes "null".
        return String.valueOf(name).replace("`", "``");
    }

}
