package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.generic.application.GindWebApplicationException;
import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.storage.GJaxbQuery;
import fr.belmerix.gind.storage.Storage;
import fr.belmerix.gind.storage.client.StorageClient;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

/**
 * Reads the documents that the storage service keeps (e.g. the attachments of the models of a
 * space, in the collection "<collaboration>__<knowledge space>__attachements").
 */
@Path("/{app}/generic-application/storage")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class StorageResource {

    private final Storage storageClient;

    public StorageResource(Configuration conf) {
        this.storageClient = StorageClient.createClient((String) conf.getProperties().get("storage"));
    }

    /** The documents of a collection that match a Mongo JSON filter; a user other than an admin reads those of his current collaboration only. */
    @POST
    @Path("/query")
    public String query(@Auth DWUser user, @QueryParam("collection") String collection, String filter) throws Exception {
        JSONArray documents = new JSONArray();
        try {
            if (collection != null && !user.isAdmin() && !collection.startsWith(user.getCurrentCollaborationName() + "__")) {
                throw new Exception("Insufficient rights on collection '" + collection + "'");
            }
            GJaxbQuery request = new GJaxbQuery();
            request.setCollection(collection);
            request.setQuery(filter == null || filter.isBlank() ? "{}" : filter);
            for (Object any : storageClient.query(request).getAny()) {
                documents.put(new JSONObject(((Element) any).getTextContent()));
            }
        } catch (Exception e) {
            GindWebApplicationException.manageError(e, this);
        }
        return documents.toString();
    }
}
