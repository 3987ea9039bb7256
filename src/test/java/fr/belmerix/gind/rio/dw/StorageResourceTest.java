/*
 * Checks the storage query endpoint over HTTP. A model synchronized with attachments has them
 * stored in its space's attachment collection, where the owner can filter them. Another user,
 * malformed requests and calls without credentials are refused. query posts a filter as a given
 * user and expects 200, and attachmentIds reduces the documents to their attachment ids.
 */
package fr.belmerix.gind.rio.dw;

import static fr.belmerix.gind.rio.dw.OnlyGetAndHumanTaskTest.C;
import static fr.belmerix.gind.rio.dw.OnlyGetAndHumanTaskTest.ownSpace;
import static fr.belmerix.gind.rio.dw.RunningApplication.APP;
import static fr.belmerix.gind.rio.dw.RunningApplication.admin;
import static fr.belmerix.gind.rio.dw.RunningApplication.send;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.as;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.node;
import static fr.belmerix.gind.rio.dw.SystemResourceTest.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class StorageResourceTest {

    /**
     * The collection name is appended as it stands, as the value of the collection query
     * parameter.
     */
    static final String QUERY = APP + "/storage/query?collection=";

    static JSONArray query(String login, String collection, String filter) throws Exception {
        HttpResponse<String> r = as(login, "POST", QUERY + collection, filter);
        assertEquals(200, r.statusCode(), r.body());
        return new JSONArray(r.body());
    }

    static List<String> attachmentIds(JSONArray documents) {
        List<String> ids = new ArrayList<>();
        documents.forEach(d -> ids.add(((JSONObject) d).getJSONObject("attachment").getString("id")));
        return ids;
    }

    @Test
    void queriesTheAttachmentsThatASynchronizedModelStored() throws Exception {
        String[] s = ownSpace("st");
        JSONObject model = new JSONObject().put("node", new JSONArray().put(node(unique("n_"), C + "Good", "name", "Pump")))
                .put("attachment", new JSONArray().put(new JSONObject().put("id", "docs\\plan.pdf")).put(new JSONObject().put("id", "docs/photo.jpg")));
        HttpResponse<String> r = as(s[0], "POST", APP + "/models/synchronize",
                new JSONObject().put("jsonModel", new JSONObject().put("genericModel", model).toString()).put("publish", true).put("extract", true).toString());
        assertEquals(200, r.statusCode(), r.body());
        // the models resource stores them in the background
        String collection = s[1] + "__" + s[2] + "__attachements";
        JSONArray all = new JSONArray();
        // Storing happens in the background, so the query is repeated every 50 ms, up to 100 times
        // (about 5 s), until both documents are there.
        for (int i = 0; i < 100 && all.length() < 2; i++) {
            Thread.sleep(50);
            all = query(s[0], collection, "");
        }
        assertEquals(List.of("docs/plan.pdf", "docs/photo.jpg"), attachmentIds(all));
        // The filter travels as a JSON query in the body; $regex with jpg$ keeps only the id
        // ending in jpg.
        assertEquals(List.of("docs/photo.jpg"), attachmentIds(query(s[0], collection, "{\"attachment.id\": {\"$regex\": \"jpg$\"}}")));
        assertEquals(0, query(s[0], collection, "{\"attachment.id\": \"nothing\"}").length());
        // a user of another collaboration reads none of them
        r = as(ownSpace("st")[0], "POST", QUERY + collection, "");
        assertEquals(500, r.statusCode());
        assertEquals("Insufficient rights on collection '" + collection + "'", new JSONObject(r.body()).getString("message"));
    }

    @Test
    void answersNothingForAnUnknownCollectionAndRefusesWrongQueries() throws Exception {
        // An unknown collection gives an empty array rather than an error.
        assertEquals(0, new JSONArray(admin("POST", QUERY + unique("none"), "{}").body()).length());
        // A truncated filter and a missing collection both fail inside the resource, whose error
        // handling reports the resource class as origin. The administrator passes the rights
        // check, so the missing collection is refused by the storage call with the message checked
        // next.
        for (HttpResponse<String> r : List.of(admin("POST", QUERY + "c", "{\"attachment.id\": "), admin("POST", APP + "/storage/query", "{}"))) {
            assertEquals(500, r.statusCode());
            assertEquals("fr.belmerix.gind.rio.dw.resources.StorageResource", new JSONObject(r.body()).getString("origin"));
        }
        assertEquals("collectionName can not be null", new JSONObject(admin("POST", APP + "/storage/query", "{}").body()).getString("message"));
        assertEquals(401, send("POST", QUERY + "c", "application/json", "{}", null, null).statusCode());
    }
}
