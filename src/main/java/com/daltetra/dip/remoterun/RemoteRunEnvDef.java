package com.daltetra.dip.remoterun;

import com.daltetra.dip.connections.ConnectionWithAWSAuthCredentials;

/**
 * The run environment definition, read from JSON by {@link RemoteRunEnvHelper}.
 */
public class RemoteRunEnvDef {
    public JobExecEnv jobExecEnv;

    public static class JobExecEnv {
        public ConnectionWithAWSAuthCredentials.SerializableAWSCredential awsCredential;
    }
}
