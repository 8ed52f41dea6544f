package nl.queuemanager.core.jms;

/**
 * Stand-in for the host's domain event: what happened and its data; the domain it came from is
 * handed in, but nothing reads it.
 */
public class DomainEvent {
    public enum EVENT {
        JMX_CONNECT,
        JMX_DISCONNECT,
        BROKERS_ENUMERATED,
        BROKER_CONNECT,
        QUEUES_ENUMERATED,
        TOPICS_ENUMERATED,
        ASYNC_ERROR
    }

    private final EVENT id;
    private final Object info;

    public DomainEvent(EVENT id, Object info, Object source) {
        this.id = id;
        this.info = info;
    }

    public EVENT getId() {
        return id;
    }

    public Object getInfo() {
        return info;
    }
}
