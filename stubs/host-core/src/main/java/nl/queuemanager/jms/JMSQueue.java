package nl.queuemanager.jms;

import javax.jms.Queue;

/**
 * Stand-in for the host's queue, with its message count and size where the domain knows them.
 */
public interface JMSQueue extends JMSDestination, Queue {
    int getMessageCount();

    long getMessageSize();
}
