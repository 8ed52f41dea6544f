package nl.queuemanager.jms.impl;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageFormatException;
import javax.jms.TextMessage;

import nl.queuemanager.jms.MetaDataProvider;

/**
 * Stand-in for the host's text message: headers, typed properties converted as JMS allows, the
 * text, and a metadata map.
 */
class TextMessageImpl implements TextMessage, MetaDataProvider {
    private String messageID;
    private long timestamp;
    private String correlationID;
    private Destination replyTo;
    private Destination destination;
    private int deliveryMode = javax.jms.DeliveryMode.PERSISTENT;
    private boolean redelivered;
    private String type;
    private long expiration;
    private long deliveryTime;
    private int priority = 4;
    private final Map<String, Object> properties = new LinkedHashMap<>();
    private Map<String, Object> metaData = new HashMap<>();
    private String text;

    @Override
    public String getJMSMessageID() {
        return messageID;
    }

    @Override
    public void setJMSMessageID(String id) {
        this.messageID = id;
    }

    @Override
    public long getJMSTimestamp() {
        return timestamp;
    }

    @Override
    public void setJMSTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public byte[] getJMSCorrelationIDAsBytes() {
        return correlationID == null ? null : correlationID.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public void setJMSCorrelationIDAsBytes(byte[] correlationID) {
        this.correlationID = correlationID == null ? null : new String(correlationID, StandardCharsets.UTF_8);
    }

    @Override
    public void setJMSCorrelationID(String correlationID) {
        this.correlationID = correlationID;
    }

    @Override
    public String getJMSCorrelationID() {
        return correlationID;
    }

    @Override
    public Destination getJMSReplyTo() {
        return replyTo;
    }

    @Override
    public void setJMSReplyTo(Destination replyTo) {
        this.replyTo = replyTo;
    }

    @Override
    public Destination getJMSDestination() {
        return destination;
    }

    @Override
    public void setJMSDestination(Destination destination) {
        this.destination = destination;
    }

    @Override
    public int getJMSDeliveryMode() {
        return deliveryMode;
    }

    @Override
    public void setJMSDeliveryMode(int deliveryMode) {
        this.deliveryMode = deliveryMode;
    }

    @Override
    public boolean getJMSRedelivered() {
        return redelivered;
    }

    @Override
    public void setJMSRedelivered(boolean redelivered) {
        this.redelivered = redelivered;
    }

    @Override
    public String getJMSType() {
        return type;
    }

    @Override
    public void setJMSType(String type) {
        this.type = type;
    }

    @Override
    public long getJMSExpiration() {
        return expiration;
    }

    @Override
    public void setJMSExpiration(long expiration) {
        this.expiration = expiration;
    }

    @Override
    public long getJMSDeliveryTime() {
        return deliveryTime;
    }

    @Override
    public void setJMSDeliveryTime(long deliveryTime) {
        this.deliveryTime = deliveryTime;
    }

    @Override
    public int getJMSPriority() {
        return priority;
    }

    @Override
    public void setJMSPriority(int priority) {
        this.priority = priority;
    }

    @Override
    public void clearProperties() {
        properties.clear();
    }

    @Override
    public boolean propertyExists(String name) {
        return properties.containsKey(name);
    }

    @Override
    public boolean getBooleanProperty(String name) throws JMSException {
        Object value = properties.get(name);
        if (value instanceof Boolean b) {
            return b;
        }
        return Boolean.parseBoolean(asString(name, value, Boolean.class));
    }

    @Override
    public byte getByteProperty(String name) throws JMSException {
        Object value = properties.get(name);
        return value instanceof Byte b ? b : Byte.parseByte(asString(name, value, Byte.class));
    }

    @Override
    public short getShortProperty(String name) throws JMSException {
        Object value = properties.get(name);
        return value instanceof Byte || value instanceof Short
                ? ((Number) value).shortValue() : Short.parseShort(asString(name, value, Short.class));
    }

    @Override
    public int getIntProperty(String name) throws JMSException {
        Object value = properties.get(name);
        return value instanceof Byte || value instanceof Short || value instanceof Integer
                ? ((Number) value).intValue() : Integer.parseInt(asString(name, value, Integer.class));
    }

    @Override
    public long getLongProperty(String name) throws JMSException {
        Object value = properties.get(name);
        return value instanceof Byte || value instanceof Short || value instanceof Integer || value instanceof Long
                ? ((Number) value).longValue() : Long.parseLong(asString(name, value, Long.class));
    }

    @Override
    public float getFloatProperty(String name) throws JMSException {
        Object value = properties.get(name);
        return value instanceof Float f ? f : Float.parseFloat(asString(name, value, Float.class));
    }

    @Override
    public double getDoubleProperty(String name) throws JMSException {
        Object value = properties.get(name);
        return value instanceof Float || value instanceof Double
                ? ((Number) value).doubleValue() : Double.parseDouble(asString(name, value, Double.class));
    }

    @Override
    public String getStringProperty(String name) {
        Object value = properties.get(name);
        return value == null ? null : value.toString();
    }

    @Override
    public Object getObjectProperty(String name) {
        return properties.get(name);
    }

    @Override
    public Enumeration<String> getPropertyNames() {
        return Collections.enumeration(properties.keySet());
    }

    @Override
    public void setBooleanProperty(String name, boolean value) throws JMSException {
        setObjectProperty(name, value);
    }

    @Override
    public void setByteProperty(String name, byte value) throws JMSException {
        setObjectProperty(name, value);
    }

    @Override
    public void setShortProperty(String name, short value) throws JMSException {
        setObjectProperty(name, value);
    }

    @Override
    public void setIntProperty(String name, int value) throws JMSException {
        setObjectProperty(name, value);
    }

    @Override
    public void setLongProperty(String name, long value) throws JMSException {
        setObjectProperty(name, value);
    }

    @Override
    public void setFloatProperty(String name, float value) throws JMSException {
        setObjectProperty(name, value);
    }

    @Override
    public void setDoubleProperty(String name, double value) throws JMSException {
        setObjectProperty(name, value);
    }

    @Override
    public void setStringProperty(String name, String value) throws JMSException {
        setObjectProperty(name, value);
    }

    /**
     * Only the primitive wrappers and String are property values in JMS.
     */
    @Override
    public void setObjectProperty(String name, Object value) throws JMSException {
        // This stub keeps no read-only mode. A message a JMS provider has delivered keeps its
        // properties read-only until clearProperties, and setting one then throws
        // MessageNotWriteableException; here every setter writes at any time.
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("Property name must not be empty");
        }
        if (value != null && !(value instanceof Boolean || value instanceof Byte || value instanceof Short
                || value instanceof Integer || value instanceof Long || value instanceof Float
                || value instanceof Double || value instanceof String)) {
            throw new MessageFormatException("Unsupported property type: " + value.getClass().getName());
        }
        properties.put(name, value);
    }

