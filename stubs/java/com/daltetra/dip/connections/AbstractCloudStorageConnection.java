// Stand-in for the data platform's connection class, which holds the connections and their
// secrets and can't be had here. It answers refreshCredentials from a JSON file of connections,
// {"name": {"accessKey": ..., "secretKey": ..., "sessionToken": ..., "expirationTime": ...}},
// named by the system property dip.connections (default stubs/connections.json).
package com.daltetra.dip.connections;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;

public abstract class AbstractCloudStorageConnection {
    public static JsonObject refreshCredentials(String connectionName, String projectKey, boolean a, boolean b)
            throws IOException {
        try (Reader in = new FileReader(System.getProperty("dip.connections", "stubs/connections.json"))) {
            JsonObject connection = JsonParser.parseReader(in).getAsJsonObject().getAsJsonObject(connectionName);
            if (connection == null) {
                throw new IllegalArgumentException("Unknown connection: " + connectionName);
            }
            return connection;
        }
    }
}
