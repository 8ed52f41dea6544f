package nl.queuemanager.core;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import nl.queuemanager.jms.impl.MessageFactory;

/**
 * Stand-in for the host's own message file: a properties file holding the message ID, the
 * correlation ID, the text as "body" and each property as "property.name", all as strings.
 */
public class MessageManagerMessage {
    private static final String BODY = "body";
    private static final String MESSAGE_ID = "JMSMessageID";
    private static final String CORRELATION_ID = "JMSCorrelationID";
    private static final String PROPERTY = "property.";

    public static String getFileExtension() {
        return ".mmmsg";
    }

    public static void writeToFile(Message message, File file) throws JMSException, IOException {
        Properties props = new Properties();
        putIfSet(props, MESSAGE_ID, message.getJMSMessageID());
        putIfSet(props, CORRELATION_ID, message.getJMSCorrelationID());
        putIfSet(props, BODY, message instanceof TextMessage text ? text.getText() : null);
        for (Object name : Collections.list(message.getPropertyNames())) {
            putIfSet(props, PROPERTY + name, String.valueOf(message.getObjectProperty((String) name)));
        }
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            props.store(out, "MessageManagerMessage");
        }
    }

    public Message readFromFile(File file) throws JMSException, IOException {
        Properties props = new Properties();
        try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            props.load(in);
        }
        TextMessage message = MessageFactory.createTextMessage();
        message.setJMSMessageID(props.getProperty(MESSAGE_ID));
        message.setJMSCorrelationID(props.getProperty(CORRELATION_ID));
        message.setText(props.getProperty(BODY));
        for (String name : props.stringPropertyNames()) {
            if (name.startsWith(PROPERTY)) {
                message.setStringProperty(name.substring(PROPERTY.length()), props.getProperty(name));
            }
        }
        return message;
    }

    private static void putIfSet(Properties props, String key, String value) {
        if (value != null) {
            props.setProperty(key, value);
        }
    }
}
