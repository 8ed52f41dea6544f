/*
 * Wraps one received SQS message as a read-only JMS TextMessage. The body comes from the SQS body,
 * the message ID and timestamp from SQS fields, properties from the SQS message attributes and
 * metadata from the SQS system attributes. JMS header setters, setText, clearProperties,
 * acknowledge and setMetaData do nothing, while the typed property getters and every property
 * setter throw, so the wrapped message is never changed. The receipt handle stays reachable so
 * AwsSqsMessageHelper can delete the exact copy that was received.
 */
package at.syvafen.aws.delegate;

import java.io.Serializable;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.TextMessage;

import nl.queuemanager.jms.MetaDataProvider;

import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.MessageAttributeValue;
import software.amazon.awssdk.services.sqs.model.MessageSystemAttributeName;

public class AwsReadOnlyTextMessage implements TextMessage, Serializable, MetaDataProvider {

    /**
     * The only state; every getter reads from it, and nothing here replaces or alters it.
     */
    private final Message awsMessage;

    public AwsReadOnlyTextMessage(Message awsMessage) {
        this.awsMessage = awsMessage;
    }

    /**
     * Handle from the receive that produced this message; AwsSqsMessageHelper.deleteMessages uses
     * it to delete a single message without polling the queue again.
     */
    public String getReceiptHandle() {
        return awsMessage.receiptHandle();
    }

    @Override
    public String getJMSMessageID() throws JMSException {
        // The raw SQS message ID, which AwsSqsMessageHelper matches when picking messages to
        // delete or forward.
        return awsMessage.messageId();
    }

    @Override
    public void setJMSMessageID(String s) throws JMSException {

    }

    @Override
    public long getJMSTimestamp() throws JMSException {
        // SentTimestamp is epoch milliseconds as text and is present only when the receive asked
        // for system attributes, as AwsSqsMessageHelper.getMessages does with ALL; if it is
        // absent, parseLong gets null and throws NumberFormatException.
        return Long.parseLong(awsMessage.attributes().get(MessageSystemAttributeName.SENT_TIMESTAMP));
    }

    @Override
    public void setJMSTimestamp(long l) throws JMSException {

    }

    @Override
    public byte[] getJMSCorrelationIDAsBytes() throws JMSException {
        // Correlation ID, type, reply-to, destination, delivery mode, redelivered, expiration,
        // delivery time and priority have no SQS source here, so their getters return fixed empty,
        // null, false or zero values.
        return new byte[0];
    }

    @Override
    public void setJMSCorrelationIDAsBytes(byte[] bytes) throws JMSException {

    }

    @Override
    public void setJMSCorrelationID(String s) throws JMSException {

    }

    @Override
    public String getJMSCorrelationID() throws JMSException {
        return "";
    }

    @Override
    public Destination getJMSReplyTo() throws JMSException {
        return null;
    }

    @Override
    public void setJMSReplyTo(Destination destination) throws JMSException {

    }

    @Override
    public Destination getJMSDestination() throws JMSException {
        return null;
    }

    @Override
    public void setJMSDestination(Destination destination) throws JMSException {

    }

    @Override
    public int getJMSDeliveryMode() throws JMSException {
        return 0;
    }

    @Override
    public void setJMSDeliveryMode(int i) throws JMSException {

    }

    @Override
    public boolean getJMSRedelivered() throws JMSException {
        return false;
    }

    @Override
    public void setJMSRedelivered(boolean b) throws JMSException {

    }

    @Override
    public String getJMSType() throws JMSException {
        return "";
    }

    @Override
    public void setJMSType(String s) throws JMSException {

    }

    @Override
    public long getJMSExpiration() throws JMSException {
        return 0;
    }

    @Override
    public void setJMSExpiration(long l) throws JMSException {

    }

    @Override
    public long getJMSDeliveryTime() throws JMSException {
        return 0;
    }

    @Override
    public void setJMSDeliveryTime(long l) throws JMSException {

    }

    @Override
    public int getJMSPriority() throws JMSException {
        return 0;
    }

    @Override
    public void setJMSPriority(int i) throws JMSException {

    }

    @Override
    public void clearProperties() throws JMSException {

    }

