package nl.queuemanager.core.jms;

import java.util.Enumeration;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

import nl.queuemanager.core.util.Credentials;
import nl.queuemanager.jms.JMSBroker;
import nl.queuemanager.jms.JMSDestination;
import nl.queuemanager.jms.JMSQueue;
import nl.queuemanager.jms.JMSTopic;

/**
 * Stand-in for the host's messaging domain: what the host asks of the plug-in's domain. Results
 * of enumerations are dispatched as DomainEvents on the event bus.
 */
public interface JMSDomain {
    boolean isFeatureSupported(JMSFeature feature);

    List<? extends JMSBroker> enumerateBrokers() throws Exception;

    void connectToBroker(JMSBroker broker, Credentials credentials) throws JMSException;

    Credentials getCredentials(JMSBroker broker, Credentials def, Exception exception);

    void enumerateQueues(JMSBroker broker, String filter) throws Exception;

    List<JMSQueue> getQueueList(JMSBroker broker, String filter) throws Exception;

    void enumerateTopics(JMSBroker broker, String filter);

    JMSQueue createQueue(JMSBroker broker, String queueName);

    JMSTopic createTopic(JMSBroker broker, String topicName);

    Enumeration<Message> enumerateMessages(JMSQueue queue) throws Exception;

    MessageConsumer openConsumer(JMSDestination destination, MessageListener listener) throws JMSException;

    void sendMessage(JMSDestination destination, Message message) throws JMSException;

    void forwardMessage(JMSQueue from, JMSDestination to, String messageID) throws Exception;

    void deleteMessages(List<JMSQueue> queues) throws Exception;

    void deleteMessages(JMSQueue queue, List<Message> messages) throws Exception;

    /**
     * Property names the domain gives a meaning to; none unless the domain names some.
     */
    default List<String> getPredefinedPropertyNames() {
        return List.of();
    }
}
