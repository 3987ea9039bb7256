/*
 * Relays the extraction and publication of a knowledge space's effective domain to the meta-models
 * governance, and keeps EffectiveMetaModelPluginManager's cache in step with it. Each operation
 * first resolves the request's space through space(), writes it back into the request, calls the
 * service, and then caches the domain under the resolved collaboration and knowledge names.
 * Extraction caches only a domain the service returned, while publication caches the domain it
 * sent once the call has succeeded. Failures go to GindWebApplicationException.manageError, and
 * the cache is not touched when the service call throws.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbExtractSyncEffectiveDomain;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbExtractSyncEffectiveDomainResponse;
import fr.belmerix.gind.gov.meta_models_gov.GJaxbPublishSyncEffectiveDomain;
import fr.belmerix.gind.gov.meta_models_gov.MetaModelsGov;
import fr.belmerix.gind.gov.models.client.MetaModelsGovClient;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.models.generic.modeler.plugins.EffectiveMetaModelPluginManager;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.websocket.command.WebsocketCommand;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

/**
 * The effective domain (meta-model) of each knowledge space, kept by the meta-models governance;
 * what it answers also refreshes the local cache of effective domains.
 */
@Path("/{app}/generic-application/metamodels")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class MetaModelsResource {

    /**
     * Client of the meta-models governance; other code reaches it through getMetaModelsClient.
     */
    private final MetaModelsGov metaModelsClient;

    private final WebsocketCommand websocketCommand;

    public MetaModelsResource(Configuration conf, WebsocketCommand websocketCommand) {
        // The address is the "governance" property with "/gov" swapped for "/GovMetaModels" (a
        // base ending in /gov ends in /GovMetaModels); String.replace changes every occurrence of
        // "/gov" in it, and a missing property fails here at construction.
        this.metaModelsClient = MetaModelsGovClient.createClient(((String) conf.getProperties().get("governance")).replace("/gov", "/GovMetaModels"));
        this.websocketCommand = websocketCommand;
    }

    /**
     * Gives other code the same client, so it reaches the same service address.
     */
    public MetaModelsGov getMetaModelsClient() {
        return metaModelsClient;
    }

    /** The user's current space is taken when the request names none. */
    private static GJaxbSelectedKnowledgeSpace space(DWUser user, GJaxbSelectedKnowledgeSpace sks) {
        // A missing space becomes an empty one, so the callers always get a non-null object back.
        if (sks == null) {
            sks = new GJaxbSelectedKnowledgeSpace();
        }
        // The collaboration name alone decides the fallback: when it is null, both names are
        // replaced by the user's current ones, and a request that names only a knowledge space
        // loses it. With no user the space is left as it is.
        if (user != null && sks.getCollaborationName() == null) {
            sks.setCollaborationName(user.getCurrentCollaborationName());
            sks.setKnowledgeName(user.getCurrentKnowledgeSpaceName());
        }
        return sks;
    }

    @POST
    @Path("/extractSyncEffectiveDomain")
    public GJaxbExtractSyncEffectiveDomainResponse extractSyncEffectiveDomain(@Auth DWUser user, GJaxbExtractSyncEffectiveDomain request) throws Exception {
        GJaxbExtractSyncEffectiveDomainResponse response = null;
        try {
            // The resolved space is written back so that the cache below is keyed by the same
            // names the service received.
            request.setSelectedKnowledgeSpace(space(user, request.getSelectedKnowledgeSpace()));
            response = metaModelsClient.extractSyncEffectiveDomain(request);
            // The cache is updated only when the answer carries a domain, so an empty answer
            // leaves any cached domain in place.
            if (response.getEffectiveDomain() != null) {
                EffectiveMetaModelPluginManager.getInstance().setCacheEffectiveDomainByCollaborationAndKnowledge(
                        request.getSelectedKnowledgeSpace().getCollaborationName(), request.getSelectedKnowledgeSpace().getKnowledgeName(), response.getEffectiveDomain());
            }
        } catch (Exception e) {
            // If manageError returns, the response may be null.
            GindWebApplicationException.manageError(e, this);
        }
        return response;
    }

    @POST
    @Path("/publishSyncEffectiveDomain")
    public void publishSyncEffectiveDomain(@Auth DWUser user, GJaxbPublishSyncEffectiveDomain request) throws Exception {
        try {
            request.setSelectedKnowledgeSpace(space(user, request.getSelectedKnowledgeSpace()));
            metaModelsClient.publishSyncEffectiveDomain(request);
            // Runs only after the publication call returned without error, so the cache holds the
            // domain just sent to the governance.
            EffectiveMetaModelPluginManager.getInstance().setCacheEffectiveDomainByCollaborationAndKnowledge(
                    request.getSelectedKnowledgeSpace().getCollaborationName(), request.getSelectedKnowledgeSpace().getKnowledgeName(), request.getEffectiveDomain());
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
    }
}
