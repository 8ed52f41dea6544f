/*
 * Answers like Amazon SNS only for ListTopics and Publish, and any other action gets
 * InvalidAction; it does not verify request signatures, and published messages are only kept in
 * memory, never delivered to subscribers.
 */
package at.syvafen.stubs.sns;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Amazon SNS on loopback. It speaks the AWS query protocol of the two calls the AWS
 * plug-in makes: ListTopics, a page at a time, and Publish, with message attributes and the FIFO
 * group and deduplication ids. It holds the topics it was started with (names ending in ".fifo"
 * are FIFO topics), refuses a publish to any other topic as the service does, and logs and keeps
 * what it received.
 */
public final class SnsServer implements AutoCloseable {
    public static final int DEFAULT_PORT = 9911;
    private static final String NAMESPACE = "http://sns.amazonaws.com/doc/2010-03-31/";
    private static final String ACCOUNT = "000000000000";
    private static final Pattern REGION = Pattern.compile("Credential=[^/]+/[^/]+/([^/]+)/sns/");
    private static final Logger log = Logger.getLogger(SnsServer.class.getName());

    /**
     * One message received by Publish; attribute values are kept as sent (binary ones in Base64).
     */
    public record Published(String topicArn, String message, String groupId, String deduplicationId,
            Map<String, String> attributes) {
    }

    private final HttpServer server;
    private final List<String> topics;
    private final int pageSize;
    private final List<Published> published = new CopyOnWriteArrayList<>();

    private SnsServer(int port, int pageSize, List<String> topics) throws IOException {
        this.topics = List.copyOf(topics);
        this.pageSize = pageSize;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        log.info("SNS stand-in listening on http://127.0.0.1:" + getPort() + " with topics " + topics);
    }

    /**
     * Starts the stand-in on the loopback port (0 takes a free one), listing pageSize topics per
     * ListTopics page.
     */
    public static SnsServer start(int port, int pageSize, List<String> topics) throws IOException {
        return new SnsServer(port, pageSize, topics);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public List<Published> getPublished() {
        return List.copyOf(published);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (exchange.getRequestURI().getRawQuery() != null) {
            params.putAll(parse(exchange.getRequestURI().getRawQuery()));
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher region = REGION.matcher(authorization == null ? "" : authorization);
        String arnPrefix = "arn:aws:sns:" + (region.find() ? region.group(1) : "us-east-1") + ":" + ACCOUNT + ":";
        String action = params.getOrDefault("Action", "");
        switch (action) {
            case "ListTopics" -> listTopics(exchange, params, arnPrefix);
            case "Publish" -> publish(exchange, params, arnPrefix);
            default -> error(exchange, 400, "InvalidAction", "The action " + action + " is not valid for this endpoint.");
        }
    }

    private void listTopics(HttpExchange exchange, Map<String, String> params, String arnPrefix) throws IOException {
        // The token is the plain index of the next topic, where SNS hands out an opaque one: with
        // a page size of 2 and three topics, the first page returns token 2.
        int from = Integer.parseInt(params.getOrDefault("NextToken", "0"));
        int to = Math.min(from + pageSize, topics.size());
        StringBuilder members = new StringBuilder();
        for (String topic : topics.subList(from, to)) {
            members.append("<member><TopicArn>").append(arnPrefix).append(xml(topic)).append("</TopicArn></member>");
        }
        String nextToken = to < topics.size() ? "<NextToken>" + to + "</NextToken>" : "";
        log.info("ListTopics from " + from + ": " + (to - from) + " topics");
        respond(exchange, 200, "<ListTopicsResponse xmlns=\"" + NAMESPACE + "\"><ListTopicsResult><Topics>" + members
                + "</Topics>" + nextToken + "</ListTopicsResult>" + metadata() + "</ListTopicsResponse>");
    }

    private void publish(HttpExchange exchange, Map<String, String> params, String arnPrefix) throws IOException {
        String topicArn = params.getOrDefault("TopicArn", "");
        String name = topicArn.startsWith(arnPrefix) ? topicArn.substring(arnPrefix.length()) : "";
        if (!topics.contains(name)) {
            error(exchange, 404, "NotFound", "Topic does not exist");
            return;
        }
        String message = params.get("Message");
        String groupId = params.get("MessageGroupId");
        if (message == null || message.isEmpty()) {
            error(exchange, 400, "InvalidParameter", "Invalid parameter: Empty message");
            return;
        }
        // Unlike SNS, a FIFO publish without MessageDeduplicationId is accepted, and the message
        // size limit is not enforced.
        if (name.endsWith(".fifo") && groupId == null) {
            error(exchange, 400, "InvalidParameter",
                    "Invalid parameter: The MessageGroupId parameter is required for FIFO topics");
            return;
        }
        Map<String, String> attributes = new LinkedHashMap<>();
        for (int i = 1; params.containsKey("MessageAttributes.entry." + i + ".Name"); i++) {
            String entry = "MessageAttributes.entry." + i + ".";
            String value = params.getOrDefault(entry + "Value.StringValue", params.get(entry + "Value.BinaryValue"));
            attributes.put(params.get(entry + "Name"), value);
        }
        Published received = new Published(topicArn, message, groupId, params.get("MessageDeduplicationId"), attributes);
        published.add(received);
        log.info("Publish received: " + received);
        // The sequence number counts the messages received on all topics, so the third publish
        // overall gives 3, where SNS assigns a large non-consecutive number.
        String sequence = name.endsWith(".fifo") ? "<SequenceNumber>" + published.size() + "</SequenceNumber>" : "";
        respond(exchange, 200, "<PublishResponse xmlns=\"" + NAMESPACE + "\"><PublishResult><MessageId>"
                + UUID.randomUUID() + "</MessageId>" + sequence + "</PublishResult>" + metadata() + "</PublishResponse>");
    }

    private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
        log.info("Refused: " + code + " " + message);
        respond(exchange, status, "<ErrorResponse xmlns=\"" + NAMESPACE + "\"><Error><Type>Sender</Type><Code>" + code
                + "</Code><Message>" + xml(message) + "</Message></Error><RequestId>" + UUID.randomUUID()
                + "</RequestId></ErrorResponse>");
    }

    private static String metadata() {
        return "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata>";
    }

    private static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
