package nl.queuemanager.jms.impl;

import java.util.Objects;

import nl.queuemanager.jms.JMSBroker;
import nl.queuemanager.jms.JMSDestination;
import nl.queuemanager.jms.JMSQueue;
import nl.queuemanager.jms.JMSTopic;

/**
 * Stand-in for the host's destination factory: queues and topics known by name, type and broker,
 * equal when those are.
 */
public final class DestinationFactory {
    private DestinationFactory() {
    }

    public static JMSQueue createQueue(JMSBroker broker, String name) {
        return new Queue(broker, name);
    }

    public static JMSTopic createTopic(JMSBroker broker, String name) {
        return new Topic(broker, name);
    }

    private abstract static class Destination implements JMSDestination {
        private final JMSBroker broker;
        private final String name;

        Destination(JMSBroker broker, String name) {
            this.broker = broker;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public JMSBroker getBroker() {
            return broker;
        }

        @Override
        public int compareTo(JMSDestination o) {
            return getName().compareToIgnoreCase(o.getName());
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof JMSDestination d && getType() == d.getType()
                    && Objects.equals(name, d.getName()) && Objects.equals(broker, d.getBroker());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getType(), name, broker);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private static final class Queue extends Destination implements JMSQueue {
        Queue(JMSBroker broker, String name) {
            super(broker, name);
        }

        @Override
        public TYPE getType() {
            return TYPE.QUEUE;
        }

        @Override
        public String getQueueName() {
            return getName();
        }

        @Override
        public int getMessageCount() {
            return 0;
        }

        @Override
        public long getMessageSize() {
            return 0;
        }
    }

    private static final class Topic extends Destination implements JMSTopic {
        Topic(JMSBroker broker, String name) {
            super(broker, name);
        }

        @Override
        public TYPE getType() {
            return TYPE.TOPIC;
        }

        @Override
        public String getTopicName() {
            return getName();
        }
    }
}
