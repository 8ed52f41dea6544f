package nl.queuemanager.core.tasks;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import javax.jms.JMSException;
import javax.jms.Message;

import nl.queuemanager.core.MessageManagerMessage;

/**
 * Stand-in for the host's task that saves messages to files.
 */
public final class SaveMessagesToFileTask {
    private SaveMessagesToFileTask() {
    }

    /**
     * Writes the message in the MessageManagerMessage format into the folder, named by its message
     * ID (or a random one) and the given extension.
     */
    public static File saveAsMessage(Message message, File folder, String extension) throws JMSException, IOException {
        String id = message.getJMSMessageID();
        String name = (id == null || id.isEmpty() ? UUID.randomUUID().toString() : id).replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(folder, name + extension);
        MessageManagerMessage.writeToFile(message, file);
        return file;
    }
}
