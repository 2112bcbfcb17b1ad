package com.daltetra.dip.remoterun;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class RemoteRunEnvHelper {
    /**
     * Reads the run environment definition anew on every call, from the file named by the system
     * property dip.remoteRunEnvDef (default remote-run-env-def.json in the working directory).
     */
    public static RemoteRunEnvDef getEnvDef() {
        String path = System.getProperty("dip.remoteRunEnvDef", "remote-run-env-def.json");
        try {
            String json = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
            return new Gson().fromJson(json, RemoteRunEnvDef.class);
        } catch (IOException e) {
            throw new UncheckedIOException("Can't read run environment definition " + path, e);
        }
    }
}
