// Stand-in for the MongoDB server (older Mongo documents), not the real service:
// de.bwaldvogel mongo-java-server with its in-memory backend; data is lost when it stops.
// It reports MongoDB 4.2 (wire version 8): the Java driver 5.x refuses servers older than that.
package com.lanvedor.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.util.List;

final class MongoStandIn {

    private static final MongoVersion MONGO_4_2 = new MongoVersion() {
        @Override
        public List<Integer> getVersionArray() {
            return List.of(4, 2, 0);
        }

        @Override
        public int getWireVersion() {
            return 8;
        }
    };

    private MongoServer server;

    void start(int port) {
        server = new MongoServer(new MemoryBackend().version(MONGO_4_2));
        server.bind("localhost", port);
    }

    void stop() {
        if (server != null) {
            server.shutdown();
        }
    }
}
