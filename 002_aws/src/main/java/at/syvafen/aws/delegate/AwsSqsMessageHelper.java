package at.syvafen.aws.delegate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.jms.JMSException;

import nl.queuemanager.jms.JMSQueue;

import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.ChangeMessageVisibilityRequest;
import software.amazon.awssdk.services.sqs.model.DeleteMessageRequest;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.MessageSystemAttributeName;
import software.amazon.awssdk.services.sqs.model.PurgeQueueRequest;
import software.amazon.awssdk.services.sqs.model.ReceiveMessageRequest;
import software.amazon.awssdk.services.sqs.model.SendMessageRequest;

/**
 * Builds browse, delete-by-ID and move on top of plain SQS receive, visibility change, delete and
 * send calls.
 */
public class AwsSqsMessageHelper {
    private final SqsClient sqsClient;

    public AwsSqsMessageHelper(SqsClient sqsClient) {
        this.sqsClient = sqsClient;
    }

    /**
     * Received messages stay hidden for visibilityTimeout, so repeated receives return further
     * messages. With 0 the same messages can come back, and nothing new is counted. Stops at
     * totalMessages unique IDs or 5 responses that bring no new message; totalMessages of 0 or
     * less receives nothing.
     */
    public Set<Message> browseMessages(int totalMessages, String queueUrl, int visibilityTimeout, boolean resetVisibilityTimeout) {
        Map<String, Message> messagesMap = new HashMap<>();
        int messagesRetrieved = 0;
        // For example, totalMessages 25 gives requests of 10, 10 and 5.
        int batchSize = Math.min(10, totalMessages); // SQS supports up to 10 messages per request
        int waitTimeSeconds = 5; // Long polling wait time per request

        // Loop until we have retrieved all messages or waited too long for empty responses
        int emptyResponseCount = 0;
        // Never reset, and each empty response can wait up to 5 s, so empty polls add at most
        // about 25 s.
        int maxEmptyResponses = 5; // Limit on empty responses to avoid infinite loop
        int counter = 0;
        while (messagesRetrieved < totalMessages && emptyResponseCount < maxEmptyResponses) {
            counter++;
            int maxMessages = Math.min(batchSize, totalMessages - messagesRetrieved);
            List<Message> messages = getMessages(maxMessages, visibilityTimeout, queueUrl, waitTimeSeconds);

            if (messages.isEmpty()) {
                emptyResponseCount++; // Keep track of empty responses
                continue; // Retry instead of breaking, to fetch all messages
            }

            int newMessagesRetrieved = 0;

            for (Message message : messages) {
                // Only count unique messages not already in the map
                if (messagesMap.containsKey(message.messageId())) {
                    // Already in map, replace with the latest copy
                    messagesMap.put(message.messageId(), message);
                } else {
                    messagesMap.put(message.messageId(), message); // Add new messages to the map
                    messagesRetrieved++;
                    newMessagesRetrieved++;
                }
            }
            // Only repeats, as with visibility 0 on a queue holding fewer messages than asked for,
            // count as an empty response, so the loop still ends.
            if (newMessagesRetrieved == 0) {
                emptyResponseCount++;
            }
        }
        System.out.println("Total loops to browse queue: " + counter);

        // Release back messages to the queue
        if (resetVisibilityTimeout) {
            if (visibilityTimeout > 0) {
                for (Message message : messagesMap.values()) {
                    // Visibility 0 makes the message receivable again at once.
                    changeMessageVisibility(message.receiptHandle(), 0, queueUrl);
                }
            }
        }

        return new HashSet<>(messagesMap.values());
    }

