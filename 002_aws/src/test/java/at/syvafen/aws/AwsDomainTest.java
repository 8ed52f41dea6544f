/*
 * Exercises AwsDomain end to end against the local SQS and SNS services from AwsServices. Before
 * each test, a fresh Guice injector is built from the host module with a temporary config file and
 * the AWS module, a subscriber collects events from the event bus, and a connect task runs. Tests
 * cover broker enumeration by region, listing queues and topics, sending text messages to standard
 * and FIFO queues, and publishing to standard and FIFO topics. Arrivals are checked by reading SQS
 * directly or the list the SNS server records. Without a licence, listed destination names come
 * back as "not licensed".
 */
package at.syvafen.aws;

import static at.syvafen.aws.AwsServices.queue;
import static at.syvafen.aws.AwsServices.sqs;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.syvafen.aws.delegate.AwsBroker;
import at.syvafen.aws.delegate.AwsConnectionDescriptor;
import at.syvafen.stubs.sns.SnsServer;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import nl.queuemanager.core.jms.BrokerDestinations;
import nl.queuemanager.core.jms.DomainEvent;
import nl.queuemanager.jms.JMSBroker;
import nl.queuemanager.jms.JMSDestination;
import nl.queuemanager.jms.JMSQueue;
import nl.queuemanager.jms.impl.MessageFactory;
import nl.queuemanager.ui.HostModule;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.Message;
import software.amazon.awssdk.services.sqs.model.MessageSystemAttributeName;

class AwsDomainTest {
    /**
     * Broker for US_EAST_1, the region the shared SQS client in AwsServices is built for.
     */
    private static final AwsBroker BROKER = new AwsBroker(Region.US_EAST_1);
    /**
     * Topic ARN prefix; a topic name is appended, as in ARN + "orders".
     */
    private static final String ARN = "arn:aws:sns:us-east-1:000000000000:";

    /**
     * Events are queued here in the order they are posted. take() blocks until the next one
     * arrives, so a missing event makes a test hang rather than fail.
     */
    private final BlockingQueue<DomainEvent> events = new LinkedBlockingQueue<>();
    private AwsDomain domain;

    @BeforeAll
    static void services() throws Exception {
        // start returns at once if the services already run, so all test classes in the JVM share
        // one pair of servers.
        AwsServices.start();
    }

    @BeforeEach
    void connect(@TempDir Path dir) throws Exception {
        Injector injector = Guice.createInjector(new HostModule(dir.resolve("config.properties")), new AwsMessagingModule());
        domain = injector.getInstance(AwsDomain.class);
        injector.getInstance(EventBus.class).register(new Object() {
            @Subscribe
            public void handle(DomainEvent event) {
                events.add(event);
            }
        });
        // The check right after execute relies on the connect task having posted its disconnect
        // and connect events, in that order, by the time execute returns. Clearing the queue
        // afterwards leaves each test only its own events.
        injector.getInstance(TaskFactory.class).connectAws(new AwsConnectionDescriptor()).execute();
        assertEquals(List.of(DomainEvent.EVENT.JMX_DISCONNECT, DomainEvent.EVENT.JMX_CONNECT),
                events.stream().map(DomainEvent::getId).collect(Collectors.toList()));
        events.clear();
    }

    /**
     * Each map entry is set as an object property, keeping its Java type. For example, the Integer
     * 3 later arrives as a Number attribute.
     */
    private static TextMessage text(String body, Map<String, Object> properties) throws JMSException {
        TextMessage message = MessageFactory.createTextMessage();
        message.setText(body);
        for (Map.Entry<String, Object> property : properties.entrySet()) {
            message.setObjectProperty(property.getKey(), property.getValue());
        }
        return message;
    }

    /**
     * Long-polls for up to five seconds, asking for all system and message attributes, and takes
     * the first message. An empty receive makes get(0) throw IndexOutOfBoundsException.
     */
    private static Message receive(String queueUrl) {
        return sqs().receiveMessage(b -> b.queueUrl(queueUrl).waitTimeSeconds(5)
                .messageSystemAttributeNames(MessageSystemAttributeName.ALL).messageAttributeNames("All"))
                .messages().get(0);
    }

