/*
 * Wraps one connect call as a task: the descriptor comes from the TaskFactory caller through
 * assisted injection, while the domain and event bus are injected, and execute hands the
 * descriptor to KafkaDomain.connect.
 */
package at.syvafen.kafka;

import at.syvafen.kafka.delegate.KafkaConnectionDescriptor;

import com.google.common.eventbus.EventBus;
import com.google.inject.assistedinject.Assisted;

import jakarta.inject.Inject;

import nl.queuemanager.core.task.Task;

/**
 * Task that connects the Kafka domain using the given connection descriptor.
 */
public class ConnectToKafkaClusterTask extends Task {

	private final KafkaDomain domain;

	private final KafkaConnectionDescriptor descriptor;

	@Inject
	public ConnectToKafkaClusterTask(KafkaDomain domain, EventBus eventBus,
			@Assisted KafkaConnectionDescriptor descriptor) {
		super(domain, eventBus);
		this.domain = domain;
		this.descriptor = descriptor;
	}

	@Override
	public void execute() throws Exception {
		// Any IOException from connecting propagates out of execute to whatever runs the task.
		domain.connect(descriptor);
	}

	@Override
	public String toString() {
		return "Connecting to Kafka at " + descriptor.toString();
	}
}