    // Method to retrieve a list of messages (not deleting them)
    public List<Message> getMessages(int maxMessages, int visibilityTimeout, String queueUrl, int waitTimeSeconds) {
        // Create ReceiveMessageRequest to get messages
        ReceiveMessageRequest receiveRequest = ReceiveMessageRequest.builder()
                .queueUrl(queueUrl)
                .maxNumberOfMessages(maxMessages) // Retrieve up to `maxMessages`
                .visibilityTimeout(visibilityTimeout)
                .waitTimeSeconds(waitTimeSeconds) // Long polling time
                .messageSystemAttributeNames(MessageSystemAttributeName.ALL) // To get system attributes
                .messageAttributeNames("All")
                .build();

        // Send the request to receive messages
        List<Message> messages = sqsClient.receiveMessage(receiveRequest).messages();

        // Note: We do not delete the messages as we just want to browse
        return messages;
    }

    // Method to change message visibility (0 makes it available for others)
    private void changeMessageVisibility(String receiptHandle, int visibilityTimeout, String queueUrl) {
            ChangeMessageVisibilityRequest changeVisibilityRequest =
                    ChangeMessageVisibilityRequest.builder()
                            .queueUrl(queueUrl)
                            .receiptHandle(receiptHandle)
                            .visibilityTimeout(visibilityTimeout)
                            .build();
            sqsClient.changeMessageVisibility(changeVisibilityRequest);
    }

    /**
     * One message takes the direct receipt-handle path. Any failure there, such as a different
     * message type, falls back to the ID-based path. Messages whose ID cannot be read are skipped.
     */
    public void deleteMessages(JMSQueue from, List<javax.jms.Message> messages) throws JMSException {
        if (messages.size() == 1) {
            try {
                AwsReadOnlyTextMessage awsTextMessage = (AwsReadOnlyTextMessage) messages.get(0);
                deleteMessage(from, awsTextMessage.getReceiptHandle());
                return;
            } catch (Exception e) {

            }
        }
        Set<String> messageIDs = messages.stream().map(msg -> {
            try {
                return msg.getJMSMessageID();
            } catch (JMSException e) {
                System.err.println("Error getting JMSMessageID: " + e.getMessage());
                return null;
            }
        }).filter(Objects::nonNull).collect(Collectors.toSet());
        // A null target makes forwardMessage delete without sending.
        forwardMessage(messageIDs, from, null);
    }

    /**
     * Sends and deletes only once every requested ID has been received. Otherwise it throws and
     * releases everything it received. An empty ID set does nothing.
     */
    public void forwardMessage(Set<String> messageIDs, JMSQueue from, JMSQueue to) throws JMSException {
        Map<String, Message> messagesMap = new HashMap<>();
        Set<Message> allMessages = new LinkedHashSet<>();
        String queueUrl = from.getName();
        int maxBatchSize = 10; // Maximum messages to retrieve at once (SQS limit is 10)
        int visibilityTimeout = 30; // Short timeout for processing
        long startTime = System.currentTimeMillis(); // Record the start time
        // (30 - 5) * 1000 = 25000 ms, which stops searching 5 s before the first received messages
        // become visible again.
        long timeout = (visibilityTimeout - 5) * 1000; // Max waiting time in milliseconds
        // Short polling: a single empty response ends the search.
        int waitTimeSeconds = 0;

        try {
            // Poll for messages as long as we don't reach the timeout or collect enough
            while (messagesMap.size() < messageIDs.size() && (System.currentTimeMillis() - startTime) < timeout) {
                // Retrieve messages from SQS
                List<Message> messages = getMessages(maxBatchSize, visibilityTimeout, queueUrl, waitTimeSeconds);

                // If no messages were retrieved, break the loop
                if (messages.isEmpty()) {
                    break;
                }

                // Add retrieved messages to the set for visibility reset later
                allMessages.addAll(messages);

                // Collect the requested messages
                for (Message message : messages) {
                    if (messageIDs.contains(message.messageId())) {
                        messagesMap.put(message.messageId(), message);
                    }

                    if (messagesMap.size() == messageIDs.size()) {
                        // Messages left in this batch are already in allMessages and are released
                        // in finally.
                        break;
                    }
                }
            }

            if (messagesMap.size() == messageIDs.size()) {
                // Send messages to the target queue and delete them from the source queue
                for (Message message : messagesMap.values()) {
                    if (to != null) {
                        // Create a new message to send to the target queue
                        Message newMessage = Message.builder()
                                .body(message.body())
                                .messageAttributes(message.messageAttributes())
                                .build();
                        // Only the body and message attributes are copied. Without system
                        // attributes, a FIFO target gets fresh random group and deduplication IDs.
                        sendMessage(to, newMessage);
                    }
                    // Delete the message from the source queue by receipt handle
                    deleteMessage(from, message);
                    // A deleted message has nothing left to release in finally.
                    allMessages.remove(message);
                }
            } else {
                // Throw an exception if not all messages were found
                throw new JMSException("Not all messages could be found");
            }
        } catch (Exception e) {
            // Null makes finally release every received message that was not deleted, including
            // ones already collected.
            messagesMap = null;
            e.printStackTrace();
            JMSException jmse = new JMSException("Error forwarding messages: " + e.getMessage());
            jmse.setLinkedException(e);
            throw jmse;
        } finally {
            // Reset visibility for all polled messages
            for (Message message : allMessages) {
                // If not processed, reset visibility so that other consumers
                // or a subsequent call to browseMessages can access them
                if (messagesMap == null || !messagesMap.containsValue(message)) {
                    // Messages still in messagesMap were deleted, so they are skipped here.
                    changeMessageVisibility(message.receiptHandle(), 0, queueUrl);
                }
            }
        }
    }

