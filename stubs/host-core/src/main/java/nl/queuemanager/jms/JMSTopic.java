package nl.queuemanager.jms;

import javax.jms.Topic;

/**
 * Stand-in for the host's topic.
 */
public interface JMSTopic extends JMSDestination, Topic {
}
