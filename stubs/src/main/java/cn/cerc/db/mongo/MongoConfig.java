// Part of the replacement of the cn.cerc web framework: the MongoDB database of the settings. With
// mongodb.local=true the program starts the local MongoDB in-process (mongo-java-server, memory backend)
// on a free port of this machine at first use; otherwise it connects to mongodb.uri.
package cn.cerc.db.mongo;

import cn.cerc.db.core.ServerConfig;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoConfig {
    private static MongoClient client;
    private static MongoServer server;

    public static synchronized MongoDatabase getDatabase() {
        ServerConfig config = ServerConfig.getInstance();
        if (client == null) {
            String uri = config.getProperty("mongodb.uri", "mongodb://localhost:27017");
            if ("true".equals(config.getProperty("mongodb.local"))) {
                server = new MongoServer(new MemoryBackend());
                uri = server.bindAndGetConnectionString();
            }
            client = MongoClients.create(uri);
        }
        return client.getDatabase(config.getProperty("mongodb.database", "obvoro"));
    }
}
