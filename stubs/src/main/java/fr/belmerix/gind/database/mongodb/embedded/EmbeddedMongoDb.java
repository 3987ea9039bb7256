/* Stand-in for the platform's embedded MongoDB: an in-memory mongo-java-server on a free localhost port. */
package fr.belmerix.gind.database.mongodb.embedded;

import fr.belmerix.gind.launcher.Configuration;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.List;

public class EmbeddedMongoDb {

    /** The MongoDB driver in use needs wire version 8 (MongoDB 4.2) at least; the in-memory server speaks it. */
    private static final MongoVersion WIRE_8 = new MongoVersion() {

        @Override
        public List<Integer> getVersionArray() {
            return List.of(4, 2, 0);
        }

        @Override
        public int getWireVersion() {
            return 8;
        }
    };

    private static MongoServer server;

    private static String connectionString;

    private static String databaseName = "gind";

    public EmbeddedMongoDb(Configuration conf) {
        Object name = conf == null ? null : conf.getProperties().get("mongodb-database-name");
        if (name != null && !name.toString().isBlank()) {
            databaseName = name.toString();
        }
    }

    /** Test mode or not, the data only lives in memory until stop. */
    public synchronized void start(boolean testMode) {
        if (server == null) {
            server = new MongoServer(new MemoryBackend().version(WIRE_8));
            connectionString = server.bindAndGetConnectionString();
        }
    }

    public synchronized void stop() {
        if (server != null) {
            server.shutdownNow();
            server = null;
            connectionString = null;
        }
    }

    /** The running server's connection string; one is started if none runs. */
    public static synchronized String getConnectionString() {
        if (server == null) {
            new EmbeddedMongoDb(null).start(false);
        }
        return connectionString;
    }

    public static String getDatabaseName() {
        return databaseName;
    }
}
