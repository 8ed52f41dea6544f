package nl.queuemanager.core.task;

import com.google.common.eventbus.EventBus;

/**
 * Stand-in for the host's background task. Tasks that share a sync object (such as the domain)
 * never run at the same time; the task's events go to its event bus.
 */
public abstract class Task {
    private final Object syncObject;
    private final EventBus eventBus;

    protected Task(Object syncObject, EventBus eventBus) {
        this.syncObject = syncObject;
        this.eventBus = eventBus;
    }

    public abstract void execute() throws Exception;

    Object getSyncObject() {
        return syncObject;
    }

    EventBus getEventBus() {
        return eventBus;
    }
}
