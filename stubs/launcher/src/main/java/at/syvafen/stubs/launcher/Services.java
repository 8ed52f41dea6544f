/*
 * Kafka's defaults ask for three replicas of the offsets, transaction and share-state topics, and
 * two in sync, which a one-node cluster cannot supply, so each setting is lowered to one.
 */
package at.syvafen.stubs.launcher;

import at.syvafen.stubs.sns.SnsServer;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.metadata.storage.Formatter;
import org.apache.kafka.server.common.MetadataVersion;
import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.QueueAttributeName;

/**
 * Stand-in for the services a plug-in talks to, started on loopback for a run of the launcher:
 * ElasticMQ and the SNS stand-in for AWS, Apache Kafka's own broker (KRaft) for Kafka, each with a
 * few destinations to look at.
 */
final class Services {
    private Services() {
    }

    static List<AutoCloseable> startAws() throws Exception {
        System.setProperty("aws.endpointUrlSqs", "http://127.0.0.1:9324");
        System.setProperty("aws.endpointUrlSns", "http://127.0.0.1:" + SnsServer.DEFAULT_PORT);
        System.setProperty("aws.accessKeyId", "local");
        System.setProperty("aws.secretAccessKey", "local");
        SQSRestServer sqs = SQSRestServerBuilder.withInterface("127.0.0.1").withPort(9324).start();
        sqs.waitUntilStarted();
        try (SqsClient client = SqsClient.builder().region(Region.US_EAST_1).build()) {
            queue(client, "orders", "order 1", "order 2", "order 3");
            queue(client, "invoices", "invoice 1");
            queue(client, "empty");
            queue(client, "payments.fifo", "payment 1");
        }
        SnsServer sns = SnsServer.start(SnsServer.DEFAULT_PORT, 100, List.of("notifications", "alerts", "audit.fifo"));
        System.out.println("SNS topics are arn:aws:sns:<region, e.g. us-east-1>:000000000000:<topic>");
        return List.of(sqs::stopAndWait, sns);
    }

    private static void queue(SqsClient client, String name, String... bodies) {
        boolean fifo = name.endsWith(".fifo");
        String url = client.createQueue(b -> b.queueName(name)
                .attributes(fifo ? Map.of(QueueAttributeName.FIFO_QUEUE, "true",
                        QueueAttributeName.CONTENT_BASED_DEDUPLICATION, "true") : Map.of())).queueUrl();
        for (String body : bodies) {
            client.sendMessage(b -> b.queueUrl(url).messageBody(body).messageGroupId(fifo ? "launcher" : null));
        }
        System.out.println("SQS queue " + url + " holds " + bodies.length + " messages");
    }

    static AutoCloseable startKafka() throws Exception {
        String dir = Files.createTempDirectory("kafka-launcher").toString();
        Map<String, String> props = new HashMap<>();
        props.put("process.roles", "broker,controller");
        props.put("node.id", "1");
        props.put("controller.quorum.voters", "1@127.0.0.1:9093");
        props.put("listeners", "PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093");
        props.put("advertised.listeners", "PLAINTEXT://localhost:9092");
        props.put("controller.listener.names", "CONTROLLER");
        props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        props.put("log.dirs", dir);
        props.put("offsets.topic.replication.factor", "1");
        props.put("transaction.state.log.replication.factor", "1");
        props.put("transaction.state.log.min.isr", "1");
        props.put("share.coordinator.state.topic.replication.factor", "1");
        props.put("share.coordinator.state.topic.min.isr", "1");
        // By default Kafka holds a new consumer group's first rebalance for three seconds; zero
        // lets a consumer receive its partitions at once.
        props.put("group.initial.rebalance.delay.ms", "0");
        new Formatter().setPrintStream(System.out).setNodeId(1).setClusterId(Uuid.randomUuid().toString())
                .setDirectories(List.of(dir)).setMetadataLogDirectory(dir).setControllerListenerName("CONTROLLER")
                .setReleaseVersion(MetadataVersion.LATEST_PRODUCTION).run();
        KafkaRaftServer broker = new KafkaRaftServer(new KafkaConfig(props), Time.SYSTEM);
        broker.startup();
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", "localhost:9092"))) {
            admin.createTopics(List.of(new NewTopic("orders", 1, (short) 1), new NewTopic("payments", 1, (short) 1),
                    new NewTopic("audit", 1, (short) 1))).all().get();
        }
        System.out.println("Kafka broker listening on localhost:9092 with topics orders, payments, audit");
        return () -> {
            broker.shutdown();
            broker.awaitShutdown();
        };
    }
}
