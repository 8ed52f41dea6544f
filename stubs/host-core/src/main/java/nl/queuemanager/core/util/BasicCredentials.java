package nl.queuemanager.core.util;

import javax.jms.ConnectionFactory;

import nl.queuemanager.core.configuration.Configuration;

/**
 * Stand-in for the host's username and password credentials.
 */
public class BasicCredentials implements Credentials {
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";

    private String username;
    private String password;

    @Override
    public void apply(ConnectionFactory cf) {
    }

    @Override
    public void saveTo(Configuration config) {
        config.setValue(USERNAME, username);
        config.setValue(PASSWORD, password);
    }

    @Override
    public BasicCredentials loadFrom(Configuration config) {
        username = config.getValue(USERNAME, null);
        password = config.getValue(PASSWORD, null);
        return this;
    }

    @Override
    public String getPrincipalName() {
        return username;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
