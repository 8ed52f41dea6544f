/*
 * Runs a script over a batch of JMS messages and carries out the configured action on each message
 * the script accepts. run gathers the messages with getSourceMessages, which, depending on the
 * configured source, browses a queue, listens on a topic, reads message files from a folder or
 * builds new text messages. Each message is wrapped in a ScriptMessage and passed to a JEXL or
 * Python executor by shouldApplyAction. When that returns true and test mode is off,
 * processMessage deletes, saves, sends or forwards the message according to the target and action.
 * All progress and a timed summary go to the PrintWriter, which must be set with
 * setOutputStreamWriter before run is called.
 */
package at.syvafen.scripting.delegate;

import at.syvafen.common.util.Helper;
import at.syvafen.scripting.ScriptAction;
import at.syvafen.scripting.ScriptExecutor;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.jms.DeliveryMode;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Queue;

import nl.queuemanager.core.ESBMessage;
import nl.queuemanager.core.MessageManagerMessage;
import nl.queuemanager.core.configuration.CoreConfiguration;
import nl.queuemanager.core.jms.JMSDomain;
import nl.queuemanager.core.jms.JMSFeature;
import nl.queuemanager.core.task.TaskExecutor;
import nl.queuemanager.core.tasks.SaveMessagesToFileTask;
import nl.queuemanager.jms.JMSBroker;
import nl.queuemanager.jms.JMSDestination;
import nl.queuemanager.jms.JMSQueue;
import nl.queuemanager.jms.JMSTopic;
import nl.queuemanager.jms.impl.DestinationFactory;
import nl.queuemanager.jms.impl.MessageFactory;

public class ScriptRunner {

    /**
     * Receives every progress line and the summary; run, getSourceMessages and processMessage all
     * print to it without a null check, so it has to be set before run.
     */
    private PrintWriter writer;
    private Path scriptPath;
    private ScriptConfiguration scriptConfiguration;
    private JMSDomain domain;
    /**
     * Supplies the context class loader that run installs on the current thread for the duration
     * of a script run.
     */
    private TaskExecutor worker;

    public ScriptRunner(CoreConfiguration config, Path scriptPath, ScriptConfiguration scriptConfiguration, JMSDomain domain, TaskExecutor worker) {
        Helper.initialize(config);
        this.scriptPath = scriptPath;
        this.scriptConfiguration = scriptConfiguration;
        this.domain = domain;
        this.worker = worker;
    }

    public void setOutputStreamWriter(PrintWriter writer) {
        this.writer = writer;
    }