    public void purgeQueues(List<JMSQueue> queueList) {
        for (JMSQueue queue : queueList) {
            // The queue name is the queue URL that PurgeQueue expects.
            sqsClient.purgeQueue(PurgeQueueRequest.builder().queueUrl(queue.getName()).build());
        }
    }

    public void sendMessage(JMSQueue destination, javax.jms.Message jmsMsg) throws JMSException {
        sendMessage(destination, AwsMessageConverter.convertJmsMessageToSqsMessage(jmsMsg));
    }

    /**
     * Queues whose URL ends in ".fifo" get a group and deduplication ID; a missing, empty or
     * literal "null" value is replaced by a random UUID. An empty or null body is rejected before
     * any SQS call.
     */
    private void sendMessage(JMSQueue to, Message msg) throws JMSException {
        String queueUrl = to.getName();
        boolean fifo = queueUrl.endsWith(".fifo");

        String groupId = msg.attributes().get(MessageSystemAttributeName.MESSAGE_GROUP_ID);
        if (fifo && (groupId == null || groupId.isEmpty() || groupId.equals("null"))) {
            groupId = UUID.randomUUID().toString();
        }

        String deduplicationId = msg.attributes().get(MessageSystemAttributeName.MESSAGE_DEDUPLICATION_ID);
        if (fifo && (deduplicationId == null || deduplicationId.isEmpty() || deduplicationId.equals("null"))) {
            deduplicationId =  UUID.randomUUID().toString();
        }

        String body = msg.body();

        if (body != null && !body.isEmpty()) {
            sqsClient.sendMessage(
                    SendMessageRequest.builder()
                            .queueUrl(queueUrl)
                            .messageBody(body)
                            .messageGroupId(groupId)
                            .messageDeduplicationId(deduplicationId)
                            .messageAttributes(msg.messageAttributes())
                            .build());
        } else throw new JMSException("Message body is empty. This is not allowed.");
    }

    private void deleteMessage(JMSQueue from, Message awsMsg) {
        deleteMessage(from, awsMsg.receiptHandle());
    }

    private void deleteMessage(JMSQueue from, String receiptHandle) {
        sqsClient.deleteMessage(DeleteMessageRequest.builder()
                .queueUrl(from.getName())
                .receiptHandle(receiptHandle)
                .build());
    }
}
