/*
 * Connects the queue-manager domain to a Kafka cluster through three kinds of clients built from
 * the descriptor given to connect. One shared KafkaConsumer lists topics, one KafkaProducer is
 * created on first send, and each openConsumer call starts its own polling KafkaMessageConsumer.
 * Results go out as events on eventDispatcher, and enumerateBrokers also returns its list. connect
 * must run before openConsumer, sendMessage or enumerateTopics, because they read descriptor or
 * connector. Queue operations return an empty list, return nothing or throw
 * UnsupportedOperationException, and the topic destination type is the only feature reported as
 * supported.
 */
package at.syvafen.kafka.delegate;

import at.syvafen.common.util.Helper;

import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

import nl.queuemanager.core.configuration.CoreConfiguration;
import nl.queuemanager.core.jms.BrokerDestinations;
import nl.queuemanager.core.jms.DomainEvent.EVENT;
import nl.queuemanager.core.jms.JMSFeature;
import nl.queuemanager.core.util.Credentials;
import nl.queuemanager.jms.JMSBroker;
import nl.queuemanager.jms.JMSDestination;
import nl.queuemanager.jms.JMSQueue;
import nl.queuemanager.jms.JMSTopic;
import nl.queuemanager.jms.impl.DestinationFactory;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

public class KafkaDomainDelegate {

    private final Logger log;
    private final CoreConfiguration config;
    private final BiConsumer<EVENT, Object> eventDispatcher;
    /**
     * Non-null means connected; disconnect uses it as the guard, and it is used only to list
     * topics.
     */
    private KafkaConsumer<String, String> connector;
    /**
     * Descriptor from the latest connect; every message consumer and the producer are built from
     * its properties.
     */
    private KafkaConnectionDescriptor descriptor;
    /**
     * Consumers opened through openConsumer, keyed by destination, and closed on disconnect.
     */
    private Map<JMSDestination, MessageConsumer> consumers;
    /**
     * Created lazily by sendMessage; disconnect closes it and sets it to null, so the first send
     * after a reconnect builds a new producer from the new descriptor.
     */
    private KafkaProducer<String, String> producer;

    public KafkaDomainDelegate(CoreConfiguration config, EventBus eventBus, BiConsumer<EVENT, Object> eventDispatcher) {
        consumers = new HashMap<>();
        this.log = Logger.getLogger(getClass().getName());
        this.config = config;
        this.eventDispatcher = eventDispatcher;
        Helper.initialize(config);
    }

    public void connect(KafkaConnectionDescriptor descriptor) throws IOException {

        // Reconnecting first tears down the old clients, so JMX_DISCONNECT is dispatched before
        // the new JMX_CONNECT.
        if (connector != null) {
            disconnect();
        }
        this.descriptor = descriptor;

        connector = new KafkaConsumer<>(descriptor.getConsumerProperties());

        // The topic list is discarded, but the call makes the new consumer fetch metadata; if that
        // fails the exception leaves connect and JMX_CONNECT is not dispatched.
        listTopics(null, "");

        eventDispatcher.accept(EVENT.JMX_CONNECT, null);
    }

    public void disconnect() throws IOException {
        if (connector == null) {
            return;
        }
        // A consumer that fails to close is logged and skipped, so the remaining consumers, the
        // producer and the connector are still closed.
        for (MessageConsumer messageConsumer : consumers.values()) {
            try {
                messageConsumer.close();
            } catch (JMSException e) {
                log.log(Level.WARNING, "Error closing consumer", e);
            }
        }
        if (producer != null) {
            producer.close();
            producer = null;
        }
        connector.close();
        connector = null;
        eventDispatcher.accept(EVENT.JMX_DISCONNECT, null);
    }

    public void enumerateQueues(JMSBroker broker, String filter) throws Exception {
        List<JMSQueue> queueList = getQueueList(broker, filter);
        eventDispatcher.accept(EVENT.QUEUES_ENUMERATED, new BrokerDestinations(broker, queueList));
    }

    /**
     * Always a new empty list, so enumerateQueues dispatches QUEUES_ENUMERATED with no queues.
     */
    public List<JMSQueue> getQueueList(JMSBroker broker, String filter) throws Exception {
        return new ArrayList<>();
    }

    public JMSTopic createTopic(JMSBroker source, String topicName) {
        return DestinationFactory.createTopic(source, topicName);
    }
    
