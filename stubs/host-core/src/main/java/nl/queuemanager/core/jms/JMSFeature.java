package nl.queuemanager.core.jms;

/**
 * Stand-in for the host's optional domain features.
 */
public enum JMSFeature {
    FORWARD_MESSAGE,
    QUEUE_CLEAR_MESSAGES,
    DESTINATION_TYPE_QUEUE,
    DESTINATION_TYPE_TOPIC
}
