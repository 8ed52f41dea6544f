/*
 * Lists the three ways a connection can obtain credentials. Each constant carries a readable name,
 * returned by toString, and a short code stored in configuration. fromPropertyValue maps a code
 * back, for example 2 to STATIC. It returns null for a null code and throws
 * IllegalArgumentException for an unknown one.
 */
package at.syvafen.aws.delegate;

public enum AwsCredentialProvider {
    DEFAULT("Default Credentials Provider", "0"),
    PROFILE("Profile Credentials Provider", "1"),
    STATIC("Static Credentials Provider", "2");

    private final String displayName;

    private final String propertyValue;

    AwsCredentialProvider(String displayName, String value) {
        this.displayName = displayName;
        this.propertyValue = value;
    }

    @Override
    public String toString() {
        return this.displayName;
    }

    public String getPropertyValue() {
        return this.propertyValue;
    }

    public static AwsCredentialProvider fromPropertyValue(String propertyValue) {
        if (propertyValue == null)
            return null;

        for (AwsCredentialProvider method : AwsCredentialProvider.values()) {
            if (method.getPropertyValue().equals(propertyValue)) {
                return method;
            }
        }
        throw new IllegalArgumentException("No enum constant with property value " + propertyValue);
    }
}
