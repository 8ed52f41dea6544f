/*
 * Gives the AWS plugin its own configuration subtree. The injected configuration is narrowed to
 * the ApacheAws section once, and the connections section is taken from inside it on each call.
 */
package at.syvafen.aws;

import com.google.inject.Inject;

import nl.queuemanager.core.configuration.Configuration;

public class AwsConfiguration {

    private static final String AWS_CONFIG_ROOT = "ApacheAws";

    // config keys
    private static final String CONNECTIONS_SECTION = "Connections";

    private final Configuration config;

    @Inject
    public AwsConfiguration(Configuration config) {
        this.config = config.sub(AWS_CONFIG_ROOT);
    }

    public Configuration getConnectionsConfigSection() {
        return config.sub(CONNECTIONS_SECTION);
    }
}
