/*
 * A JMS broker identified only by its name: equality, hash and toString all use that name.
 * Ordering compares toString values, so it also sorts against brokers of other types.
 */
package at.syvafen.kafka.delegate;

import nl.queuemanager.jms.JMSBroker;

/**
 * The single Kafka broker, known by its name.
 */
public class KafkaBroker implements JMSBroker {
    private final String name;

    public KafkaBroker(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(JMSBroker o) {
        return toString().compareTo(o.toString());
    }

    @Override
    public boolean equals(Object o) {
        // The instanceof pattern also rejects null.
        return o instanceof KafkaBroker other && name.equals(other.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
