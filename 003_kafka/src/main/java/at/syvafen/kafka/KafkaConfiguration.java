/*
 * Narrows the injected configuration to the ApacheKafka section once in the constructor, then
 * returns its Connections subsection on each call.
 */
package at.syvafen.kafka;

import com.google.inject.Inject;

import nl.queuemanager.core.configuration.Configuration;

/**
 * Gives access to the "ApacheKafka" configuration section.
 */
public class KafkaConfiguration {

	private static final String KAFKA_CONFIG_ROOT = "ApacheKafka";

	private static final String CONNECTIONS_SECTION = "Connections";

	private final Configuration config;

	@Inject
	public KafkaConfiguration(Configuration config) {
		// All later lookups are relative to this section.
		this.config = config.sub(KAFKA_CONFIG_ROOT);
	}

	public Configuration getConnectionsConfigSection() {
		return config.sub(CONNECTIONS_SECTION);
	}

}
