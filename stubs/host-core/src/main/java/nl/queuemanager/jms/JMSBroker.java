package nl.queuemanager.jms;

/**
 * Stand-in for the host's broker: one place destinations live on, shown by its toString.
 */
public interface JMSBroker extends Comparable<JMSBroker> {
}