    /**
     * Copies keep the source's values as they are, whatever their type.
     */
    void putProperty(String name, Object value) {
        properties.put(name, value);
    }

    private static String asString(String name, Object value, Class<?> target) throws MessageFormatException {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        throw new MessageFormatException("Property " + name + " cannot be read as " + target.getSimpleName());
    }

    /**
     * Acknowledging does nothing in this stub. In JMS, calling acknowledge on a
     * client-acknowledged message acknowledges every message its session has consumed.
     */
    @Override
    public void acknowledge() {
    }

    @Override
    public void clearBody() {
        text = null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getBody(Class<T> c) throws JMSException {
        if (text != null && !c.isAssignableFrom(String.class)) {
            throw new MessageFormatException("Text body cannot be read as " + c.getName());
        }
        return (T) text;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public boolean isBodyAssignableTo(Class c) {
        return text == null || c.isAssignableFrom(String.class);
    }

    @Override
    public void setText(String text) {
        // The text can be set at any time here. In JMS, a delivered message's body stays read-only
        // until clearBody, and setText then throws MessageNotWriteableException.
        this.text = text;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public Map<String, Object> getMetaData() {
        return metaData;
    }

    @Override
    public void setMetaData(Map<String, Object> metaData) {
        this.metaData = metaData == null ? new HashMap<>() : metaData;
    }

    @Override
    public String toString() {
        return "TextMessage[" + messageID + "] " + text;
    }
}
