/*
 * Exposes a GET endpoint that forwards a query string, scoped to a collaboration and knowledge
 * space, to a Neo4J client and returns the client's response as JSON. The client is built once per
 * resource instance from the configured governance address. Any failure during the query reaches
 * the caller as a GindWebApplicationException with status 500.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.core.client.Neo4JClient;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.neo4j.GJaxbQuery;
import fr.belmerix.gind.neo4j.GJaxbQueryResponse;
import fr.belmerix.gind.neo4j.GJaxbSelectedKnowledgeSpace;

import io.dropwizard.auth.Auth;
import io.swagger.annotations.Api;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/{app}/generic-application/neo4j")
@Api(value = "neo4j")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces(MediaType.APPLICATION_JSON)
public class Neo4JResource {

    private Neo4JClient neo4jClient = null;

    public Neo4JResource(Configuration conf) throws Exception {
        // Derives the client address by replacing "/gov" with "/gov_neo4j" in the governance
        // property, so ".../gov" becomes ".../gov_neo4j"; every occurrence is replaced, and the
        // property must hold a String.
        neo4jClient = new Neo4JClient(((String) conf.getProperties().get("governance")).replace("/gov", "/gov_neo4j"));
    }

    @GET
    @Path("/query")
    public GJaxbQueryResponse query(@Auth DWUser user, @QueryParam("query") String queryString, @QueryParam("collaborationName") String collaborationName, @QueryParam("knowledgeSpaceName") String knowledgeSpaceName)
            throws Exception {
        // Checked only when assertions are enabled; otherwise a user without a password is not
        // rejected at this point.
        assert user != null && user.getPassword() != null;
        GJaxbQueryResponse response = null;
        try {
            GJaxbQuery query = new GJaxbQuery();
            query.setQuery(queryString);
            // Null query parameters are passed through unchanged as null names in the selected
            // knowledge space.
            query.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            query.getSelectedKnowledgeSpace().setCollaborationName(collaborationName);
            query.getSelectedKnowledgeSpace().setKnowledgeName(knowledgeSpaceName);
            response = neo4jClient.query(query);
            return response;
        } catch (Exception e) {
            // Wraps every exception, including one from the client call, and adds the current
            // method for context.
            throw new GindWebApplicationException(e, Response.Status.INTERNAL_SERVER_ERROR, ReflectionHelper.getCurrentMethod(this));
        }
    }

}
