/*
 * Supplies AWS SDK v2 credentials seeded from Hadoop S3A settings or a flat property map, and
 * renews them shortly before they lapse. Both constructors fill one credential record and require
 * an access key, a secret key and a connection name. On each resolveCredentials call the stored
 * expiry is checked, and when under a minute remains, refresh reflectively calls a static
 * refreshCredentials method and swaps in the fields of the JSON it returns. Both methods are
 * synchronized because they share that record.
 */
package com.daltetra.dip.spark.aws;

import com.google.gson.JsonObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

public class RemoteFetchCredentialsProvider implements AwsCredentialsProvider {
    private static final Logger logger = Logger.getLogger("dku.aws.creds");

    /**
     * Holds the current key pair, optional session token and expiry; refresh replaces the whole
     * instance rather than editing it.
     */
    public static class RawSerializableAWSCredential {
        public String accessKey, secretKey, sessionToken;
        public long expirationTime; // epoch ms
    }

    private RawSerializableAWSCredential cred = new RawSerializableAWSCredential();
    private final String connectionName, projectKey;

    /**
     * Remaining validity in milliseconds below which the credentials are renewed, i.e. less than
     * one minute left.
     */
    private final static int MIN_TOKEN_EXPIRY = 60_000;

    public RemoteFetchCredentialsProvider(URI uri, Configuration conf) {
        cred.accessKey = conf.get("fs.s3a.access.key", null);
        cred.secretKey = conf.get("fs.s3a.secret.key", null);
        cred.sessionToken = conf.get("fs.s3a.session.token", null);
        // An expiry of 0, the default, disables renewal because resolveCredentials refreshes only
        // for positive values; a non-numeric value throws NumberFormatException.
        cred.expirationTime = Long.parseLong(conf.get("fs.s3a.session.expirationTime", "0"));
        if ("true".equals(conf.get("fs.s3a.session.forceInitialRefresh", null))) {
            // An expiry of 1 ms after the epoch is always in the past, so the first
            // resolveCredentials call renews: 1 minus the current time is far below 60000.
            cred.expirationTime = 1;
        }
        if (cred.accessKey == null || cred.secretKey == null) {
            throw new IllegalArgumentException("Credentials not found");
        }
        connectionName = conf.get("fs.s3a.dku.connectionName", null);
        if (connectionName == null) {
            throw new IllegalArgumentException("Connection name not found");
        }
        projectKey = conf.get("fs.s3a.dku.projectKey", "__DKU_ANY_PROJECT__");
    }

    /**
     * Same rules as the Hadoop constructor, but the keys carry no fs.s3a. prefix.
     */
    public RemoteFetchCredentialsProvider(Map<String, String> conf) {
        cred.accessKey = conf.getOrDefault("access.key", null);
        cred.secretKey = conf.getOrDefault("secret.key", null);
        cred.sessionToken = conf.getOrDefault("session.token", null);
        cred.expirationTime = Long.parseLong(conf.getOrDefault("session.expirationTime", "0"));
        if ("true".equals(conf.getOrDefault("session.forceInitialRefresh", null))) {
            cred.expirationTime = 1;
        }
        if (cred.accessKey == null || cred.secretKey == null) {
            throw new IllegalArgumentException("Credentials not found");
        }
        connectionName = conf.getOrDefault("dku.connectionName", null);
        if (connectionName == null) {
            throw new IllegalArgumentException("Connection name not found");
        }
        projectKey = conf.getOrDefault("dku.projectKey", "__DKU_ANY_PROJECT__");
    }

    public static RemoteFetchCredentialsProvider create(Map<String, String> properties) {
        return new RemoteFetchCredentialsProvider(properties);
    }

    @Override
    public synchronized AwsCredentials resolveCredentials() {
        // Example: an expiry of now + 30000 gives 30000 < 60000, so renew; at now + 120000 the
        // stored values are returned unchanged.
        if (cred.expirationTime > 0 && cred.expirationTime - System.currentTimeMillis() < MIN_TOKEN_EXPIRY) {
            refresh();
        }
        if (cred.sessionToken != null) {
            return AwsSessionCredentials.create(cred.accessKey, cred.secretKey, cred.sessionToken);
        }
        return AwsBasicCredentials.create(cred.accessKey, cred.secretKey);
    }

    public synchronized void refresh() {
        logger.info("Refresh credentials");
        try {
            // Try this class's own loader first, then fall back to the thread's ContextClassLoader
            Class<?> cloudStorageConnectionClazz = null;
            try {
                cloudStorageConnectionClazz = getClass().getClassLoader()
                        .loadClass("com.daltetra.dip.connections.AbstractCloudStorageConnection");
            } catch (ClassNotFoundException e) {
                // If this loader also lacks the class, its ClassNotFoundException is wrapped
                // below.
                logger.warn("Class not found in hadoop's classloader");
                cloudStorageConnectionClazz = Thread.currentThread().getContextClassLoader()
                        .loadClass("com.daltetra.dip.connections.AbstractCloudStorageConnection");
            }
            Method refreshCredentialsMethod = cloudStorageConnectionClazz.getDeclaredMethod("refreshCredentials",
                    String.class, String.class, boolean.class, boolean.class);
            // The null receiver works because the method is static; a result without accessKey or
            // secretKey makes get return null, so getAsString throws.
            JsonObject creds = (JsonObject) refreshCredentialsMethod.invoke(null, connectionName, projectKey, false, false);
            // With a fresh record, a response without sessionToken yields basic credentials, and
            // one without expirationTime leaves 0, which stops further renewal.
            cred = new RawSerializableAWSCredential();
            cred.accessKey = creds.get("accessKey").getAsString();
            cred.secretKey = creds.get("secretKey").getAsString();
            if (creds.has("sessionToken")) {
                cred.sessionToken = creds.get("sessionToken").getAsString();
            }
            if (creds.has("expirationTime")) {
                cred.expirationTime = creds.get("expirationTime").getAsLong();
            }
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
                | InvocationTargetException e) {
            // Reflection failures, including exceptions thrown inside refreshCredentials, reach
            // resolveCredentials callers unchecked.
            throw new RuntimeException("Can't access remote creds", e);
        }
    }
}
