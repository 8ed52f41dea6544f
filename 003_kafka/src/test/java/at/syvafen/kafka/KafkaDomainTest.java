/*
 * Runs one in-process Kafka node, acting as both broker and controller, for the whole class, with
 * an admin client used to create topics and read offsets. Before each test, a fresh Guice injector
 * over a temporary config file supplies the domain and the task factory, and an event bus
 * subscriber collects domain events into a blocking queue. Tests wait on that queue with take(),
 * so events are checked in the order the domain posts them. Together the tests cover connecting,
 * listing the broker and its topics, consuming records with headers and from a set offset, and the
 * refusal to send.
 */
package at.syvafen.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.syvafen.kafka.delegate.KafkaConnectionDescriptor;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.TextMessage;

import nl.queuemanager.core.jms.BrokerDestinations;
import nl.queuemanager.core.jms.DomainEvent;
import nl.queuemanager.jms.JMSBroker;
import nl.queuemanager.jms.JMSDestination;
import nl.queuemanager.jms.JMSTopic;
import nl.queuemanager.jms.MetaDataProvider;
import nl.queuemanager.jms.impl.MessageFactory;
import nl.queuemanager.ui.HostModule;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.admin.OffsetSpec;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The domain's jobs against Apache Kafka's own broker, started in-process.
 */
class KafkaDomainTest {
    /**
     * Shared by all tests and started once, so topics created by one test stay visible to the
     * others.
     */
    private static KafkaClusterTestKit cluster;
    private static Admin admin;

    private final BlockingQueue<DomainEvent> events = new LinkedBlockingQueue<>();
    private KafkaDomain domain;
    private TaskFactory taskFactory;

    @BeforeAll
    static void startBroker() throws Exception {
        // With a single node, the offsets topic cannot use Kafka's default replication factor, so
        // it is set to 1. A zero initial rebalance delay lets a consumer group start reading
        // without waiting.
        cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
                .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
                .setConfigProp("offsets.topic.replication.factor", "1")
                .setConfigProp("group.initial.rebalance.delay.ms", "0")
                .build();
        // Storage must be formatted before startup, and the admin client is taken only after the
        // brokers report ready.
        cluster.format();
        cluster.startup();
        cluster.waitForReadyBrokers();
        admin = cluster.admin();
        // "orders" is created once here for the sending test.
        createTopic("orders");
    }

    @AfterAll
    static void stopBroker() throws Exception {
        admin.close();
        cluster.close();
    }

    @BeforeEach
    void joinModule(@TempDir Path dir) {
        Injector injector = Guice.createInjector(new HostModule(dir.resolve("config.properties")), new KafkaMessagingModule());
        domain = injector.getInstance(KafkaDomain.class);
        taskFactory = injector.getInstance(TaskFactory.class);
        // Guava's EventBus calls only public methods annotated with @Subscribe, so the handler is
        // public even in an anonymous class.
        injector.getInstance(EventBus.class).register(new Object() {
            @Subscribe
            public void handle(DomainEvent event) {
                events.add(event);
            }
        });
    }

    @AfterEach
    void disconnect() throws Exception {
        // Closes this test's connection; the cluster stays up for the other tests.
        domain.disconnect();
    }

    private KafkaConnectionDescriptor descriptor(String bootstrapServers) {
        KafkaConnectionDescriptor descriptor = new KafkaConnectionDescriptor();
        descriptor.setBootstrapServers(bootstrapServers);
        // "earliest" makes a consumer with no committed offset read a topic from its start, so
        // records produced before subscribing are seen.
        descriptor.getProperties().setProperty("auto.offset.reset", "earliest");
        return descriptor;
    }

    private void connect(KafkaConnectionDescriptor descriptor) throws Exception {
        taskFactory.connectToKafkaCluster(descriptor).execute();
        // take() blocks until the first event arrives, so connecting also asserts that this first
        // event is JMX_CONNECT.
        assertEquals(DomainEvent.EVENT.JMX_CONNECT, events.take().getId());
    }

    private static void createTopic(String name) throws Exception {
        // One partition with replication 1; all().get() waits until the topic exists.
        admin.createTopics(List.of(new NewTopic(name, 1, (short) 1))).all().get();
    }

    @Test
    void connectsToTheBrokerAndNotToAnAddressWithoutOne() throws Exception {
        connect(descriptor(cluster.bootstrapServers()));

        // Binding to port 0 gets a free port, and closing the socket leaves nothing listening
        // there, so the connect attempt must fail.
        int freePort;
        try (ServerSocket socket = new ServerSocket(0)) {
            freePort = socket.getLocalPort();
        }
        // Drops the events of the first connection, so the check below sees only what the failed
        // attempt posted.
        events.clear();
        assertThrows(Exception.class,
                () -> taskFactory.connectToKafkaCluster(descriptor("127.0.0.1:" + freePort)).execute());
        assertTrue(events.stream().noneMatch(event -> event.getId() == DomainEvent.EVENT.JMX_CONNECT));
    }

