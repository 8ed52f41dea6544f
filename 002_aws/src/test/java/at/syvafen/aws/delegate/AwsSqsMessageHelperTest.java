/*
 * Tests the SQS helper against the services that AwsServices.start() brings up once for the class.
 * Each test gets its own queue from queue(name, bodies...), which is used here as a queue URL
 * already holding the listed bodies. The test then checks browsing, forwarding, deletion and
 * purging, either by counting the queue or by reading the bodies back through the helper. Messages
 * that need a known ID are sent straight through the sqs() client, because that call returns the
 * ID.
 */
package at.syvafen.aws.delegate;

import static at.syvafen.aws.AwsServices.count;
import static at.syvafen.aws.AwsServices.queue;
import static at.syvafen.aws.AwsServices.sqs;
import static org.junit.jupiter.api.Assertions.assertEquals;

import at.syvafen.aws.AwsServices;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.jms.TextMessage;

import nl.queuemanager.jms.JMSQueue;
import nl.queuemanager.jms.impl.DestinationFactory;
import nl.queuemanager.jms.impl.MessageFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.model.Message;

class AwsSqsMessageHelperTest {
    /**
     * The broker is only used to wrap queue URLs into JMSQueue destinations for the helper calls
     * that take destinations.
     */
    private static final AwsBroker BROKER = new AwsBroker(Region.US_EAST_1);
    /**
     * JUnit builds a new instance for each test, so each test gets its own helper over the shared
     * sqs() client.
     */
    private final AwsSqsMessageHelper helper = new AwsSqsMessageHelper(sqs());

    @BeforeAll
    static void services() throws Exception {
        // Runs before any test instance exists, so the sqs() call in the helper field initializer
        // comes after the services are started.
        AwsServices.start();
    }

    /**
     * The queue URL itself serves as the destination name.
     */
    private static JMSQueue jmsQueue(String url) {
        return DestinationFactory.createQueue(BROKER, url);
    }

    /**
     * A set drops order and duplicates, so assertions compare only which bodies came back.
     */
    private static Set<String> bodies(List<Message> messages) {
        return messages.stream().map(Message::body).collect(Collectors.toSet());
    }

    @Test
    void browsingWithResetReturnsEveryMessageAndLeavesThemReceivable() {
        String url = queue("browse", "one", "two", "three");

        Set<Message> browsed = helper.browseMessages(3, url, 30, true);

        assertEquals(Set.of("one", "two", "three"), browsed.stream().map(Message::body).collect(Collectors.toSet()));
        // A count of 3 after browsing shows that browsing took none of the three messages out of
        // the queue.
        assertEquals(3, count(url));
    }

    @Test
    @Timeout(30)
    void browsingWithoutVisibilityTimeoutEndsWhenOnlyRepeatsCome() {
        String url = queue("browse-visible", "one", "two");

        // With a visibility timeout of 0, the same two messages can be received again at once. The
        // test expects browsing to stop with just those two, although 3 were asked for, and the
        // 30-second timeout fails it if it keeps polling.
        Set<Message> browsed = helper.browseMessages(3, url, 0, false);

        assertEquals(Set.of("one", "two"), browsed.stream().map(Message::body).collect(Collectors.toSet()));
    }

    @Test
    void forwardMovesExactlyTheAskedMessage() throws Exception {
        String from = queue("forward-from", "stay");
        // Sent directly rather than through queue(...) so that the message ID is known for the
        // forward call.
        String id = sqs().sendMessage(b -> b.queueUrl(from).messageBody("move")).messageId();
        String to = queue("forward-to");

        // Only the message with this ID is forwarded; "stay" is left as a control.
        helper.forwardMessage(Set.of(id), jmsQueue(from), jmsQueue(to));

        // The target holds only "move" and the source only "stay", so the message was moved rather
        // than copied.
        assertEquals(Set.of("move"), bodies(helper.getMessages(10, 0, to, 1)));
        assertEquals(Set.of("stay"), bodies(helper.getMessages(10, 0, from, 1)));
    }

    @Test
    void deletesByReceiptHandleAndById() throws Exception {
        String url = queue("delete", "by-handle");
        // A received message carries a receipt handle, which the wrapped message passes on to the
        // delete call.
        Message received = helper.getMessages(1, 30, url, 1).get(0);
        helper.deleteMessages(jmsQueue(url), List.of(new AwsReadOnlyTextMessage(received)));
        assertEquals(0, count(url));

        String first = sqs().sendMessage(b -> b.queueUrl(url).messageBody("by-id-1")).messageId();
        String second = sqs().sendMessage(b -> b.queueUrl(url).messageBody("by-id-2")).messageId();
        // "kept" is never named in the delete, so it must survive it.
        sqs().sendMessage(b -> b.queueUrl(url).messageBody("kept"));
        // These bare JMS messages have only an ID set, so this deletion has to work from message
        // IDs alone.
        TextMessage one = MessageFactory.createTextMessage();
        one.setJMSMessageID(first);
        TextMessage two = MessageFactory.createTextMessage();
        two.setJMSMessageID(second);
        helper.deleteMessages(jmsQueue(url), List.of(one, two));
        assertEquals(Set.of("kept"), bodies(helper.getMessages(10, 0, url, 1)));
    }

    @Test
    void purgeEmptiesTheQueue() {
        String url = queue("purge", "a", "b");
        // Purge takes a list of destinations; one is enough to show the queue ends empty.
        helper.purgeQueues(List.of(jmsQueue(url)));
        assertEquals(0, count(url));
    }
}
