/*
 * Holds an AWS access key, secret key and session token.
 */
package com.daltetra.dip.connections;

public class ConnectionWithAWSAuthCredentials {
    public static class SerializableAWSCredential {
        public String accessKey, secretKey, sessionToken;
    }
}
