package nl.queuemanager.core.jms;

/**
 * Stand-in for the host's domain event: what happened, its data and the domain it came from.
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
    private final Object source;

    public DomainEvent(EVENT id, Object info, Object source) {
        this.id = id;
        this.info = info;
        this.source = source;
    }

    public EVENT getId() {
        return id;
    }

    public Object getInfo() {
        return info;
    }

    public Object getSource() {
        return source;
    }

    @Override
    public String toString() {
        return id + " " + info;
    }
}
