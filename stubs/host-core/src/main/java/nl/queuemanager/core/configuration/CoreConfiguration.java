package nl.queuemanager.core.configuration;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.Arrays;
import java.util.List;

import nl.queuemanager.jms.JMSBroker;

/**
 * Stand-in for the host's user preferences, kept in the "UserPrefs" section of the configuration,
 * and the topic publisher names kept per broker in the "Brokers" section.
 */
@Singleton
public class CoreConfiguration {
    private static final String TOPIC_PUBLISHERS = "TopicPublishers";

    private final Configuration prefs;
    private final Configuration brokers;

    @Inject
    public CoreConfiguration(Configuration config) {
        this.prefs = config.sub("UserPrefs");
        this.brokers = config.sub("Brokers");
    }

    public String getUserPref(String key, String def) {
        return prefs.getValue(key, def);
    }

    public void setUserPref(String key, String value) {
        prefs.setValue(key, value);
    }

    /**
     * The topic names remembered for the broker, in the order they were added.
     */
    public List<String> getTopicPublisherNames(JMSBroker broker) {
        String names = brokers.sub(broker.toString()).getValue(TOPIC_PUBLISHERS, "");
        return names.isEmpty() ? List.of() : Arrays.asList(names.split("\n"));
    }
}
