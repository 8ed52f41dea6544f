/*
 * Holds the settings of one AWS connection and converts them to and from a configuration section.
 * saveTo writes every field except the key. loadFrom takes the key from the section's own key
 * instead, so the section name identifies the connection. Missing values fall back to the same
 * defaults the fields start with: the default credential provider, a browsing visibility timeout
 * of 5 and no reset. isValid checks that the fields needed by the chosen credential provider are
 * filled in.
 */
package at.syvafen.aws.delegate;

import com.google.common.base.Strings;

import java.util.UUID;

import lombok.Data;

import nl.queuemanager.core.configuration.Configuration;

/**
 * A descriptor specifying the details for an AWS endpoint
 */
@Data
public class AwsConnectionDescriptor {

    public static final String DESCRIPTION = "description";
    private static final String CREDENTIAL_PROVIDER = "credentialprovider";
    private static final String CREDENTIAL_PROFILE = "profile";
    private static final String CREDENTIAL_KEY_ID = "keyid";
    private static final String CREDENTIAL_SECRET_KEY = "secretkey";
    private static final String BROWSING_VISIBILITY_TIMEOUT = "browsingVisibilityTimeout";
    private static final String BROWSING_RESET_VISIBILITY_TIMEOUT = "browsingResetVisibilityTimeout";

    /**
     * New descriptors get c followed by a random UUID; loaded ones take the key of the
     * configuration section they came from.
     */
    private String key;
    private AwsCredentialProvider credentialProvider = AwsCredentialProvider.DEFAULT;
    private String credentialProfile;
    private String description;
    private String keyId;
    private String secretKey;
    private Integer browsingVisibilityTimeout = 5;
    private Boolean browsingResetVisibilityTimeout = false;

    public AwsConnectionDescriptor() {
        this("c" + UUID.randomUUID().toString(), "new connection");
    }

    public AwsConnectionDescriptor(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public void saveTo(Configuration config) {
        config.setValue(DESCRIPTION, this.getDescription());
        config.setValue(CREDENTIAL_PROVIDER, this.getCredentialProvider().getPropertyValue());
        config.setValue(CREDENTIAL_PROFILE, this.getCredentialProfile());
        config.setValue(CREDENTIAL_KEY_ID, this.getKeyId());
        config.setValue(CREDENTIAL_SECRET_KEY, this.getSecretKey());
        config.setValue(BROWSING_VISIBILITY_TIMEOUT, String.valueOf(this.getBrowsingVisibilityTimeout()));
        config.setValue(BROWSING_RESET_VISIBILITY_TIMEOUT, String.valueOf(this.getBrowsingResetVisibilityTimeout()));
    }

    public AwsConnectionDescriptor loadFrom(Configuration config) {
        this.setKey(config.getKey());
        this.setDescription(config.getValue(DESCRIPTION, null));
        // An absent provider value defaults to 0, which maps to DEFAULT. An unknown value makes
        // fromPropertyValue throw IllegalArgumentException, and loading stops there.
        this.setCredentialProvider(AwsCredentialProvider.fromPropertyValue(config.getValue(CREDENTIAL_PROVIDER, AwsCredentialProvider.DEFAULT.getPropertyValue())));
        this.setCredentialProfile(config.getValue(CREDENTIAL_PROFILE, null));
        this.setKeyId(config.getValue(CREDENTIAL_KEY_ID, null));
        this.setSecretKey(config.getValue(CREDENTIAL_SECRET_KEY, null));
        // A stored timeout that is not an integer makes Integer.parseInt throw
        // NumberFormatException. The next line's parseBoolean instead yields false for anything
        // other than true, ignoring case.
        this.setBrowsingVisibilityTimeout(Integer.parseInt(config.getValue(BROWSING_VISIBILITY_TIMEOUT, "5")));
        this.setBrowsingResetVisibilityTimeout(Boolean.parseBoolean(config.getValue(BROWSING_RESET_VISIBILITY_TIMEOUT, "false")));

        return this;
    }

    public boolean isValid() {
        // A null provider counts as invalid and must be caught here, because switching on null
        // throws NullPointerException.
        if ( this.getCredentialProvider() == null)
            return false;

        switch (this.getCredentialProvider()) {
            case DEFAULT:
                return true;
            case PROFILE:
                return !Strings.isNullOrEmpty(this.getCredentialProfile());
            case STATIC:
                return !Strings.isNullOrEmpty(this.getKeyId()) && !Strings.isNullOrEmpty(this.getSecretKey());
        }

        // Required by the compiler because the switch statement has no default branch.
        return false;
    }

    @Override
    public String toString() {
        // Lombok @Data does not generate toString when one is declared, so this returns only the
        // description, or an empty string when it is null or empty.
        if (Strings.isNullOrEmpty(this.getDescription()))
            return "";

        return this.getDescription();
    }
}
