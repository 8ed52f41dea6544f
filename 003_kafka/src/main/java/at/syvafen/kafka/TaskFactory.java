package at.syvafen.kafka;

import at.syvafen.kafka.delegate.KafkaConnectionDescriptor;

/**
 * Factory for the Kafka tasks.
 */
public interface TaskFactory {
	public ConnectToKafkaClusterTask connectToKafkaCluster(KafkaConnectionDescriptor descriptor);
}
