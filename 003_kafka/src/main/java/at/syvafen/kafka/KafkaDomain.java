/*
 * Acts as the single JMS domain instance for Kafka but holds no connection state itself: each
 * JMSDomain operation is passed unchanged to a KafkaDomainDelegate created in the constructor,
 * along with its return value and any exception. The delegate reports events through a callback
 * bound to dispatchEventCallback, which re-emits them as DomainEvents with this domain as their
 * source. As a JMX NotificationListener, it only writes the fields of each received notification
 * to the class logger.
 */
package at.syvafen.kafka;

import at.syvafen.kafka.delegate.KafkaConnectionDescriptor;
import at.syvafen.kafka.delegate.KafkaDomainDelegate;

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

/**
 * JMS domain for Kafka; forwards all operations to a KafkaDomainDelegate.
 */
@Singleton
public class KafkaDomain extends AbstractEventSource<DomainEvent> implements JMSDomain, NotificationListener {

	/**
	 * The logger is named after the runtime class, so echo output appears under that name.
	 */
	private final Logger log = Logger.getLogger(getClass().getName());

	/**
	 * Assigned only in the constructor; every forwarding method below relies on it.
	 */
	private KafkaDomainDelegate delegate;

	@Inject
	public KafkaDomain(CoreConfiguration config, EventBus eventBus) {
		super(eventBus);
		// The callback is a method reference on this instance, so events raised by the delegate
		// come back here and take this domain as their source.
		delegate = new KafkaDomainDelegate(config, eventBus, this::dispatchEventCallback);
	}

	/**
	 * This is called back from the delegate and dispatches the event as a
	 * DomainEvent of this domain.
	 */
	public void dispatchEventCallback(DomainEvent.EVENT id, Object info) {
		// Wrapping here gives listeners a DomainEvent whose source is this domain, whatever the
		// delegate passed as info.
		dispatchEvent(new DomainEvent(id, info, this));
	}

	public void connect(KafkaConnectionDescriptor descriptor) throws IOException {
		// Failures while connecting reach the caller as IOException, for example
		// ConnectToKafkaClusterTask.execute.
		delegate.connect(descriptor);
	}

	public void disconnect() throws IOException {
		delegate.disconnect();
	}

	public void enumerateQueues(JMSBroker broker, String filter) throws Exception {
		delegate.enumerateQueues(broker, filter);
	}

	public List<JMSQueue> getQueueList(JMSBroker broker, String filter) throws Exception {
		return delegate.getQueueList(broker, filter);
	}

	public JMSTopic createTopic(JMSBroker broker, String topicName) {
		return delegate.createTopic(broker, topicName);
	}

	public JMSQueue createQueue(JMSBroker broker, String queueName) {
		return delegate.createQueue(broker, queueName);
	}

	public Enumeration<Message> enumerateMessages(JMSQueue queue) throws Exception {
		return delegate.enumerateMessages(queue);
	}

	public MessageConsumer openConsumer(JMSDestination destination, MessageListener listener)
			throws JMSException {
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

	public Credentials getCredentials(JMSBroker broker, Credentials def, Exception exception) {
		// The default credentials and the triggering exception pass through unchanged; the
		// delegate alone chooses what to return.
		return delegate.getCredentials(broker, def, exception);
	}

	public void connectToBroker(JMSBroker aBroker, Credentials credentials) throws JMSException {
		delegate.connectToBroker(aBroker, credentials);
	}

	@Override
	public void handleNotification(Notification notification, Object handback) {
		// Each field becomes a separate info record: five per notification, or nine when it is an
		// AttributeChangeNotification.
		echo("\nReceived notification:");
		echo("\tClassName: " + notification.getClass().getName());
		echo("\tSource: " + notification.getSource());
		echo("\tType: " + notification.getType());
		echo("\tMessage: " + notification.getMessage());
		// Only this subtype carries an attribute name, type, and old and new values, so those
		// fields are logged just for it.
		if (notification instanceof AttributeChangeNotification) {
			AttributeChangeNotification acn = (AttributeChangeNotification) notification;
			echo("\tAttributeName: " + acn.getAttributeName());
			echo("\tAttributeType: " + acn.getAttributeType());
			echo("\tNewValue: " + acn.getNewValue());
			echo("\tOldValue: " + acn.getOldValue());
		}
	}

	public void echo(String str) {
		log.info(str);
	}

	public boolean isFeatureSupported(JMSFeature feature) {
		// Feature support is decided entirely by the delegate; this class adds no features of its
		// own.
		return delegate.isFeatureSupported(feature);
	}

	public List<? extends JMSBroker> enumerateBrokers() throws Exception {
		return delegate.enumerateBrokers();
	}

	public void enumerateTopics(JMSBroker broker, String filter) {
		delegate.enumerateTopics(broker, filter);
	}
}
