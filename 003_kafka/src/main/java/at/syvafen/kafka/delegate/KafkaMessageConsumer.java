/*
 * Adapts a dedicated KafkaConsumer to the JMS MessageConsumer interface and delivers only by push.
 * AbstractMessagePoller repeatedly calls pollAndProcess, which polls for up to 100 ms and passes
 * each record to the listener as a TextMessage. Each message carries the record's headers as
 * string properties and its partition and offset as metadata. Without a configured partition the
 * consumer subscribes to the destination's topic; with one it assigns that partition directly and
 * can seek to an offset. The synchronous receive methods all return null.
 */
package at.syvafen.kafka.delegate;

import at.syvafen.common.util.AbstractMessagePoller;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import nl.queuemanager.core.jms.DomainEvent.EVENT;
import nl.queuemanager.jms.JMSDestination;
import nl.queuemanager.jms.MetaDataProvider;
import nl.queuemanager.jms.impl.MessageFactory;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;

public class KafkaMessageConsumer extends AbstractMessagePoller implements MessageConsumer {

    private MessageListener listener;
    private JMSDestination destination;
    /**
     * Owned by this object, closed only in close, and also used as the lock between polling and
     * closing.
     */
    private final KafkaConsumer<String, String> consumer;

    public KafkaMessageConsumer(JMSDestination destination, KafkaConnectionDescriptor descriptor, BiConsumer<EVENT, Object> eventDispatcher) {
        super(eventDispatcher);
        this.destination = destination;
        consumer = new KafkaConsumer<>(descriptor.getConsumerProperties());
        // An offset is meaningful only with an explicit partition, so that combination is
        // rejected, and the consumer is closed before throwing so it is not left open.
        if (descriptor.getPartition() == null) {
            if (descriptor.getOffset() != null) {
                consumer.close();
                throw new IllegalStateException("Offset can only be set when partition is set");
            }
            consumer.subscribe(Collections.singletonList(this.destination.getName()));
        } else {
            TopicPartition partition = new TopicPartition(this.destination.getName(), descriptor.getPartition());
            consumer.assign(Collections.singletonList(partition));
            // A missing or negative offset means no seek, so the consumer starts from its own
            // default position. For example, partition 2 with offset 15 seeks to 15, while offset
            // -1 or null does not seek.
            long startingOffset = descriptor.getOffset() != null ? descriptor.getOffset() : -1;
            if (startingOffset >= 0) consumer.seek(partition, startingOffset);
        }
    }

    @Override
    public String getMessageSelector() throws JMSException {
        return "";
    }

    @Override
    public MessageListener getMessageListener() throws JMSException {
        return listener;
    }

    @Override
    public void setMessageListener(MessageListener messageListener) throws JMSException {
        this.listener = messageListener;
    }

    @Override
    public Message receive() throws JMSException {
        return null;
    }

    @Override
    public Message receive(long l) throws JMSException {
        return null;
    }

    @Override
    public Message receiveNoWait() throws JMSException {
        return null;
    }

    @Override
    public void close() throws JMSException {
        // Locked on the consumer so that no poll runs while it is being closed
        synchronized (consumer) {
            stopPolling();
            consumer.close();
        }
    }

    @Override
    protected void pollAndProcess() throws Exception {
        // A listener must be set before polling starts, as openConsumer does; with no listener,
        // the first record fails with a NullPointerException.
        synchronized (consumer) {
            // The lock is held for the whole poll and all listener calls, so close waits until the
            // current batch has been delivered.
            ConsumerRecords<String, String> records = consumer.poll(Duration.ofMillis(100));
            for (ConsumerRecord<String, String> rec : records) {
                Message msg = createMessage(rec);
                listener.onMessage(msg);
            }
        }
    }

    @Override
    protected Exception customizeErrorMessage(Exception e) {
        // The original exception is kept as the cause, and its message gets a Kafka prefix.
        return new Exception("Kafka Subscriber Error: " + e.getMessage(), e);
    }

    private Message createMessage(ConsumerRecord<String, String> rec) throws JMSException {
        // Only the record value, headers, partition and offset are copied; the record key and
        // timestamp are dropped.
        TextMessage msg = MessageFactory.createTextMessage();
        msg.setText(rec.value());
        // Header bytes are decoded with the platform charset, like the encoding in
        // KafkaMessageConverter. With duplicate keys the last header wins, and a header without a
        // value becomes a null property. A header that fails goes to handleException, and the
        // remaining headers are still copied.
        rec.headers().forEach(header -> {
            try {
                msg.setStringProperty(header.key(), header.value() != null ? new String(header.value()) : null);
            } catch (JMSException e) {
                handleException(e);
            }
        });
        Map<String, Object> metaData = new HashMap<>();
        metaData.put("partition", rec.partition());
        metaData.put("offset", rec.offset());
        ((MetaDataProvider)msg).setMetaData(metaData);
        return msg;
    }
}
