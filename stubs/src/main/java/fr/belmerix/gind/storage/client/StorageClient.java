/* Stand-in for the storage service: its collections are kept in the embedded in-memory MongoDB. */
package fr.belmerix.gind.storage.client;

import fr.belmerix.gind.database.mongodb.embedded.EmbeddedMongoDb;
import fr.belmerix.gind.storage.GJaxbPut;
import fr.belmerix.gind.storage.GJaxbPutResponse;
import fr.belmerix.gind.storage.GJaxbQuery;
import fr.belmerix.gind.storage.GJaxbQueryResponse;
import fr.belmerix.gind.storage.GJaxbRemove;
import fr.belmerix.gind.storage.GJaxbUpdate;
import fr.belmerix.gind.storage.Storage;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;
import org.w3c.dom.Element;

public class StorageClient implements Storage {

    public static final String JSON_NS = "http://www.gind.belmerix.fr/json";

    private static final StorageClient INSTANCE = new StorageClient();

    private MongoClient client;

    private String connectionString;

    public static StorageClient createClient(String address) {
        return INSTANCE;
    }

    private synchronized MongoCollection<Document> collection(String name) {
        String cs = EmbeddedMongoDb.getConnectionString();
        if (client == null || !cs.equals(connectionString)) {
            if (client != null) {
                client.close();
            }
            client = MongoClients.create(cs);
            connectionString = cs;
        }
        return client.getDatabase(EmbeddedMongoDb.getDatabaseName()).getCollection(name);
    }

    private static Bson byId(String id) {
        return Filters.eq("_id", ObjectId.isValid(id) ? new ObjectId(id) : id);
    }

    @Override
    public GJaxbQueryResponse query(GJaxbQuery request) throws Exception {
        GJaxbQueryResponse res = new GJaxbQueryResponse();
        Document filter = request.getQuery() == null || request.getQuery().isBlank() ? new Document() : Document.parse(request.getQuery());
        org.w3c.dom.Document owner = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder().newDocument();
        for (Document d : collection(request.getCollection()).find(filter)) {
            Element e = owner.createElementNS(JSON_NS, "jgind:json");
            e.appendChild(owner.createCDATASection(d.toJson()));
            res.getAny().add(e);
        }
        return res;
    }

    @Override
    public GJaxbPutResponse put(GJaxbPut request) throws Exception {
        Document doc = Document.parse(request.getAny().getTextContent());
        if (doc.get("_id") == null) {
            doc.put("_id", new ObjectId());
        }
        collection(request.getCollection()).insertOne(doc);
        GJaxbPutResponse res = new GJaxbPutResponse();
        res.setId(doc.get("_id").toString());
        return res;
    }

    @Override
    public void update(GJaxbUpdate request) throws Exception {
        Document doc = Document.parse(request.getAny().getTextContent());
        doc.remove("_id");
        if (collection(request.getCollection()).replaceOne(byId(request.getId()), doc).getMatchedCount() == 0) {
            throw new Exception("No document " + request.getId() + " in " + request.getCollection());
        }
    }

    @Override
    public void remove(GJaxbRemove request) throws Exception {
        if (collection(request.getCollection()).deleteOne(byId(request.getId())).getDeletedCount() == 0) {
            throw new Exception("No document " + request.getId() + " in " + request.getCollection());
        }
    }
}