    public JMSQueue createQueue(JMSBroker source, String queueName){
        return DestinationFactory.createQueue(source, queueName);
    }

    public Enumeration<Message> enumerateMessages(JMSQueue queue) throws Exception {
        throw new UnsupportedOperationException("Not Available");
    }

    /**
     * Requires a prior connect, since the consumer reads the stored descriptor; an offset without
     * a partition makes the constructor throw IllegalStateException, and nothing is registered.
     * The listener is set before polling starts, so every polled record reaches it.
     */
    public MessageConsumer openConsumer(JMSDestination destination, MessageListener listener) throws JMSException {
        KafkaMessageConsumer consumer = new KafkaMessageConsumer(destination, descriptor, eventDispatcher);
        consumer.setMessageListener(listener);
        consumer.startPolling(500);
        consumers.put(destination, consumer);
        return consumer;
    }

    /**
     * send is asynchronous, but the flush afterwards blocks until all buffered records have
     * completed. Success or failure is reported only inside the callback and is never thrown to
     * the caller.
     */
    public void sendMessage(JMSDestination destination, Message messageToSend) throws JMSException {
        if (producer == null) {
            producer = new KafkaProducer<>(descriptor.getProducerProperties());
        }
        // The destination name is used as the Kafka topic.
        ProducerRecord<String, String> record = KafkaMessageConverter.convertMessage(destination.getName(), messageToSend);
        producer.send(record, new Callback() {
            public void onCompletion(RecordMetadata recordMetadata, Exception e) {
                if (e == null) {
                    log.fine("Record sent successfully");
                } else {
                    e.printStackTrace();
                }
            }
        });
        producer.flush();
    }
    
    public void forwardMessage(JMSQueue from, JMSDestination to, String messageID) throws Exception {
        throw new UnsupportedOperationException("Not Available");
    }

    public void deleteMessages(List<JMSQueue> queueList) throws Exception {
        throw new UnsupportedOperationException("Not Available");
    }

    public void deleteMessages(JMSQueue queue, List<Message> messages) throws Exception {
        throw new UnsupportedOperationException("Not Available");
    }

    /**
     * Always returns null.
     */
    public Credentials getCredentials(JMSBroker broker, Credentials defaultCredentials,
            Exception exception) {
        return null;
    }

    /**
     * Ignores the broker and credentials and only dispatches BROKER_CONNECT.
     */
    public void connectToBroker(JMSBroker broker, Credentials credentials) throws JMSException {
        eventDispatcher.accept(EVENT.BROKER_CONNECT, null);
    }

    public void echo(String message) {
        log.info(message);
    }

    /**
     * Only DESTINATION_TYPE_TOPIC returns true; every other feature returns false.
     */
    public boolean isFeatureSupported(JMSFeature feature) {
        switch (feature) {
            case DESTINATION_TYPE_TOPIC:
                return true;
            default:
                return false;
        }
    }

    /**
     * Always a single broker named "Kafka", which is both dispatched and returned.
     */
    public List<? extends JMSBroker> enumerateBrokers() throws Exception {
        List<JMSBroker> brokers = new ArrayList<>();
        brokers.add(new KafkaBroker("Kafka"));
        eventDispatcher.accept(EVENT.BROKERS_ENUMERATED, brokers);
        return brokers;
    }

    public void enumerateTopics(JMSBroker broker, String filter) {
        if (filter == null) filter = "";
        List<JMSTopic> topics = listTopics(broker, filter);
        eventDispatcher.accept(EVENT.TOPICS_ENUMERATED, new BrokerDestinations(broker, topics));
    }

    /**
     * The filter appears only in the log line and never narrows the result. For example, topics
     * orders, __consumer_offsets and _schemas yield one entry, built from Helper.format("orders").
     * connector must be non-null.
     */
    private List<JMSTopic> listTopics(JMSBroker broker, String filter) {
        List<JMSTopic> topics = new ArrayList<>();
        log.fine(String.format("Enumerating topics on %s with filter %s", "Kafka", filter));
        connector.listTopics().keySet().forEach(topic -> {
            if ("__consumer_offsets".equals(topic) || "_schemas".equals(topic)) return;
            topics.add(DestinationFactory.createTopic(broker, Helper.format(topic)));
        });
        return topics;
    }

}
