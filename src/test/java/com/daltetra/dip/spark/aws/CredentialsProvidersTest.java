/*
 * Tests two AWS credential providers, built either the way Hadoop S3A builds them from
 * configuration or, for the remote-fetch provider, through its static create method. Static keys
 * come from the settings map. Refreshed keys come from a JSON connections file whose path is in
 * the dip.connections system property. The run-environment provider reads the file named by
 * dip.remoteRunEnvDef. Both properties are process-wide, so each test that needs one sets it
 * before resolving credentials.
 */
package com.daltetra.dip.spark.aws;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.s3a.auth.CredentialProviderListFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;

public class CredentialsProvidersTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Builds the provider as Hadoop S3A does, from fs.s3a.aws.credentials.provider. */
    private static AwsCredentialsProvider viaS3A(Class<?> provider, Map<String, String> settings) throws Exception {
        // Configuration(false) loads no default resources, so only the provider class and the
        // given settings are present.
        Configuration conf = new Configuration(false);
        conf.set("fs.s3a.aws.credentials.provider", provider.getName());
        // Keys are passed without the fs.s3a. prefix and gain it here, so ("session.token", "ST")
        // becomes fs.s3a.session.token=ST.
        settings.forEach((key, value) -> conf.set("fs.s3a." + key, value));
        return CredentialProviderListFactory.createAWSCredentialProviderList(new URI("s3a://bucket/"), conf);
    }

    /**
     * Every map starts with access key AK, secret key SK and connection name conn. Arguments
     * alternate key then value and override those defaults, and a null value is stored as a null
     * entry.
     */
    private static Map<String, String> settings(String... keysAndValues) {
        Map<String, String> settings = new HashMap<>();
        settings.put("access.key", "AK");
        settings.put("secret.key", "SK");
        settings.put("dku.connectionName", "conn");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            settings.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return settings;
    }

    private File write(File file, String json) throws Exception {
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        return file;
    }

    /**
     * Writes the JSON to a fresh temporary file and points dip.connections at it, where refreshed
     * credentials are looked up by connection name.
     */
    private void connections(String json) throws Exception {
        System.setProperty("dip.connections", write(tmp.newFile(), json).getPath());
    }

    @Test
    public void s3aGetsTheStaticKeys() throws Exception {
        // Without a session token the settings yield basic credentials, and adding one yields
        // session credentials.
        AwsCredentials basic = viaS3A(RemoteFetchCredentialsProvider.class, settings()).resolveCredentials();
        assertTrue(basic instanceof AwsBasicCredentials);
        assertEquals("AK", basic.accessKeyId());
        AwsCredentialsProvider provider = viaS3A(RemoteFetchCredentialsProvider.class, settings("session.token", "ST"));
        assertEquals("ST", ((AwsSessionCredentials) provider.resolveCredentials()).sessionToken());
    }

    @Test
    public void icebergCreateTakesTheKeysWithoutPrefix() {
        // create takes the same keys as the S3A settings, but without the fs.s3a. prefix.
        AwsCredentials creds = RemoteFetchCredentialsProvider.create(settings("session.token", "ST")).resolveCredentials();
        assertEquals("SK", creds.secretAccessKey());
        assertEquals("ST", ((AwsSessionCredentials) creds).sessionToken());
    }

    @Test
    public void missingKeysOrConnectionNameAreRejected() {
        // An empty configuration carries no keys, and a null connection name fails with its own,
        // separate message.
        assertEquals("Credentials not found", assertThrows(IllegalArgumentException.class,
                () -> new RemoteFetchCredentialsProvider(null, new Configuration(false))).getMessage());
        assertEquals("Connection name not found", assertThrows(IllegalArgumentException.class,
                () -> RemoteFetchCredentialsProvider.create(settings("dku.connectionName", null))).getMessage());
    }

    @Test
    public void forcedInitialRefreshTakesTheConnectionsCredentials() throws Exception {
        // The connection entry has no session token, so the refreshed credentials are basic even
        // though the settings carry ST.
        connections("{\"conn\": {\"accessKey\": \"FAK\", \"secretKey\": \"FSK\"}}");
        AwsCredentials creds = viaS3A(RemoteFetchCredentialsProvider.class,
                settings("session.token", "ST", "session.forceInitialRefresh", "true")).resolveCredentials();
        assertTrue(creds instanceof AwsBasicCredentials);
        assertEquals("FSK", creds.secretAccessKey());
    }

    @Test
    public void refreshesOnlyNearExpiryAndKeepsTheCauseOfAFailure() throws Exception {
        // An empty connections file has no entry for conn, so any refresh attempt fails. Expiry
        // one hour ahead returns the static AK without refreshing, while expiry 30 seconds ahead
        // forces a refresh.
        connections("{}");
        String later = String.valueOf(System.currentTimeMillis() + 3_600_000);
        assertEquals("AK", RemoteFetchCredentialsProvider.create(settings("session.expirationTime", later))
                .resolveCredentials().accessKeyId());
        String soon = String.valueOf(System.currentTimeMillis() + 30_000);
        RemoteFetchCredentialsProvider provider = RemoteFetchCredentialsProvider.create(settings("session.expirationTime", soon));
        // The refresh failure reaches the caller wrapped, with an InvocationTargetException as the
        // cause that holds the underlying error.
        RuntimeException e = assertThrows(RuntimeException.class, provider::resolveCredentials);
        assertEquals("Can't access remote creds", e.getMessage());
        assertTrue(e.getCause() instanceof InvocationTargetException);
    }

    @Test
    public void runEnvProviderRereadsTheDefinitionOnEveryCall() throws Exception {
        File def = tmp.newFile();
        System.setProperty("dip.remoteRunEnvDef", def.getPath());
        // The provider is built while the definition file is still empty, so it must read the
        // definition when credentials are resolved, not when it is constructed.
        AwsCredentialsProvider provider = viaS3A(RemoteRunEnvCredentialsProvider.class, Collections.emptyMap());
        write(def, "{\"jobExecEnv\": {\"awsCredential\": {\"accessKey\": \"AK\", \"secretKey\": \"SK\", \"sessionToken\": \"ST\"}}}");
        assertEquals("ST", ((AwsSessionCredentials) provider.resolveCredentials()).sessionToken());
        // The second definition drops the session token, so the next call returns basic
        // credentials with the new key.
        write(def, "{\"jobExecEnv\": {\"awsCredential\": {\"accessKey\": \"AK2\", \"secretKey\": \"SK2\"}}}");
        AwsCredentials creds = provider.resolveCredentials();
        assertTrue(creds instanceof AwsBasicCredentials);
        assertEquals("AK2", creds.accessKeyId());
    }
}
