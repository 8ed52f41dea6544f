package nl.queuemanager.core.tasks;

import com.google.common.eventbus.EventBus;

import jakarta.inject.Inject;

import nl.queuemanager.core.jms.JMSDomain;
import nl.queuemanager.core.task.Task;
import nl.queuemanager.jms.JMSBroker;

/**
 * Stand-in for the host's task factory: the tasks that call the plug-in's domain.
 */
public class TaskFactory {
    private final JMSDomain domain;
    private final EventBus eventBus;

    @Inject
    public TaskFactory(JMSDomain domain, EventBus eventBus) {
        this.domain = domain;
        this.eventBus = eventBus;
    }

    public Task enumerateBrokers() {
        return task("Enumerating brokers", domain::enumerateBrokers);
    }

    public Task connectToBroker(JMSBroker broker) {
        return task("Connecting to " + broker, () -> domain.connectToBroker(broker, null));
    }

    public Task enumerateQueues(JMSBroker broker, String filter) {
        return task("Enumerating queues on " + broker, () -> domain.enumerateQueues(broker, filter));
    }

    public Task enumerateTopics(JMSBroker broker, String filter) {
        return task("Enumerating topics on " + broker, () -> domain.enumerateTopics(broker, filter));
    }

    /**
     * A task that runs the given domain call under the given description.
     */
    public Task task(String description, DomainCall call) {
        return new Task(domain, eventBus) {
            @Override
            public void execute() throws Exception {
                call.run();
            }

            @Override
            public String toString() {
                return description;
            }
        };
    }

    @FunctionalInterface
    public interface DomainCall {
        void run() throws Exception;
    }
}
