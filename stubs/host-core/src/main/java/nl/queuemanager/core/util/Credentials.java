package nl.queuemanager.core.util;

import javax.jms.ConnectionFactory;

import nl.queuemanager.core.configuration.Configuration;

/**
 * Stand-in for the host's credentials: applied to a connection factory, kept in a configuration
 * section.
 */
public interface Credentials {
    void apply(ConnectionFactory cf) throws Exception;

    void saveTo(Configuration config);

    Credentials loadFrom(Configuration config);

    String getPrincipalName();
}
