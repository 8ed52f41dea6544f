package nl.queuemanager.jms.impl;

import java.util.Collections;
import java.util.HashMap;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import nl.queuemanager.jms.MetaDataProvider;

/**
 * Stand-in for the host's message factory: complete JMS text messages that also carry metadata.
 */
public final class MessageFactory {
    private MessageFactory() {
    }

    public static TextMessage createTextMessage() {
        return new TextMessageImpl();
    }

    /**
     * An independent copy of a text message: headers, properties, text and metadata.
     */
    public static Message copyMessage(Message message) throws JMSException {
        if (!(message instanceof TextMessage source)) {
            throw new JMSException("Only text messages can be copied: " + message.getClass().getName());
        }
        TextMessageImpl copy = new TextMessageImpl();
        copy.setJMSMessageID(source.getJMSMessageID());
        copy.setJMSCorrelationID(source.getJMSCorrelationID());
        copy.setJMSTimestamp(source.getJMSTimestamp());
        copy.setJMSReplyTo(source.getJMSReplyTo());
        copy.setJMSDestination(source.getJMSDestination());
        copy.setJMSDeliveryMode(source.getJMSDeliveryMode());
        copy.setJMSPriority(source.getJMSPriority());
        copy.setJMSType(source.getJMSType());
        copy.setJMSExpiration(source.getJMSExpiration());
        copy.setJMSRedelivered(source.getJMSRedelivered());
        for (Object name : Collections.list(source.getPropertyNames())) {
            copy.putProperty((String) name, source.getObjectProperty((String) name));
        }
        copy.setText(source.getText());
        if (source instanceof MetaDataProvider provider && provider.getMetaData() != null) {
            copy.setMetaData(new HashMap<>(provider.getMetaData()));
        }
        return copy;
    }
}
