/*
 * Turns a connection descriptor into an AWS SDK credentials provider. DEFAULT uses the SDK's
 * default provider chain, PROFILE a named profile, and STATIC a fixed key id and secret key pair.
 * The fields read in each case are the same ones AwsConnectionDescriptor.isValid requires for that
 * provider.
 */
package at.syvafen.aws.delegate;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.ProfileCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;

public class AwsCredentialsManager {
    public static AwsCredentialsProvider getCredentialsProvider(AwsConnectionDescriptor descriptor) {
        // A null provider throws NullPointerException here before any case is chosen.
        switch (descriptor.getCredentialProvider()) {
            case DEFAULT:
                return DefaultCredentialsProvider.create();
            case PROFILE:
                return ProfileCredentialsProvider.create(descriptor.getCredentialProfile());
            case STATIC:
                return StaticCredentialsProvider.create(AwsBasicCredentials.create(descriptor.getKeyId(), descriptor.getSecretKey()));
            default:
                throw new IllegalStateException("Invalid credential type");
        }
    }
}
