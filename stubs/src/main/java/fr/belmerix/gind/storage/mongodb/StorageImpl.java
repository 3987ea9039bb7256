/* Stand-in for the platform's MongoDB storage: real driver clients on the embedded in-memory MongoDB. */
package fr.belmerix.gind.storage.mongodb;

import fr.belmerix.gind.database.mongodb.embedded.EmbeddedMongoDb;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.util.Map;

public class StorageImpl {

    private static MongoClient client;

    private static String connectionString;

    // One shared client on the running embedded server (started if none runs); the context names only the database,
    // which callers read.
    public static synchronized MongoClient createMongoClient(Map<String, ?> context) {
        String cs = EmbeddedMongoDb.getConnectionString();
        if (client == null || !cs.equals(connectionString)) {
            client = MongoClients.create(cs);
            connectionString = cs;
        }
        return client;
    }
}