    @Override
    public boolean propertyExists(String s) throws JMSException {
        // Properties are the SQS message attributes only; system attributes such as SentTimestamp
        // are reached through getMetaData instead.
        return awsMessage.messageAttributes().containsKey(s);
    }

    @Override
    public boolean getBooleanProperty(String s) throws JMSException {
        // The typed property getters all throw, so callers must read values through
        // getObjectProperty.
        throw new JMSException("Not supported");
    }

    @Override
    public byte getByteProperty(String s) throws JMSException {
        throw new JMSException("Not supported");
    }

    @Override
    public short getShortProperty(String s) throws JMSException {
        throw new JMSException("Not supported");
    }

    @Override
    public int getIntProperty(String s) throws JMSException {
        throw new JMSException("Not supported");
    }

    @Override
    public long getLongProperty(String s) throws JMSException {
        throw new JMSException("Not supported");
    }

    @Override
    public float getFloatProperty(String s) throws JMSException {
        throw new JMSException("Not supported");
    }

    @Override
    public double getDoubleProperty(String s) throws JMSException {
        throw new JMSException("Not supported");
    }

    @Override
    public String getStringProperty(String s) throws JMSException {
        throw new JMSException("Not supported");
    }

    @Override
    public Object getObjectProperty(String s) throws JMSException {
        // Looks up the attribute by name and hands it, or null when the name is absent, to
        // AwsMessageConverter.getSqsTypedAttributeValue.
        return AwsMessageConverter.getSqsTypedAttributeValue(awsMessage.messageAttributes().get(s));
    }

    @Override
    public Enumeration getPropertyNames() throws JMSException {
        // Enumerates the same message attribute keys that propertyExists checks.
        return Collections.enumeration(awsMessage.messageAttributes().keySet());
    }

    @Override
    public void setBooleanProperty(String s, boolean b) throws JMSException {
        // Every property setter throws rather than changing the wrapped SQS message.
        throw new JMSException("Not supported");
    }

    @Override
    public void setByteProperty(String s, byte b) throws JMSException {
        throw new JMSException("Not supported");
    }

    @Override
    public void setShortProperty(String s, short i) throws JMSException {
        throw new JMSException("Not supported");
    }

    @Override
    public void setIntProperty(String s, int i) throws JMSException {
        throw new JMSException("Not supported");
    }

    @Override
    public void setLongProperty(String s, long l) throws JMSException {
        throw new JMSException("Not supported");
    }

    @Override
    public void setFloatProperty(String s, float v) throws JMSException {
        throw new JMSException("Not supported");
    }

    @Override
    public void setDoubleProperty(String s, double v) throws JMSException {
        throw new JMSException("Not supported");
    }

    @Override
    public void setStringProperty(String s, String s1) throws JMSException {
        throw new JMSException("Not supported");
    }

    @Override
    public void setObjectProperty(String s, Object o) throws JMSException {
        throw new JMSException("Not supported");
    }

    @Override
    public void acknowledge() throws JMSException {

    }

    @Override
    public void clearBody() throws JMSException {
        // setText ignores its argument, so clearing leaves the body returned by getText unchanged.
        setText(null);
    }

    @Override
    public <T> T getBody(Class<T> aClass) throws JMSException {
        // Returns null for any class; getText is the accessor that yields the body.
        return null;
    }

    @Override
    public boolean isBodyAssignableTo(Class aClass) throws JMSException {
        // True for String and its supertypes: String, CharSequence or Object give true, Integer
        // gives false.
        return aClass.isAssignableFrom(String.class);
    }

    @Override
    public void setText(String s) throws JMSException {

    }

    @Override
    public String getText() throws JMSException {
        return awsMessage.body();
    }

    @Override
    public Map<String, Object> getMetaData() {
        // System attributes keyed by their string names, such as SentTimestamp.
        Map<String, String> attributes = awsMessage.attributesAsStrings();
        // A fresh HashMap, so callers may modify the result without touching the SQS message, and
        // the String values fit the Object-valued return type.
        return new HashMap<>(attributes);
    }

    @Override
    public void setMetaData(Map<String, Object> map) {

    }
}
