package nl.queuemanager.jms;

/**
 * Stand-in for the host's destination: a named queue or topic on a broker.
 */
public interface JMSDestination extends Comparable<JMSDestination> {
    enum TYPE {
        QUEUE,
        TOPIC
    }

    String getName();

    TYPE getType();

    JMSBroker getBroker();
}