    @Test
    void brokersAreTheSqsRegionsWithoutGlobalOnes() throws Exception {
        List<? extends JMSBroker> brokers = domain.enumerateBrokers();

        // The expected broker count is the number of SQS regions that are not global.
        assertEquals(SqsClient.serviceMetadata().regions().stream().filter(r -> !r.isGlobalRegion()).count(), brokers.size());
        assertTrue(brokers.stream().anyMatch(broker -> broker.toString().equals("US_EAST_1")));
        assertTrue(brokers.stream().noneMatch(broker -> ((AwsBroker) broker).getRegion().isGlobalRegion()));
        assertEquals(DomainEvent.EVENT.BROKERS_ENUMERATED, events.take().getId());
    }

    @Test
    void queuesWithTheirCountsAndTopicsAreListedMasked() throws Exception {
        // Both queue names share the "listed-" prefix passed to getQueueList; one holds two
        // messages and one none. The counts are sorted before comparing, so the order of the queue
        // list does not matter.
        queue("listed-full", "a", "b");
        queue("listed-empty");

        List<JMSQueue> queues = domain.getQueueList(BROKER, "listed-");
        assertEquals(List.of(0, 2), queues.stream().map(JMSQueue::getMessageCount).sorted().collect(Collectors.toList()));
        assertTrue(queues.stream().allMatch(queue -> queue.getName().equals("not licensed")));

        // The topic list comes back as a TOPICS_ENUMERATED event whose info is a
        // BrokerDestinations, not as a return value.
        domain.enumerateTopics(BROKER, null);
        DomainEvent enumerated = events.take();
        assertEquals(DomainEvent.EVENT.TOPICS_ENUMERATED, enumerated.getId());
        List<JMSDestination> topics = ((BrokerDestinations) enumerated.getInfo()).getDestinations();
        assertEquals(AwsServices.TOPICS.size(), topics.size());
        assertTrue(topics.stream().allMatch(topic -> topic.getName().equals("not licensed")));
    }

    @Test
    void textMessagesArriveInQueuesWithTheirAttributes() throws Exception {
        String url = queue("send");
        domain.sendMessage(domain.createQueue(BROKER, url), text("hello", Map.of("color", "red", "size", 3)));
        Message received = receive(url);
        assertEquals("hello", received.body());
        assertEquals("red", received.messageAttributes().get("color").stringValue());
        // The Integer property 3 arrives typed as Number, with string value "3".
        assertEquals("Number", received.messageAttributes().get("size").dataType());
        assertEquals("3", received.messageAttributes().get("size").stringValue());

        String fifo = queue("send.fifo");
        domain.sendMessage(domain.createQueue(BROKER, fifo), text("ordered", Map.of()));
        Message ordered = receive(fifo);
        assertEquals("ordered", ordered.body());
        // The message set no group id, yet a non-empty one arrives on the FIFO queue, so the
        // domain supplies it.
        assertFalse(ordered.attributes().get(MessageSystemAttributeName.MESSAGE_GROUP_ID).isEmpty());

        // An empty body is refused with a JMSException carrying the message checked below.
        JMSException refusal = assertThrows(JMSException.class,
                () -> domain.sendMessage(domain.createQueue(BROKER, url), text("", Map.of())));
        assertEquals("Message body is empty. This is not allowed.", refusal.getMessage());
    }

    @Test
    void publishesToFifoAndStandardTopics() throws Exception {
        // On a FIFO topic, the MessageGroupId property becomes the publication's group id rather
        // than an attribute, and a deduplication id is filled in although none was given. Only
        // "color" remains as an attribute.
        domain.sendMessage(domain.createTopic(BROKER, ARN + "events.fifo"),
                text("ordered", Map.of("MessageGroupId", "group-1", "color", "blue")));
        SnsServer.Published fifo = last();
        assertEquals("ordered", fifo.message());
        assertEquals("group-1", fifo.groupId());
        assertNotNull(fifo.deduplicationId());
        assertEquals(Map.of("color", "blue"), fifo.attributes());

        domain.sendMessage(domain.createTopic(BROKER, ARN + "orders"), text("plain", Map.of("color", "green")));
        SnsServer.Published standard = last();
        assertEquals(ARN + "orders", standard.topicArn());
        assertEquals("plain", standard.message());
        // A standard topic publication carries no group id.
        assertNull(standard.groupId());
        assertEquals(Map.of("color", "green"), standard.attributes());
    }

    private static SnsServer.Published last() {
        // The latest publication is the last element of the list the SNS server records.
        List<SnsServer.Published> published = AwsServices.sns().getPublished();
        return published.get(published.size() - 1);
    }
}
