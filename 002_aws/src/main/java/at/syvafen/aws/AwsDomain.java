/*
 * Acts as the JMS domain for AWS by forwarding its messaging operations to one AwsDomainDelegate
 * built in the constructor. The delegate is handed dispatchEventCallback and raises DomainEvents
 * through it. Those events are then published with this domain as their source, so listeners see
 * the domain rather than the delegate. Because the class is a singleton, every injection point
 * shares the same delegate. As a JMX notification listener it only writes the details of each
 * notification to the log and never touches the delegate.
 */
package at.syvafen.aws;

import at.syvafen.aws.delegate.AwsConnectionDescriptor;
import at.syvafen.aws.delegate.AwsDomainDelegate;

import com.google.common.eventbus.EventBus;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.io.IOException;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.management.AttributeChangeNotification;
import javax.management.Notification;
import javax.management.NotificationListener;

import nl.queuemanager.core.configuration.CoreConfiguration;
import nl.queuemanager.core.events.AbstractEventSource;
import nl.queuemanager.core.jms.DomainEvent;
import nl.queuemanager.core.jms.JMSDomain;
import nl.queuemanager.core.jms.JMSFeature;
import nl.queuemanager.core.util.Credentials;
import nl.queuemanager.jms.JMSBroker;
import nl.queuemanager.jms.JMSDestination;
import nl.queuemanager.jms.JMSQueue;
import nl.queuemanager.jms.JMSTopic;

@Singleton
public class AwsDomain extends AbstractEventSource<DomainEvent> implements JMSDomain, NotificationListener {

    private final Logger log = Logger.getLogger(this.getClass().getName());

    /**
     * Assigned once in the constructor and never reassigned here, so connect, disconnect and all
     * later calls act on the same delegate instance.
     */
    private AwsDomainDelegate delegate;

    @Inject
    public AwsDomain(CoreConfiguration config, EventBus eventBus) {
        super(eventBus);
        // Passing the method reference lets the delegate raise events without holding a reference
        // to this domain.
        this.delegate = new AwsDomainDelegate(config, eventBus, this::dispatchEventCallback);
    }

    /**
     * Wraps an event id and its payload into a DomainEvent whose source is this domain, then hands
     * it to the inherited dispatchEvent.
     */
    public void dispatchEventCallback(DomainEvent.EVENT id, Object info) {
        this.dispatchEvent(new DomainEvent(id, info, this));
    }

    public void connect(AwsConnectionDescriptor descriptor) throws IOException {
        delegate.connect(descriptor);
    }

    public void disconnect() throws IOException {
        delegate.disconnect();
    }

    public void enumerateQueues(JMSBroker broker, String descriptor) throws Exception {
        delegate.enumerateQueues(broker, descriptor);
    }

    public List<JMSQueue> getQueueList(JMSBroker broker, String uri) throws Exception {
        return delegate.getQueueList(broker, uri);
    }

    public JMSTopic createTopic(JMSBroker broker, String topicURI) {
        return delegate.createTopic(broker, topicURI);
    }

    public JMSQueue createQueue(JMSBroker broker, String queueUri) {
        return delegate.createQueue(broker, queueUri);
    }

    public Enumeration<Message> enumerateMessages(JMSQueue queue) throws Exception {
        return delegate.enumerateMessages(queue);
    }

    public MessageConsumer openConsumer(JMSDestination destination, MessageListener listener) throws JMSException {
        return delegate.openConsumer(destination, listener);
    }

    public void sendMessage(JMSDestination destination, Message messageToSend) throws JMSException {
        delegate.sendMessage(destination, messageToSend);
    }

    public void forwardMessage(JMSQueue from, JMSDestination to, String messageID) throws Exception {
        delegate.forwardMessage(from, to, messageID);
    }

    public void deleteMessages(List<JMSQueue> queueList) throws Exception {
        delegate.deleteMessages(queueList);
    }

    public void deleteMessages(JMSQueue queue, List<Message> messages) throws Exception {
        delegate.deleteMessages(queue, messages);
    }

    /**
     * The default credentials and the exception from the failed attempt are passed to the delegate
     * unchanged, and its answer is returned as is.
     */
    public Credentials getCredentials(JMSBroker broker, Credentials def, Exception exception) {
        return delegate.getCredentials(broker, def, exception);
    }

    public void connectToBroker(JMSBroker aBroker, Credentials credentials) throws JMSException {
        delegate.connectToBroker(aBroker, credentials);
    }


    @Override
    public void handleNotification(Notification notification, Object handback) {
        echo("\nReceived notification:");
        echo("\tClassName: " + notification.getClass().getName());
        echo("\tSource: " + notification.getSource());
        echo("\tType: " + notification.getType());
        echo("\tMessage: " + notification.getMessage());
        // Attribute change notifications also log the attribute name, type, new value and old
        // value; other notification types stop after the message.
        if (notification instanceof AttributeChangeNotification)
        {
            AttributeChangeNotification acn =
                    (AttributeChangeNotification) notification;
            echo("\tAttributeName: " + acn.getAttributeName());
            echo("\tAttributeType: " + acn.getAttributeType());
            echo("\tNewValue: " + acn.getNewValue());
            echo("\tOldValue: " + acn.getOldValue());
        }
    }

    /**
     * Every line of notification output goes through here to the class logger at INFO level.
     */
    public void echo(String message) {
        log.info(message);
    }

    @Override
    public boolean isFeatureSupported(JMSFeature feature) {
        return delegate.isFeatureSupported(feature);
    }

    /**
     * Broker listing, like the other JMSDomain operations, comes entirely from the delegate.
     */
    @Override
    public List<? extends JMSBroker> enumerateBrokers() throws Exception {
        return delegate.enumerateBrokers();
    }

    @Override
    public void enumerateTopics(JMSBroker broker, String mask) {
        delegate.enumerateTopics(broker, mask);
    }

    @Override
    public List<String> getPredefinedPropertyNames() {
        return delegate.getPredefinedPropertyNames();
    }
}
