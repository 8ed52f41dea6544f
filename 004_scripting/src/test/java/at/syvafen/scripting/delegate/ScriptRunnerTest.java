/*
 * Runs ScriptRunner end to end with the readonly sample JEXL script, a preferences file in a
 * temporary folder and a fresh TaskExecutor. Two tests process real messages until the runner
 * stops with a JMSException carrying the licence notice, then check what was printed first. In one
 * the message is read from a saved file, in the other it comes from a fake topic consumer. The
 * third test checks the errors for a source folder with no messages, a Generator without a message
 * limit, and a source equal to its target.
 */
package at.syvafen.scripting.delegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.TextMessage;

import nl.queuemanager.core.MessageManagerMessage;
import nl.queuemanager.core.configuration.Configuration;
import nl.queuemanager.core.configuration.CoreConfiguration;
import nl.queuemanager.core.jms.JMSDomain;
import nl.queuemanager.core.task.TaskExecutor;
import nl.queuemanager.core.tasks.SaveMessagesToFileTask;
import nl.queuemanager.jms.JMSBroker;
import nl.queuemanager.jms.impl.DestinationFactory;
import nl.queuemanager.jms.impl.MessageFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScriptRunnerTest {
    /**
     * Only compareTo is given, treating every broker as equal; the destinations below are created
     * on this broker.
     */
    private static final JMSBroker BROKER = new JMSBroker() {
        @Override
        public int compareTo(JMSBroker o) {
            return 0;
        }
    };

    @TempDir
    Path dir;
    private final StringWriter output = new StringWriter();
    /**
     * Null except in the topic test, which sets a proxy domain before building the runner.
     */
    private JMSDomain domain;

    private ScriptRunner runner(ScriptConfiguration config) {
        CoreConfiguration prefs = new CoreConfiguration(new Configuration(dir.resolve("config.properties")));
        // Every runner uses the readonly sample script, resolved against the working directory,
        // whatever the configuration.
        ScriptRunner runner = new ScriptRunner(prefs, Path.of("readonly", "sample.jexl"), config, domain, new TaskExecutor());
        // Output goes to a StringWriter with autoflush, so the assertions can read everything the
        // runner printed.
        runner.setOutputStreamWriter(new PrintWriter(output, true));
        return runner;
    }

    /**
     * Reads from the given folder with File System as both source and target; no target folder is
     * set.
     */
    private static ScriptConfiguration fromFolder(Path folder) {
        ScriptConfiguration config = new ScriptConfiguration();
        config.setSource("File System");
        config.setTarget("File System");
        config.setSourceFolder(folder.toString());
        return config;
    }

    @Test
    void aSavedMessageIsProcessedUpToTheLicenceRefusal() throws Exception {
        File source = Files.createDirectory(dir.resolve("in")).toFile();
        TextMessage message = MessageFactory.createTextMessage();
        message.setJMSMessageID("ID:42");
        message.setText("hello");
        // Writes the message with MessageManagerMessage's file extension into the source folder,
        // where the runner looks for messages.
        SaveMessagesToFileTask.saveAsMessage(message, source, MessageManagerMessage.getFileExtension());

        // The run ends with a JMSException whose text starts with the licence notice; the test
        // expects this end once the message has been processed.
        JMSException refusal = assertThrows(JMSException.class, () -> runner(fromFolder(source.toPath())).run());

        assertTrue(refusal.getMessage().startsWith("This feature is only available with an active license."));
        // The printed line carries the saved message ID, so the message was read back from the
        // file before the refusal.
        assertTrue(output.toString().contains("Processing message: ID:42 | null"), output.toString());
    }

    @Test
    void aTopicSourceWithoutTimeLimitWaitsForTheMessageLimit() throws Exception {
        // The domain's consumer delivers two messages a little after it is opened.
        domain = (JMSDomain) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {JMSDomain.class},
                (proxy, method, args) -> {
                    // Every call on the proxy domain is treated as opening a consumer: its second
                    // argument is taken as the listener, and a consumer proxy is returned.
                    MessageListener listener = (MessageListener) args[1];
                    new Thread(() -> {
                        try {
                            // The two messages arrive 200 ms after the consumer is opened, so with
                            // no time limit the runner has to wait for them to reach its limit of
                            // 2.
                            Thread.sleep(200);
                            listener.onMessage(MessageFactory.createTextMessage());
                            listener.onMessage(MessageFactory.createTextMessage());
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }).start();
                    // The returned consumer does nothing on any call, close included, and returns
                    // null from each.
                    return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {MessageConsumer.class},
                            (consumer, closeMethod, none) -> null);
                });
        ScriptConfiguration topic = new ScriptConfiguration();
        topic.setSource(BROKER);
        topic.setSourceDestination(DestinationFactory.createTopic(BROKER, "T"));
        topic.setMessageLimit(2);
        // The test treats -1 as no time limit, which leaves the message limit of 2 to end the
        // wait.
        topic.setTimeLimit(-1);

        JMSException refusal = assertThrows(JMSException.class, () -> runner(topic).run());

        assertTrue(refusal.getMessage().startsWith("This feature is only available with an active license."));
        // "Message: 1" in the output shows the first delivered message reached the script before
        // the refusal.
        assertTrue(output.toString().contains("Message: 1"), output.toString());
    }

    @Test
    void sourcesWithoutMessagesOrLimitsAreRefused() throws Exception {
        Path empty = Files.createDirectory(dir.resolve("empty"));
        // A folder with no message files is refused with exactly this text.
        assertEquals("No messages found in source folder",
                assertThrows(ScriptMessageException.class, () -> runner(fromFolder(empty)).run()).getMessage());

        ScriptConfiguration generator = new ScriptConfiguration();
        generator.setSource("Generator (New Messages)");
        // With a message limit of -1 a Generator source is refused, as the assertion below shows.
        generator.setMessageLimit(-1);
        assertEquals("Message limit must be specified for Generator source.",
                assertThrows(ScriptMessageException.class, () -> runner(generator).run()).getMessage());

        ScriptConfiguration sameQueue = new ScriptConfiguration();
        sameQueue.setSource(BROKER);
        sameQueue.setSourceDestination(DestinationFactory.createQueue(BROKER, "Q"));
        // Two separate queue objects with the same broker and name count as the same destination.
        sameQueue.setTargetDestination(DestinationFactory.createQueue(BROKER, "Q"));
        assertEquals("Source and target destination cannot be the same",
                assertThrows(ScriptMessageException.class, () -> runner(sameQueue).run()).getMessage());
    }
}