    public void run() throws Exception {
        int counter = 0;
        int appliedAction = 0;

        // The caller's loader is saved so the finally block can put it back even when fetching
        // messages or running a script throws.
        ClassLoader previousClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(worker.getContextClassLoader());

            // get source messages
            long startTime = System.currentTimeMillis();
            // Messages are fetched before the "started" line is printed, so a source error ends
            // the run as an exception with no start line in the output.
            Enumeration<Message> msgEnumeration = getSourceMessages(writer);
            writer.println("Script processing started.");
            if (msgEnumeration.hasMoreElements()) {

                // In test mode every script still runs and acceptances are still counted, but
                // processMessage is skipped below.
                if (scriptConfiguration.isTestMode()) {
                    writer.println("");
                    writer.println("<!-- ====================== TEST MODE ENABLED ======================= -->");
                    writer.println("");
                }

                while (msgEnumeration.hasMoreElements()) {
                    Message msg = msgEnumeration.nextElement();

                    // skip null messages
                    if (msg != null) {
                        // counter counts only non-null messages; it is the value compared with the
                        // message limit and the message number handed to the script.
                        counter++;
                        writer.println("Message: " + counter);

                        try {
                            writer.println("Processing message: " + msg.getJMSMessageID() + " | " + msg.getJMSCorrelationID());
                        } catch (JMSException e) {
                            // ignore
                        }

                        Helper.guard();

                        // wrap message in script message
                        ScriptMessage scriptMessage = new ScriptMessage(msg);

                        // run script to decide whether the action applies
                        if (shouldApplyAction(scriptMessage, writer, counter)) {
                            appliedAction++;

                            // process message if not in test mode
                            if (!scriptConfiguration.isTestMode()) {
                                processMessage(scriptMessage, writer);
                            }
                        }
                        writer.println("Message Done: " + counter);
                    }

                    writer.println("-------------------------------------------------------------------------");
                    writer.println("");

                    // check for message limit reached
                    if (scriptConfiguration.getMessageLimit() > 0 && counter >= scriptConfiguration.getMessageLimit()) {
                        break;
                    }
                }
            } else {
                writer.println("");
                writer.println("<no messages available>");
                writer.println("");
            }

            writer.println("");
            writer.println("");
            writer.println("<!-- ======================== SCRIPT SUMMARY ======================== -->");
            writer.println("\tTest Mode: " + scriptConfiguration.isTestMode());
            writer.println("\tMessages Processed: " + counter);
            writer.println("\tApplied Actions: " + appliedAction);
            // The ISO duration text is trimmed and spaced. For example, 83500 ms gives
            // "PT1M23.5S", then "1M23.5S" without the prefix, then "1M 23.5S" because the regex
            // adds a space after each unit not at the end, then "1m 23.5s".
            writer.println("\tExecution Time: " + Duration.ofMillis((System.currentTimeMillis() - startTime)).toString().substring(2).replaceAll("(\\d[HMS])(?!$)", "$1 ").toLowerCase());

            // The guard avoids dividing by zero. The total elapsed time, rejected messages
            // included, is divided by the applied count only: 6000 ms over 3 applied messages
            // prints "2s".
            if (appliedAction > 0) {
                writer.println("\tExecution Time Per Message (Applied): " + Duration.ofMillis(((System.currentTimeMillis() - startTime) / appliedAction)).toString().substring(2).replaceAll("(\\d[HMS])(?!$)", "$1 ").toLowerCase());
            }
            writer.println("<!-- ================================================================ -->");
        } finally {
            // Restoring here keeps the swapped loader from leaking to later work on this thread.
            Thread.currentThread().setContextClassLoader(previousClassLoader);
        }
    }

    /**
     * Returns the messages to process as an enumeration built from a list that is filled
     * completely before returning. Any failure reaches the caller as a ScriptMessageException.
     */
    private Enumeration<Message> getSourceMessages(PrintWriter writer) throws ScriptMessageException {
        try {
            writer.println("Getting source messages ...");
            Object source = scriptConfiguration.getSource();
            if (source instanceof JMSBroker) {

                // This check applies only to broker sources, so folder and generator sources may
                // name any target.
                if (scriptConfiguration.getSourceDestination().equals(scriptConfiguration.getTargetDestination())) {
                    throw new ScriptExecutionException("Source and target destination cannot be the same");
                }

                int messageLimit = scriptConfiguration.getMessageLimit();
                long timeLimit = scriptConfiguration.getTimeLimit();

                // -1 means unlimited for both limits; at least one bound is required so that the
                // queue poll or topic wait can end.
                if (messageLimit == -1 && timeLimit == -1) {
                    throw new ScriptMessageException("Message limit and time limit cannot be both set to -1");
                }

                // Integer.MAX_VALUE stands for unlimited, so the size checks below never match and
                // the topic latch cannot realistically reach zero.
                if (messageLimit == -1) {
                    messageLimit = Integer.MAX_VALUE;
                }

                // The list is synchronized because in the topic branch the consumer callback adds
                // to it while this thread waits on the latch.
                List<Message> messages = Collections.synchronizedList(new ArrayList<>());

                // If the source destination is neither a queue nor a topic, neither branch runs
                // and an empty list is returned.
                if (scriptConfiguration.getSourceDestination() instanceof JMSQueue) {
                    long startTime = System.currentTimeMillis();
                    // The poll repeats until messageLimit messages are collected or timeLimit ms
                    // have passed; with timeLimit -1 the elapsed test fails at once, so only one
                    // pass is made. With limit 10, time 5000 and four queued messages, the queue
                    // is browsed again until it yields 10 or five seconds pass, and the final
                    // pass's messages are returned.
                    do {
                        // Each pass browses the queue from the start, so clearing keeps messages
                        // seen in an earlier pass from being added twice.
                        messages.clear();

                        // get messages from source destination
                        Enumeration<Message> msgEnumeration = domain.enumerateMessages((JMSQueue) scriptConfiguration.getSourceDestination());
                        if (msgEnumeration != null) {
                            while (msgEnumeration.hasMoreElements()) {
                                Message msg = msgEnumeration.nextElement();
                                messages.add(msg);

                                if (messages.size() == messageLimit) {
                                    break;
                                }
                            }
                        } else {
                            // A null enumeration with no positive time limit ends the poll;
                            // otherwise the loop waits a second and browses again.
                            if (timeLimit <= 0) {
                                break;
                            } else {
                                // sleep 1 second
                                Thread.sleep(1000);
                            }                            
                        }
                    } while (messages.size() < messageLimit && System.currentTimeMillis() - startTime < timeLimit);

                } else if (scriptConfiguration.getSourceDestination() instanceof JMSTopic) {
                    // Create a CountDownLatch to block until messages are received
                    CountDownLatch latch = new CountDownLatch(messageLimit);

                    // listen for messages on source destination
                    JMSTopic sourceDestination = (JMSTopic) scriptConfiguration.getSourceDestination();
                    // Closing the consumer at the end of this block stops further callbacks before
                    // the list is turned into an enumeration.
                    try (MessageConsumer consumer = domain.openConsumer(sourceDestination, message -> {
                        messages.add(message);
                        latch.countDown();
                    })) {
                        // Returns true only after messageLimit messages arrived; with an unlimited
                        // count it waits the full time limit, and with an unlimited time (-1) it
                        // waits for the message limit alone. Any other non-positive time limit
                        // makes await return without waiting.
                        boolean completed = latch.await(timeLimit == -1 ? Long.MAX_VALUE : timeLimit, TimeUnit.MILLISECONDS);
                        // Messages received before the timeout are still returned.
                        if (!completed) {
                            writer.println("Time limit reached, stopping consumption of messages");
                        }
                    }
                }
                return Collections.enumeration(messages);
            } else if ("File System".equals(source)) {
                String sourceFolder = scriptConfiguration.getSourceFolder();
                if (sourceFolder == null || sourceFolder.isEmpty()) {
                    throw new ScriptMessageException("Source folder must be specified");
                }
                // An error reading any single file aborts the whole fetch.
                List<Message> messages = processSourceFolder(sourceFolder);

                // An empty folder is an error here, unlike an empty queue, which run reports as
                // "<no messages available>".
                if (messages.isEmpty()) {
                    throw new ScriptMessageException("No messages found in source folder");
                }

                return Collections.enumeration(messages);

            } else if ("Generator (New Messages)".equals(source)) {
                // create new messages
                List<Message> messages = new ArrayList<>();

                int limit = scriptConfiguration.getMessageLimit();
                // The generator needs an explicit count; a limit of 0 yields an empty list.
                if (limit == -1) {
                    throw new ScriptMessageException("Message limit must be specified for Generator source.");
                }

                for (int i = 0; i < limit; i++) {
                    Message msg = MessageFactory.createTextMessage();
                    // Generated messages are marked persistent, the same as messages read from
                    // files.
                    msg.setJMSDeliveryMode(DeliveryMode.PERSISTENT);
                    messages.add(msg);
                }
                return Collections.enumeration(messages);
            } else {
                throw new ScriptMessageException("Source not supported yet");
            }

        } catch (ScriptExecutionException e) {
            // Execution errors keep their own text, ScriptMessageExceptions pass through
            // unchanged, and any other exception gets a generic message with the cause attached.
            throw new ScriptMessageException(e.getMessage(), e);
        } catch (ScriptMessageException e) {
            throw e;
        } catch (Exception e) {
            throw new ScriptMessageException("Unable to get source messages", e);
        }
    }

    /**
     * Collects one message from every regular file directly in folder and descends into
     * subdirectories only when recursive is true. A file with an unrecognized extension throws and
     * stops the whole walk. Order follows File.listFiles, which is not guaranteed to be sorted.
     */
    private List<Message> processFolder(File folder, boolean recursive) throws ScriptExecutionException {
        List<Message> messages = new ArrayList<>();
        File[] files = folder.listFiles();
        // listFiles returns null on an I/O error, and such a folder contributes no messages.
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    Message message = readMessageFromFile(file);
                    messages.add(message);
                } else if (file.isDirectory() && recursive) {
                    messages.addAll(processFolder(file, true));
                }
            }
        }
        return messages;
    }

    public List<Message> processSourceFolder(String sourceFolder) throws ScriptExecutionException {
        File folder = new File(sourceFolder);
        // The path is validated before the walk; whether subfolders are included comes from the
        // script configuration.
        if (folder.exists() && folder.isDirectory()) {
            return processFolder(folder, scriptConfiguration.isRecursive());
        } else {
            throw new ScriptExecutionException("Invalid source folder: " + sourceFolder);
        }
    }

    private Message readMessageFromFile(File file) throws ScriptExecutionException {
        try {
            // The suffix test below runs against the lowercased path.
            String filePath = file.getPath().toLowerCase();

            Message message;

            // The reader is chosen by file extension: ESB files, then MessageManager files;
            // anything else is rejected.
            if (filePath.endsWith(ESBMessage.getFileExtension())) {
                message = new ESBMessage().readFromFile(file);
            } else if (filePath.endsWith(MessageManagerMessage.getFileExtension())) {
                message = new MessageManagerMessage().readFromFile(file);
            } else {
                throw new ScriptExecutionException("Unknown message type: " + filePath);
            }

            // set as persistent message
            message.setJMSDeliveryMode(DeliveryMode.PERSISTENT);

            return message;
        } catch (ScriptExecutionException e) {
            // Rethrown as is so the "Unknown message type" text is not replaced by the generic
            // wrapper below.
            throw e;
        } catch (Exception e) {
            throw new ScriptExecutionException("Unable to read message from file: " + file.getPath(), e);
        }
    }

    // returns true if the action should be applied
    private boolean shouldApplyAction(ScriptMessage scriptMessage, PrintWriter writer, int msgCount) throws ScriptExecutionException {
        try {
            // Any path not ending in ".jexl" is run as Python, and a new executor is built for
            // every message.
            String scriptExtension = scriptPath.toString().endsWith(".jexl") ? ".jexl" : ".py";
            ScriptExecutor executor;
            switch (scriptExtension) {
                case ".jexl":
                    executor = new JexlExecutor();
                    break;
                case ".py":
                    executor = new PythonExecutor();
                    break;
                default:
                    throw new IllegalArgumentException("Unsupported script type: " + scriptExtension);
            }

            return executor.execute(scriptMessage, scriptPath.toFile(), writer, msgCount);
        } catch (ScriptExecutionException e) {
            // The stack trace goes to standard error in addition to the rethrown exception with
            // its "Failed to run script" prefix.
            e.printStackTrace();
            throw new ScriptExecutionException("Failed to run script: " + e.getMessage(), e);
        }
    }

    /**
     * Carries out the action for one accepted message. String targets are handled first, broker
     * and reply-to targets send or forward, and a final step deletes the source message for MOVE
     * on a queue unless it was forwarded.
     */
    private void processMessage(ScriptMessage scriptMessage, PrintWriter writer) throws Exception {
        Object target = scriptConfiguration.getTarget();

        boolean forwarded = false;

        // The modified flag decides later whether the message may be forwarded and whether the
        // input is copied or the script's output is sent.
        boolean isMessageModified = scriptMessage.isModified();
        Message inputMessage = scriptMessage.getInputMessage();
        Message outputMessage = scriptMessage.getOutputMessage();

        // Strings other than "REPLY_TO" are handled here; a target that is neither a string nor a
        // broker does nothing in this branch and goes straight to the delete step.
        if (!(target instanceof JMSBroker) && !"REPLY_TO".equals(target)) {
            if (target instanceof String) {

                // delete message (handled below)                
                if ("None (Delete)".equals(target)) {
                    // This only validates; the removal itself is the delete step at the end, which
                    // runs only when the action is MOVE.
                    if (!(scriptConfiguration.getSourceDestination() instanceof JMSQueue)) {
                        throw new ScriptExecutionException("Delete is not supported for topic/file/generator source");
                    }

                } else if ("File System".equals(target)) {
                    String targetFolder = scriptConfiguration.getTargetFolder();
                    if (targetFolder == null || targetFolder.isEmpty()) {
                        throw new ScriptExecutionException("Target folder must be specified");
                    }

                    File targetFile = new File(targetFolder);
                    if (!targetFile.exists()) {
                        // Missing folders, parents included, are created before saving.
                        targetFile.mkdirs();
                    }

                    // Saved with the MessageManagerMessage extension, which readMessageFromFile
                    // recognizes when the folder is later used as a source.
                    SaveMessagesToFileTask.saveAsMessage(outputMessage, targetFile, MessageManagerMessage.getFileExtension());

                } else {
                    throw new ScriptExecutionException("Unknown target: " + target);
                }
            }

        } else {
            // send message to target destination

            JMSDestination destination;
            if ("REPLY_TO".equals(target)) {
                // The reply destination is rebuilt as a queue of the same name on the source
                // broker; a topic or missing reply-to throws.
                Object nativeReplyTo = inputMessage.getJMSReplyTo();

                if (!(nativeReplyTo instanceof Queue)) {
                    throw new ScriptExecutionException("Reply to destination must be a queue");
                }

                Object sourceBroker = scriptConfiguration.getSource();
                if (!(sourceBroker instanceof JMSBroker)) {
                    throw new ScriptExecutionException("REPLY_TO requires a broker as the source type");
                }

                destination = DestinationFactory.createQueue((JMSBroker) sourceBroker, ((Queue) nativeReplyTo).getQueueName());

            } else {
                destination = scriptConfiguration.getTargetDestination();
            }

            // check if we should forward the message to the target
            boolean shouldUseForward = domain.isFeatureSupported(JMSFeature.FORWARD_MESSAGE);
            // Forwarding needs domain support, an unchanged message, a queue source whose broker
            // equals the target, and MOVE. A "REPLY_TO" target is a string and never equals a
            // broker, so reply routing always sends.
            if (shouldUseForward && !isMessageModified
                    && scriptConfiguration.getSourceDestination() instanceof JMSQueue
                    && scriptConfiguration.getSourceDestination().getBroker().equals(target)
                    && scriptConfiguration.getAction() == ScriptAction.MOVE) {
                // forward message to target

                domain.forwardMessage((JMSQueue) scriptConfiguration.getSourceDestination(), destination, inputMessage.getJMSMessageID());

                writer.println("Message forwarded to: " + destination.getName());

                // Setting this flag makes a forwarded message skip the delete step below.
                forwarded = true;

            } else {

                // copy message if not modified
                if (!isMessageModified) {
                    // An unmodified message is sent as a copy of the input message instead of the
                    // script's output message.
                    outputMessage = MessageFactory.copyMessage(inputMessage);
                }

                // send message
                domain.sendMessage(destination, outputMessage);

                writer.println("Message sent to: " + destination.getName());
            }
        }

        // delete message from source destination
        if (!forwarded && scriptConfiguration.getSourceDestination() instanceof JMSQueue && scriptConfiguration.getAction() == ScriptAction.MOVE) {
            // The delete runs for queue sources under MOVE whenever no forward happened, including
            // after a File System save or with the "None (Delete)" target; any other action leaves
            // the source message in place.
            domain.deleteMessages((JMSQueue) scriptConfiguration.getSourceDestination(), Collections.singletonList(inputMessage));

            writer.println("Message deleted from: " + scriptConfiguration.getSourceDestination().getName());
        }
    }
}
