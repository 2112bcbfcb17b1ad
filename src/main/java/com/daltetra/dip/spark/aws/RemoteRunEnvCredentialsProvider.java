/*
 * Supplies AWS SDK v1 credentials taken from the job execution environment definition that
 * RemoteRunEnvHelper returns, giving session credentials when a session token is set and a basic
 * key pair otherwise.
 */
package com.daltetra.dip.spark.aws;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.daltetra.dip.connections.ConnectionWithAWSAuthCredentials;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.remoterun.RemoteRunEnvHelper;

public class RemoteRunEnvCredentialsProvider implements AWSCredentialsProvider {
    @Override
    public AWSCredentials getCredentials() {
        // The definition is fetched on every call, so nothing is cached here and refresh has
        // nothing to renew.
        RemoteRunEnvDef envDef = RemoteRunEnvHelper.getEnvDef();
        ConnectionWithAWSAuthCredentials.SerializableAWSCredential dssCred = envDef.jobExecEnv.awsCredential;
        if (dssCred.sessionToken != null) {
            return new BasicSessionCredentials(dssCred.accessKey, dssCred.secretKey, dssCred.sessionToken);
        } else {
            return new BasicAWSCredentials(dssCred.accessKey, dssCred.secretKey);
        }
    }

    @Override
    public void refresh() {

    }
}
