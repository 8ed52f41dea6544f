package nl.queuemanager.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import nl.queuemanager.jms.impl.MessageFactory;

/**
 * Stand-in for the host's ESB message file: "name: value" property lines, an empty line, then the
 * text of the message.
 */
public class ESBMessage {
    public static String getFileExtension() {
        return ".esbmsg";
    }

    public Message readFromFile(File file) throws JMSException, IOException {
        String content = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        int end = content.indexOf("\n\n");
        String head = end < 0 ? content : content.substring(0, end);
        TextMessage message = MessageFactory.createTextMessage();
        message.setText(end < 0 ? "" : content.substring(end + 2));
        for (String line : head.split("\n")) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                message.setStringProperty(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return message;
    }
}