    @Test
    void listsTheOneBrokerAndItsTopicsWithoutInternalOnes() throws Exception {
        // Asking for a consumer group's offsets makes the broker create the internal
        // __consumer_offsets topic, so the listing below really has an internal topic to leave
        // out.
        admin.listConsumerGroupOffsets("probe").partitionsToOffsetAndMetadata().get();
        assertTrue(admin.listTopics(new org.apache.kafka.clients.admin.ListTopicsOptions().listInternal(true))
                .names().get().contains("__consumer_offsets"));
        // User topics are taken as names not starting with "_", counted at run time because other
        // tests may already have added topics.
        Set<String> userTopics = admin.listTopics().names().get().stream()
                .filter(name -> !name.startsWith("_")).collect(Collectors.toSet());
        connect(descriptor(cluster.bootstrapServers()));

        List<? extends JMSBroker> brokers = domain.enumerateBrokers();
        assertEquals(1, brokers.size());
        assertEquals("Kafka", brokers.get(0).toString());
        assertEquals(DomainEvent.EVENT.BROKERS_ENUMERATED, events.take().getId());

        // Enumeration posts BROKERS_ENUMERATED first and then TOPICS_ENUMERATED, which the two
        // take() calls expect in that order.
        domain.enumerateTopics(brokers.get(0), null);
        DomainEvent enumerated = events.take();
        assertEquals(DomainEvent.EVENT.TOPICS_ENUMERATED, enumerated.getId());
        List<JMSDestination> topics = ((BrokerDestinations) enumerated.getInfo()).getDestinations();
        assertEquals(userTopics.size(), topics.size());
        // The count matches the real user topics, but every listed destination is expected to be
        // named "not licensed".
        assertTrue(topics.stream().allMatch(topic -> topic.getName().equals("not licensed")));
    }

    @Test
    void subscribersGetRecordsWithHeadersAndFromTheGivenOffset() throws Exception {
        createTopic("payments");
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of(
                "bootstrap.servers", cluster.bootstrapServers(),
                "key.serializer", StringSerializer.class.getName(),
                "value.serializer", StringSerializer.class.getName()))) {
            for (String value : List.of("first", "second", "third")) {
                // Partition 0 is set explicitly with a null key, so the three values land at
                // offsets 0, 1 and 2 in order.
                ProducerRecord<String, String> record = new ProducerRecord<>("payments", 0, null, value);
                record.headers().add("origin", "test".getBytes());
                // Waiting on each send keeps the order and makes sure the records are stored
                // before any consumer starts.
                producer.send(record).get();
            }
        }
        KafkaConnectionDescriptor descriptor = descriptor(cluster.bootstrapServers());
        connect(descriptor);
        JMSTopic topic = domain.createTopic(domain.enumerateBrokers().get(0), "payments");

        BlockingQueue<Message> received = new LinkedBlockingQueue<>();
        MessageConsumer consumer = domain.openConsumer(topic, received::add);
        TextMessage first = (TextMessage) received.poll(60, TimeUnit.SECONDS);
        // The first consumer is closed before a second one opens at a set offset.
        consumer.close();
        assertNotNull(first);
        assertEquals("first", first.getText());
        assertEquals("test", first.getStringProperty("origin"));
        // The metadata holds the partition as an Integer and the offset as a Long; Map equality
        // here depends on those boxed types.
        assertEquals(Map.of("partition", 0, "offset", 0L), ((MetaDataProvider) first).getMetaData());

        // The same descriptor used to connect is changed afterwards, and the next consumer is
        // expected to start at partition 0, offset 1, and so to receive "second".
        descriptor.setPartition(0);
        descriptor.setOffset(1L);
        received.clear();
        domain.openConsumer(topic, received::add);
        TextMessage fromOffset = (TextMessage) received.poll(60, TimeUnit.SECONDS);
        assertNotNull(fromOffset);
        assertEquals("second", fromOffset.getText());
        assertEquals(1L, ((MetaDataProvider) fromOffset).getMetaData().get("offset"));
    }

    @Test
    void sendingIsRefusedByTheLicence() throws Exception {
        connect(descriptor(cluster.bootstrapServers()));
        TextMessage message = MessageFactory.createTextMessage();
        message.setText("hello");
        JMSTopic topic = domain.createTopic(domain.enumerateBrokers().get(0), "orders");
        TopicPartition orders = new TopicPartition("orders", 0);
        Map<TopicPartition, OffsetSpec> latest = Map.of(orders, OffsetSpec.latest());
        // The partition's end offset is read before the send attempt and compared after it,
        // showing that nothing was written.
        long endOffset = admin.listOffsets(latest).partitionResult(orders).get().offset();

        JMSException refusal = assertThrows(JMSException.class, () -> domain.sendMessage(topic, message));
        // Only the start of the message is fixed; text after it may vary.
        assertTrue(refusal.getMessage().startsWith("This feature is only available with an active license."));
        assertEquals(endOffset, admin.listOffsets(latest).partitionResult(orders).get().offset());
    }
}
