/*
 * Converts a JMS TextMessage into a ProducerRecord for the given topic. Each property becomes a
 * header holding its toString() bytes in the platform charset, and the message text becomes the
 * record value. Any other message type is rejected with a JMSException after the headers have been
 * read.
 */
package at.syvafen.kafka.delegate;

import at.syvafen.common.util.Helper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;

public class KafkaMessageConverter {

    public static ProducerRecord<String, String> convertMessage(String topic, Message msg) throws JMSException {
        Helper.guard();
        List<Header> headers = new ArrayList<>();
        Enumeration names = msg.getPropertyNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            Object value;
            try {
                value = msg.getObjectProperty(name);
            } catch (JMSException e) {
                e.printStackTrace();
                // An unreadable property is not dropped; it is still sent, with this placeholder
                // text as its header value.
                value = "(unsupported type)";
            }
            headers.add(new RecordHeader(name, value.toString().getBytes()));
        }
        if (msg instanceof TextMessage) {
            TextMessage textMessage = (TextMessage) msg;
            String body = textMessage.getText();
            // Partition and key are null, so the producer's partitioner chooses the partition; the
            // timestamp is the send time.
            return new ProducerRecord<>(topic, null, System.currentTimeMillis(), null, body, headers);
        } else {
            throw new JMSException("Unsupported message type");
        }
    }
}
