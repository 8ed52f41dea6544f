package nl.queuemanager.core.events;

import com.google.common.eventbus.EventBus;

/**
 * Stand-in for the host's event source: events are posted on the host's event bus.
 */
public abstract class AbstractEventSource<T> {
    private final EventBus eventBus;

    protected AbstractEventSource(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    protected void dispatchEvent(T event) {
        eventBus.post(event);
    }
}
