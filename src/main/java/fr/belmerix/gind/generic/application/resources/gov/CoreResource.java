/*
 * Exposes graph nodes and edges over REST: each endpoint wraps its input in a JAXB request, scopes
 * it with the caller's current collaboration and knowledge-space names, and forwards it to one
 * core governance client built in the constructor. Searching builds a Cypher query text from
 * roles, property filters and a status, then returns the nodes found in the query's single result.
 * Removing a node also runs every registered interceptor that reports interest in the removed
 * node. Failures in the client calls are wrapped into a web exception carrying HTTP 500 and the
 * name of the failing method.
 */
package fr.belmerix.gind.generic.application.resources.gov;

import de.flapdoodle.embed.process.collections.Collections;

import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.resources.gov.bo.FindNodesParameters;
import fr.belmerix.gind.generic.application.resources.gov.bo.FindParameters;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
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
import fr.belmerix.gind.gov.core_gov.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdge;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateEdgeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNodeResponse;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

import io.dropwizard.auth.Auth;
import io.swagger.annotations.Api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

/**
 * Every route sits under a leading {app} path segment; responses are serialized as JSON.
 */
@Path("/{app}/generic-application/core")
@Api(value = "/core")
@Produces("application/json")
public class CoreResource {

    /**
     * Built once per resource instance and used by every endpoint, so all calls go to the same
     * derived service address.
     */
    private CoreGovClient coreClient = null;

    /**
     * Consulted only by deleteNode, in list order, after a node has been removed.
     */
    private List<CorePopulateInterceptor> interceptors = null;

    public CoreResource(Configuration conf, CorePopulateInterceptor... interceptors) throws Exception {
        // The target address is the configured "governance" property with every "/gov" turned into
        // "/gov_core", e.g. ".../gov/services" becomes ".../gov_core/services"; a missing property
        // fails here with a NullPointerException, a non-string one with a ClassCastException.
        this.coreClient = new CoreGovClient(((String) conf.getProperties().get("governance")).replace("/gov", "/gov_core"));
        // The varargs array becomes the list that addInterceptors later appends to; with no
        // arguments it starts empty.
        this.interceptors = Collections.newArrayList(interceptors);
    }

    /**
     * Duplicates are judged by equals, so registering the same interceptor twice leaves a single
     * entry and it runs once per deletion.
     */
    public void addInterceptors(CorePopulateInterceptor interceptor) {
        if (!interceptors.contains(interceptor)) {
            interceptors.add(interceptor);
        }
    }

