/*
 * Starts both servers at most once, with start synchronized and a non-null sns field marking a
 * finished start. It then gives static access to the servers, plus helpers that create a queue
 * filled with given bodies and read a queue's approximate message count. Tests must call start
 * before queue, count, sns or sqs; until then those find null fields.
 */
package at.syvafen.aws;

import at.syvafen.stubs.sns.SnsServer;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.elasticmq.rest.sqs.SQSRestServerBuilder;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.model.QueueAttributeName;

/**
 * SQS (ElasticMQ) and the SNS stand-in on free loopback ports, started once per test JVM, with the
 * AWS SDK pointed at them through its own system properties.
 */
public final class AwsServices {
    public static final List<String> TOPICS = List.of("orders", "alerts", "events.fifo");
    private static SnsServer sns;
    private static SqsClient sqs;

    private AwsServices() {
    }

    public static synchronized void start() throws IOException {
        if (sns != null) {
            return;
        }
        // ElasticMQ binds to loopback on a free port. waitUntilStarted blocks until it listens, so
        // the port is known before the endpoint property is built from it.
        int sqsPort = SQSRestServerBuilder.withInterface("127.0.0.1").withDynamicPort().start()
                .waitUntilStarted().localAddress().getPort();
        sns = SnsServer.start(0, 2, TOPICS);
        // The endpoints and test keys must be in place before the SqsClient below is built, since
        // the SDK reads these system properties when an SQS or SNS client is built without
        // explicit settings.
        System.setProperty("aws.endpointUrlSqs", "http://127.0.0.1:" + sqsPort);
        System.setProperty("aws.endpointUrlSns", "http://127.0.0.1:" + sns.getPort());
        System.setProperty("aws.accessKeyId", "test");
        System.setProperty("aws.secretAccessKey", "test");
        sqs = SqsClient.builder().region(Region.US_EAST_1).build();
    }

    public static SnsServer sns() {
        return sns;
    }

    public static SqsClient sqs() {
        return sqs;
    }

    /**
     * Creates a queue holding the given bodies and returns its URL.
     */
    public static String queue(String name, String... bodies) {
        // A name ending in ".fifo", such as "send.fifo", gets the FIFO attribute, which SQS
        // requires together with that suffix for FIFO queues.
        Map<QueueAttributeName, String> attributes = name.endsWith(".fifo")
                ? Map.of(QueueAttributeName.FIFO_QUEUE, "true") : Map.of();
        String url = sqs.createQueue(b -> b.queueName(name).attributes(attributes)).queueUrl();
        for (String body : bodies) {
            sqs.sendMessage(b -> b.queueUrl(url).messageBody(body));
        }
        return url;
    }

    public static int count(String queueUrl) {
        // SQS returns the count as an approximate value in string form, which is parsed into an
        // int.
        return Integer.parseInt(sqs.getQueueAttributes(b -> b.queueUrl(queueUrl)
                .attributeNames(QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES)).attributes()
                .get(QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES));
    }
}