    @POST
    @Path("/nodes")
    @Consumes("application/json")
    public GJaxbNode addNode(@Auth DWUser user, GJaxbNode node) throws Exception {
        GJaxbAddNodeResponse response = null;
        try {
            GJaxbAddNode request = new GJaxbAddNode();
            // A node without an id gets "node_" plus a random UUID, so the request always carries
            // an id.
            if (!node.isSetId()) {
                node.setId("node_" + UUID.randomUUID().toString());
            }
            request.setNode(node);
            request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            // Without an authenticated user the knowledge space is sent empty rather than omitted.
            if (user != null) {
                request.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
                request.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
            }
            response = coreClient.addNode(request);
            // The id the service reports replaces the one sent, and the caller receives the same
            // node object it posted.
            node.setId(response.getId());
            return node;
        } catch (Exception e) {
            // Any failure, including one raised by the client, reaches the caller as a 500 tagged
            // with this method's name.
            throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
    }

    @PUT
    @Path("/nodes")
    @Consumes("application/json")
    public GJaxbNode updateNode(@Auth DWUser user, GJaxbNode node) throws Exception {
        GJaxbUpdateNodeResponse response = null;
        try {
            GJaxbUpdateNode request = new GJaxbUpdateNode();
            request.setNode(node);
            request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            if (user != null) {
                request.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
                request.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
            }
            // A node whose roles are exactly ["user"] is updated with an empty knowledge space
            // instead of the caller's, e.g. ["user"] resets the scope while ["user","admin"] keeps
            // it; a node with no role list reaches getRole() as null and ends as a 500.
            if (node.getRole().size() == 1 && node.getRole().contains("user")) {
                request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            }
            response = coreClient.updateNode(request);
            node.setId(response.getId());
            return node;
        } catch (Exception e) {
            throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
    }

    @GET
    @Path("/nodes/{id}")
    public GJaxbNode getNode(@Auth DWUser user, @javax.websocket.server.PathParam("id") String id, @QueryParam("qid") String qid) throws Exception {
        GJaxbGetNodeResponse response = null;
        try {
            System.out.println("id = " + id);
            System.out.println("qId = " + qid);
            GJaxbGetNode request = new GJaxbGetNode();
            // The service looks the node up by the qid query parameter; the path id is only
            // printed.
            request.setId(qid);
            request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            if (user != null) {
                request.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
                request.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
            }
            response = coreClient.getNode(request);
        } catch (Exception e) {
            throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
        // Read outside the try, so whatever the response holds for the node, including null, is
        // returned as is.
        return response.getNode();
    }

    @POST
    @Path("/nodes/findNodesByRolesAndOrProperties")
    public List<GJaxbNode> findNodesByRolesAndOrPropertiesRest(@Auth DWUser user, FindNodesParameters params) throws Exception {
        return findNodesByRolesAndOrProperties(user, params.getRoles(), params.getProperties(), params.getStatus());
    }

    /**
     * Builds one WHERE clause: role tests OR-ed together, then property tests AND-ed, then the
     * status test, each group in parentheses and the groups joined with AND.
     */
    public List<GJaxbNode> findNodesByRolesAndOrProperties(
            @Auth DWUser user,
            @QueryParam("roles") List<String> roles,
            @QueryParam("properties") List<FindParameters> properties,
            @QueryParam("node_status") String node_status
    ) throws Exception {
        List<GJaxbNode> nodes = new ArrayList<>();
        try {
            /** Control to assure that the request concern the right CollaborationName's nodes only */
            if (user != null && !user.isAdmin()) {
                if (user.getCurrentCollaborationName() == null) {
                    throw new Exception("CollaborationName cannot be null for a user");
                }
            }
            String queryMsg = "";
            //RoleBuilding
            String queryRole = "";
            // Roles are matched against the node's role text as a list item bounded by a comma or
            // bracket with optional spaces; e.g. role "task" yields n.role =~ '.*[\\,\\[][ ]*task[
            // ]*[\\,\\]].*', which matches "[a, task]" but not "[tasks]". A null roles list fails
            // here.
            for (String role : roles) {
                queryRole += "n.role =~ '.*[\\\\,\\\\[][ ]*" + escapeCypherString(role.trim()) + "[ ]*[\\\\,\\\\]].*' OR ";
            }
            if (!queryRole.isEmpty()) {
                // Cuts the trailing " OR " left by the loop, e.g. "A OR B OR " becomes "A OR B".
                queryRole = queryRole.substring(0, (queryRole.length() - " OR ".length()));
                queryMsg += "(" + queryRole + ")";
            }
            //PropertiesBuilding
            String queryProperties = "";
            if (properties != null && !properties.isEmpty()) {
                for (FindParameters prop : properties) {
                    String operator = " = ";
                    // These defaults mean an operator other than "equals" or "contains" is also
                    // treated as equality.
                    String rightExp = ("'" + escapeCypherString(prop.getValue()) + "'");
                    if (prop.getOperator() == null || "equals".equals(prop.getOperator())) {
                        operator = " = ";
                        rightExp = ("'" + escapeCypherString(prop.getValue()) + "'");
                    } else if (prop.getOperator() != null && "contains".equals(prop.getOperator())) {
                        operator = " =~ ";
                        // "contains" becomes a regex test with the value placed between ".*"
                        // wildcards, e.g. value "red" gives =~ '.*red.*'.
                        rightExp = ("'.*" + escapeCypherString(prop.getValue()) + ".*'");
                    }
                    // Properties live on the node under a "property_" prefix; e.g. name "color",
                    // value "red", operator null gives n.`property_color` = 'red'.
                    queryProperties += "n.`property_" + escapeCypherIdentifier(prop.getName()) + "`" + operator + rightExp + " AND ";
                }
                // Cuts the trailing " AND " left by the loop.
                queryProperties = queryProperties.substring(0, (queryProperties.length() - " AND ".length()));
            }
            if (!queryProperties.isEmpty()) {
                if (!queryMsg.isEmpty()) {
                    queryMsg += " AND (" + queryProperties + ")";
                } else {
                    queryMsg += "(" + queryProperties + ")";
                }
            }
            //NodeStatusBuilding
            String queryNodeStatus = "";
            // Only "ACTIF" and "FREEZE" are honoured; any other status, or null, silently adds no
            // status test.
            if ((node_status != null) && (node_status.equals("ACTIF") || node_status.equals("FREEZE"))) {
                queryNodeStatus = "n.node_status = " + "'" + node_status + "'";
            }
            if (!queryNodeStatus.isEmpty()) {
                if (!queryMsg.isEmpty()) {
                    queryMsg += " AND (" + queryNodeStatus + ")";
                } else {
                    queryMsg += "(" + queryNodeStatus + ")";
                }
            }
            /** Query building */
            GJaxbQuery query = new GJaxbQuery();
            if (user != null) {
                // Collaboration and knowledge-space names are appended as node labels, narrowing
                // the match to nodes carrying both; e.g. a non-admin in collaboration c1 and space
                // k1 gets match (n:`c1`:`k1`).
                String match = "n";
                query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
                if (!user.isAdmin() && user.getCurrentCollaborationName() != null) {
                    query.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
                    match += ":`" + user.getCurrentCollaborationName() + "`";
                }
                // Admins are scoped the same way unless the search asks for collaboration or
                // knowledge_space nodes, so those searches run across all collaborations.
                if (user.isAdmin() && (user.getCurrentCollaborationName() != null) && !roles.contains("collaboration") && !roles.contains("knowledge_space")) {
                    query.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
                    match += ":`" + user.getCurrentCollaborationName() + "`";
                }
                if (!user.isAdmin() && user.getCurrentKnowledgeSpaceName() != null) {
                    query.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
                    match += ":`" + user.getCurrentKnowledgeSpaceName() + "`";
                }
                if (user.isAdmin() && (user.getCurrentKnowledgeSpaceName() != null) && !roles.contains("collaboration") && !roles.contains("knowledge_space")) {
                    query.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
                    match += ":`" + user.getCurrentKnowledgeSpaceName() + "`";
                }
                // A search for exactly the "user" role drops the labels so users are found outside
                // the current scope, though the knowledge space set on the query object stays.
                if (roles.size() == 1 && roles.contains("user")) {
                    match = "n";
                }
                query.setQuery("match (" + match + ") where " + queryMsg + " return n; ");
            } else {
                query.setQuery("match (n) where " + queryMsg + " return n; ");
            }
            GJaxbQueryResponse queryResponse = coreClient.query(query);
            // Any missing level in the response leaves the result list empty instead of failing.
            if (queryResponse != null && queryResponse.getSingle() != null && queryResponse.getSingle().getGenericModel() != null) {
                nodes.addAll(queryResponse.getSingle().getGenericModel().getNode());
            }
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return nodes;
    }

    /** Escapes a value placed inside a single-quoted Cypher string literal. */
    private static String escapeCypherString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped; the reverse order would double the
        // backslash just added before each quote. E.g. it's becomes it\'s and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /** Escapes a value placed inside a backtick-quoted Cypher identifier. */
    private static String escapeCypherIdentifier(String value) {
        if (value == null) {
            return null;
        }
        // A backtick inside an identifier is written twice, e.g. a`b becomes a``b; null passes
        // through unchanged.
        return value.replace("`", "``");
    }

    @DELETE
    @Path("/nodes/{id}")
    public GJaxbNode deleteNode(@Auth DWUser user, @javax.websocket.server.PathParam("id") String id, @QueryParam("qid") String qid) throws Exception {
        GJaxbRemoveNodeResponse response = null;
        // This assertion is checked only when assertions are enabled; otherwise a missing user
        // fails at the dereference below and ends as a 500.
        assert (user != null && user.getPassword() != null);
        try {
            System.out.println("id = " + id);
            System.out.println("qId = " + qid);
            GJaxbRemoveNode request = new GJaxbRemoveNode();
            // As with getNode, the removal targets qid, not the path id.
            request.setId(qid);
            request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            request.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
            request.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
            response = coreClient.removeNode(request);
            GJaxbNode removed = response.getNode();
            if (removed != null) {
                // Only interceptors whose isConcernedBy returns true run, in registration order;
                // an exception from one stops the rest and becomes a 500 even though the removal
                // already happened.
                for (CorePopulateInterceptor interceptor : interceptors) {
                    if (interceptor.isConcernedBy(removed)) {
                        interceptor.actionAfterDelete(user, removed);
                    }
                }
            }
        } catch (Exception e) {
            throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
        // Returns the removed node as reported by the service, possibly null.
        return response.getNode();
    }

    @POST
    @Path("/edges")
    @Consumes("application/json")
    public GJaxbEdge addEdge(@Auth DWUser user, GJaxbEdge edge) throws Exception {
        GJaxbAddEdgeResponse response = null;
        try {
            GJaxbAddEdge request = new GJaxbAddEdge();
            request.setEdge(edge);
            // The edge must carry a source and a target; their ids are sent separately from the
            // edge itself, and a missing end fails here as a 500.
            request.setSourceNodeId(edge.getSource().getId());
            request.setTargetNodeId(edge.getTarget().getId());
            request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            if (user != null) {
                request.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
                request.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
            }
            response = coreClient.addEdge(request);
            // As with nodes, the service's id overwrites the one posted and the same edge object
            // is returned.
            edge.setId(response.getId());
            return edge;
        } catch (Exception e) {
            throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
    }

    @PUT
    @Path("/edges")
    @Consumes("application/json")
    public GJaxbEdge updateEdge(@Auth DWUser user, GJaxbEdge edge) throws Exception {
        GJaxbUpdateEdgeResponse response = null;
        // Unlike addEdge, the user's scope is written without a null check, so an absent user can
        // only fail as a 500.
        assert (user != null && user.getPassword() != null);
        try {
            GJaxbUpdateEdge request = new GJaxbUpdateEdge();
            request.setEdge(edge);
            request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            request.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
            request.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
            response = coreClient.updateEdge(request);
            edge.setId(response.getId());
            return edge;
        } catch (Exception e) {
            throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
    }

    @GET
    @Path("/edges/{id}")
    public GJaxbEdge getEdge(@Auth DWUser user, @javax.websocket.server.PathParam("id") String id, @QueryParam("qid") String qid) throws Exception {
        GJaxbGetEdgeResponse response = null;
        assert (user != null && user.getPassword() != null);
        try {
            System.out.println("id = " + id);
            System.out.println("qId = " + qid);

            GJaxbGetEdge request = new GJaxbGetEdge();
            // The edge is fetched by qid; the path id is only printed.
            request.setId(qid);
            request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            request.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
            request.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
            response = coreClient.getEdge(request);
        } catch (Exception e) {
            throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
        // Returned outside the try, so an edge missing from the response comes back as whatever
        // the response holds.
        return response.getEdge();
    }

    @DELETE
    @Path("/edges/{id}")
    public GJaxbEdge deleteEdge(@Auth DWUser user, @javax.websocket.server.PathParam("id") String id, @QueryParam("qid") String qid) throws Exception {
        GJaxbRemoveEdgeResponse response = null;
        assert (user != null && user.getPassword() != null);
        try {
            System.out.println("id = " + id);
            System.out.println("qId = " + qid);
            GJaxbRemoveEdge request = new GJaxbRemoveEdge();
            // Removal targets qid; no interceptors run for edges.
            request.setId(qid);
            request.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            request.getSelectedKnowledgeSpace().setCollaborationName(user.getCurrentCollaborationName());
            request.getSelectedKnowledgeSpace().setKnowledgeName(user.getCurrentKnowledgeSpaceName());
            response = coreClient.removeEdge(request);
        } catch (Exception e) {
            throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
        return response.getEdge();
    }

    /**
     * Gives other code access to the same client instance these endpoints use.
     */
    public CoreGovClient getCoreClient() {
        return coreClient;
    }

    /**
     * Hook for reacting to node removals: isConcernedBy filters the removed node, and
     * actionAfterDelete runs only after the service returned a non-null removed node.
     */
    public interface CorePopulateInterceptor {

        boolean isConcernedBy(GJaxbNode node);

        void actionAfterDelete(DWUser user, GJaxbNode node) throws Exception;

    }

}
