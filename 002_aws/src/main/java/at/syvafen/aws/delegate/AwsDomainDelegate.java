/*
 * Exposes Amazon SQS queues and SNS topics through the queue manager's JMS-style operations,
 * treating each non-global region as a broker. connect stores the descriptor and a credentials
 * provider, and getSqsClient and getSnsClient bind that provider into each client they build.
 * Those clients are cached per region until disconnect closes and clears them, so connect should
 * run before any client is created. Listing, browsing, sending, forwarding and purging each pick
 * the client for the destination broker's region and then call the SDK directly or go through
 * AwsSqsMessageHelper and AwsMessageConverter. Results and state changes are reported through the
 * event dispatcher.
 */
package at.syvafen.aws.delegate;

import at.syvafen.common.util.Helper;

import com.google.common.eventbus.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

import nl.queuemanager.core.configuration.CoreConfiguration;
import nl.queuemanager.core.jms.BrokerDestinations;
import nl.queuemanager.core.jms.DomainEvent;
import nl.queuemanager.core.jms.DomainEvent.EVENT;
import nl.queuemanager.core.jms.JMSFeature;
import nl.queuemanager.core.util.Credentials;
import nl.queuemanager.jms.JMSBroker;
import nl.queuemanager.jms.JMSDestination;
import nl.queuemanager.jms.JMSQueue;
import nl.queuemanager.jms.JMSTopic;
import nl.queuemanager.jms.impl.DestinationFactory;

import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.sns.SnsClient;
import software.amazon.awssdk.services.sns.SnsClientBuilder;
import software.amazon.awssdk.services.sns.model.ListTopicsRequest;
import software.amazon.awssdk.services.sns.model.ListTopicsResponse;
import software.amazon.awssdk.services.sns.model.MessageAttributeValue;
import software.amazon.awssdk.services.sns.model.PublishRequest;
import software.amazon.awssdk.services.sns.model.PublishResponse;
import software.amazon.awssdk.services.sns.model.Topic;
import software.amazon.awssdk.services.sqs.SqsClient;
import software.amazon.awssdk.services.sqs.SqsClientBuilder;
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesRequest;
import software.amazon.awssdk.services.sqs.model.GetQueueAttributesResponse;
import software.amazon.awssdk.services.sqs.model.ListQueuesRequest;
import software.amazon.awssdk.services.sqs.model.ListQueuesResponse;
import software.amazon.awssdk.services.sqs.model.MessageSystemAttributeName;
import software.amazon.awssdk.services.sqs.model.QueueAttributeName;

public class AwsDomainDelegate {
	private final Logger log;
	private final CoreConfiguration config;
	/**
	 * Receives each domain event raised here together with its payload, which is null for connect
	 * and disconnect events.
	 */
	private final BiConsumer<EVENT, Object> eventDispatcher;
	/**
	 * Set by connect; enumerateMessages reads its browsing visibility timeouts, so browsing
	 * depends on connect having run.
	 */
	private AwsConnectionDescriptor descriptor;
	private Map<JMSDestination, MessageConsumer> consumers = new HashMap<>();
	private Map<Region, SqsClient> regionToSqsClient = new HashMap<>();
	private Map<Region, SnsClient> regionToSnsClient = new HashMap<>();
	private AwsBroker currentBroker;
	/**
	 * Obtained in connect from the descriptor. Clients built afterwards capture it, which is why
	 * connect closes the existing clients before replacing it.
	 */
	private AwsCredentialsProvider credentialsProvider;

	public AwsDomainDelegate(CoreConfiguration config, EventBus eventBus, BiConsumer<DomainEvent.EVENT, Object> eventDispatcher) {
		this.log = Logger.getLogger(getClass().getName());
		this.config = config;
		this.eventDispatcher = eventDispatcher;
		Helper.initialize(config);
	}

	/**
	 * Old clients are closed first so that no cached client keeps the previous credentials. The
	 * descriptor is stored only after a provider was obtained, so a failure there leaves the
	 * previous descriptor in place.
	 */
	public void connect(AwsConnectionDescriptor descriptor) throws IOException {
		disconnect();
		credentialsProvider = AwsCredentialsManager.getCredentialsProvider(descriptor);
		this.descriptor = descriptor;
		eventDispatcher.accept(EVENT.JMX_CONNECT, null);
	}

	/**
	 * Closes and forgets the cached clients for every region; the next call that needs a client
	 * builds a new one on demand.
	 */
	public void disconnect() throws IOException {
		closeSqsClients();
		closeSnsClients();
		eventDispatcher.accept(EVENT.JMX_DISCONNECT, null);
	}

	public void enumerateQueues(JMSBroker broker, String filter) throws Exception {
		List<JMSQueue> queueList = getQueueList(broker, filter);
		eventDispatcher.accept(EVENT.QUEUES_ENUMERATED, new BrokerDestinations(broker, queueList));
	}

	/**
	 * Pages through ListQueues with at most 100 URLs per page and follows nextToken until none is
	 * returned. Each queue's message count is fetched in parallel. An SdkException on any page or
	 * attribute call is logged, and the queues collected so far are returned, so callers get a
	 * partial or empty list rather than an error.
	 */
	public List<JMSQueue> getQueueList(JMSBroker broker, String filter) throws SdkException {
		// Synchronized because the parallel stream below adds from several threads; the resulting
		// order follows completion, not listing order.
		List<JMSQueue> queueList = Collections.synchronizedList(new ArrayList<JMSQueue>());

		String nextToken = null;
		// The broker must be an AwsBroker; its region selects the cached client.
		SqsClient sqsClient = getSqsClient(((AwsBroker) broker).getRegion());
		try {
			do {
				ListQueuesRequest listQueuesRequest = ListQueuesRequest.builder().queueNamePrefix(filter).nextToken(nextToken).maxResults(100).build();
				ListQueuesResponse listQueuesResponse = sqsClient.listQueues(listQueuesRequest);
				nextToken = listQueuesResponse.nextToken();
				listQueuesResponse.queueUrls().parallelStream().forEach(url -> processQueue(sqsClient, url, broker, queueList));
			} while (nextToken != null);
		} catch (SdkException e) {
			log.log(Level.WARNING, "Error getting queue list", e);
		}
		return queueList;
	}

	/**
	 * Requests only the approximate message count, then wraps the URL and the string-keyed
	 * attributes in an AwsSqsQueue that is appended to queueList.
	 */
	private void processQueue(SqsClient sqsClient, String url, JMSBroker broker, List<JMSQueue> queueList) {
		GetQueueAttributesRequest request = GetQueueAttributesRequest.builder().queueUrl(url)
				.attributeNames(QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES).build();
		GetQueueAttributesResponse attributes = sqsClient.getQueueAttributes(request);
		Map<String, String> attributesMap = attributes.attributes().entrySet().stream()
				.collect(Collectors.toMap(entry -> entry.getKey().toString(), Map.Entry::getValue));
		JMSQueue queue = new AwsSqsQueue(broker, attributesMap, url);
		queueList.add(queue);
	}

	public JMSTopic createTopic(JMSBroker broker, String topicName) {
		return DestinationFactory.createTopic(broker, topicName);
	}

	public JMSQueue createQueue(JMSBroker broker, String queueName) {
		return DestinationFactory.createQueue(broker, queueName);
	}

	/**
	 * Reads the queue's approximate count three times and keeps the largest, because an
	 * approximate count can differ between reads; for example, readings 4, 0 and 5 mean 5 messages
	 * are requested from the helper. A maximum of 0 returns an empty enumeration without receiving
	 * anything. Otherwise the helper browses with the descriptor's visibility timeouts, and the
	 * results are wrapped as read-only text messages.
	 */
	public Enumeration<Message> enumerateMessages(JMSQueue queue) throws Exception {
		AwsSqsQueue awsQueue = (AwsSqsQueue) queue;
		SqsClient sqsClient = getSqsClient(((AwsBroker) queue.getBroker()).getRegion());
		AwsSqsMessageHelper sqsHelper = new AwsSqsMessageHelper(sqsClient);
		List<JMSQueue> queueList = new ArrayList<>();
		int maxMessageCount = 0;
		AwsSqsQueue refreshedQueue = null;
		for (int i = 0; i < 3; i++) {
			queueList.clear();
			processQueue(sqsClient, awsQueue.getDestinationUri(), awsQueue.getBroker(), queueList);
			// processQueue appends exactly one queue to the just-cleared list, so index 0 is the
			// fresh snapshot; the last snapshot supplies the URL used for browsing.
			refreshedQueue = (AwsSqsQueue) queueList.get(0);
			int currentMessageCount = refreshedQueue.getMessageCount();
			if (currentMessageCount > maxMessageCount) {
				maxMessageCount = currentMessageCount;
			}
		}

		if (maxMessageCount > 0) {
			Set<software.amazon.awssdk.services.sqs.model.Message> allMessages = sqsHelper.browseMessages(maxMessageCount,
					refreshedQueue.getDestinationUri(), descriptor.getBrowsingVisibilityTimeout(),
					descriptor.getBrowsingResetVisibilityTimeout());
			return Collections.enumeration(AwsMessageConverter.convertSqsMessages(allMessages));
		} else {
			return Collections.emptyEnumeration();
		}
	}

	public MessageConsumer openConsumer(JMSDestination destination, MessageListener listener) throws JMSException {
		throw new UnsupportedOperationException("Not supported");
	}

	/**
	 * Queues go to SQS through the helper; any other destination is cast to JMSTopic and published
	 * through SNS.
	 */
	public void sendMessage(JMSDestination destination, Message jmsMessageToSend) throws JMSException {
		if (destination instanceof JMSQueue) {
			sendMessageToQueue((JMSQueue) destination, jmsMessageToSend);
		} else {
			sendMessageToTopic((JMSTopic) destination, jmsMessageToSend);
		}
	}

	private void sendMessageToQueue(JMSQueue destination, Message jmsMessageToSend) throws JMSException {
		SqsClient sqsClient = getSqsClient(((AwsBroker) destination.getBroker()).getRegion());
		AwsSqsMessageHelper sqsHelper = new AwsSqsMessageHelper(sqsClient);
		sqsHelper.sendMessage(destination, jmsMessageToSend);
	}

	/**
	 * Publishes the text body to the SNS topic whose ARN is the destination name, with JMS
	 * properties as message attributes. The group and deduplication IDs are read from the matching
	 * properties. On a FIFO topic, an ID that is absent, empty or the literal text null is
	 * replaced by a random UUID. In every other case the property is removed from the attributes,
	 * and its value, possibly null, is set as the request field instead.
	 */
	private void sendMessageToTopic(JMSTopic destination, Message jmsMessageToSend) throws JMSException {
		SnsClient snsClient = getSnsClient(((AwsBroker) destination.getBroker()).getRegion());
		Map<String, MessageAttributeValue> attributes = AwsMessageConverter
				.propertiesToSnsMessageAttributes(jmsMessageToSend);

		String topicArn = destination.getName();
		boolean fifo = topicArn.endsWith(".fifo");
		// getSnsTypedAttributeValue returns a Double for Number and byte[] for Binary attributes,
		// so a non-string group ID property makes this cast throw ClassCastException.
		String groupId = (String) AwsMessageConverter
				.getSnsTypedAttributeValue(attributes.get(MessageSystemAttributeName.MESSAGE_GROUP_ID.toString()));
		// For example, topic orders.fifo with no group property gets a random UUID group, while a
		// standard topic passes on whatever value was read, even null.
		if (fifo && (groupId == null || groupId.isEmpty() || groupId.equals("null"))) {
			groupId = UUID.randomUUID().toString();
		} else {
			attributes.remove(MessageSystemAttributeName.MESSAGE_GROUP_ID.toString());
		}
		String deduplicationId = (String) AwsMessageConverter
				.getSnsTypedAttributeValue(attributes.get(MessageSystemAttributeName.MESSAGE_DEDUPLICATION_ID.toString()));
		if (fifo && (deduplicationId == null || deduplicationId.isEmpty() || deduplicationId.equals("null"))) {
			deduplicationId = UUID.randomUUID().toString();
		} else {
			attributes.remove(MessageSystemAttributeName.MESSAGE_DEDUPLICATION_ID.toString());
		}
		String body = AwsMessageConverter.getMessageBody(jmsMessageToSend);
		// Checked after the attributes are built, so an empty text body fails only here; a
		// non-text message has already failed inside getMessageBody.
		if (body == null || body.isEmpty()) {
			throw new JMSException("Message body is empty. This is not allowed.");
		}
		PublishRequest request = PublishRequest.builder().topicArn(topicArn).message(body)
				.messageDeduplicationId(deduplicationId).messageGroupId(groupId).messageAttributes(attributes).build();
		PublishResponse result = snsClient.publish(request);
		log.fine(result.messageId() + " Message sent. Status was " + result.sdkHttpResponse().statusCode());
	}

	/**
	 * Both ends must share a broker so that a single regional SQS client serves both; the target
	 * is cast to JMSQueue before the helper moves the one message ID.
	 */
	public void forwardMessage(JMSQueue from, JMSDestination to, String messageID) throws Exception {
		if (!from.getBroker().equals(to.getBroker())) {
			throw new IllegalArgumentException(
					"Forwarding is only supported between queues on the same broker/region!");
		}
		SqsClient sqsClient = getSqsClient(((AwsBroker) from.getBroker()).getRegion());
		AwsSqsMessageHelper sqsHelper = new AwsSqsMessageHelper(sqsClient);
		sqsHelper.forwardMessage(Collections.singleton(messageID), from, (JMSQueue) to);
	}

	/**
	 * Purges every listed queue with the client for the first queue's region, so the queues are
	 * expected to share that region; an empty list throws IndexOutOfBoundsException.
	 */
	public void deleteMessages(List<JMSQueue> queueList) throws Exception {
		SqsClient sqsClient = getSqsClient(((AwsBroker) queueList.get(0).getBroker()).getRegion());
		AwsSqsMessageHelper sqsHelper = new AwsSqsMessageHelper(sqsClient);
		sqsHelper.purgeQueues(queueList);
	}

	public void deleteMessages(JMSQueue from, List<Message> messages) throws Exception {
		SqsClient sqsClient = getSqsClient(((AwsBroker) from.getBroker()).getRegion());
		AwsSqsMessageHelper sqsHelper = new AwsSqsMessageHelper(sqsClient);
		sqsHelper.deleteMessages(from, messages);
	}

	public Credentials getCredentials(JMSBroker broker, Credentials def, Exception exception) {
		return null;
	}

	/**
	 * Records the broker as current and eagerly creates its region's SQS client, so a client build
	 * failure surfaces here before BROKER_CONNECT is dispatched.
	 */
	public void connectToBroker(JMSBroker aBroker, Credentials credentials) throws JMSException {
		if (currentBroker != null && !currentBroker.equals(aBroker)) {
			// TODO disconnect all existing consumers (1 per destination)
		}

		currentBroker = (AwsBroker) aBroker;
		getSqsClient(((AwsBroker) aBroker).getRegion());
		eventDispatcher.accept(EVENT.BROKER_CONNECT, aBroker);
	}

	public void echo(String message) {
		log.info(message);
	}

	/**
	 * Only forwarding, queue purging and the queue and topic destination types are advertised;
	 * every other feature reports false.
	 */
	public boolean isFeatureSupported(JMSFeature feature) {
		switch (feature) {
		case FORWARD_MESSAGE:
			return true;
		case QUEUE_CLEAR_MESSAGES:
			return true;
		case DESTINATION_TYPE_QUEUE:
			return true;
		case DESTINATION_TYPE_TOPIC:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Each region in the SQS service metadata, except global regions, becomes one AwsBroker; the
	 * list is also dispatched as BROKERS_ENUMERATED.
	 */
	public List<? extends JMSBroker> enumerateBrokers() throws Exception {
		List<JMSBroker> brokers = new ArrayList<>();
		SqsClient.serviceMetadata().regions().forEach(region -> {
			if (!region.isGlobalRegion()) {
				brokers.add(new AwsBroker(region));
			}
		});
		eventDispatcher.accept(EVENT.BROKERS_ENUMERATED, brokers);
		return brokers;
	}

	public void enumerateTopics(JMSBroker broker, String filter) {
		if (filter == null) {
			filter = "";
		}
		List<JMSTopic> topics = listTopics(broker, filter);

		eventDispatcher.accept(EVENT.TOPICS_ENUMERATED, new BrokerDestinations(broker, topics));
	}

	/**
	 * Follows ListTopics pagination until nextToken is null and wraps each topic ARN as an
	 * AwsSnsTopic. Any exception ends the loop and is logged, and the topics gathered so far are
	 * returned.
	 */
	private List<JMSTopic> listTopics(JMSBroker broker, String filter) {
		List<JMSTopic> topics = new ArrayList<>();
		try {
			String nextToken = null;
			do {
				ListTopicsRequest listTopicsRequest = ListTopicsRequest.builder().nextToken(nextToken).build();
				SnsClient snsClient = getSnsClient(((AwsBroker) broker).getRegion());
				ListTopicsResponse listTopicsResponse = snsClient.listTopics(listTopicsRequest);
				nextToken = listTopicsResponse.nextToken();
				for (Topic snsTopic : listTopicsResponse.topics()) {
					JMSTopic t = new AwsSnsTopic(broker, null, snsTopic.topicArn());
					topics.add(t);
				}
			} while (nextToken != null);
		} catch (Exception e) {
			log.log(Level.WARNING, "Error getting topic list", e);
		}
		return topics;
	}

	/**
	 * Returns the cached client for the region, or builds one bound to the current credentials
	 * provider and caches it for later calls.
	 */
	private SqsClient getSqsClient(Region region) {
		if (regionToSqsClient.containsKey(region)) {
			return regionToSqsClient.get(region);
		}
		SqsClient sqsClient = SqsClient.builder().region(region).credentialsProvider(credentialsProvider).build();
		regionToSqsClient.put(region, sqsClient);
		return sqsClient;
	}

	private SnsClient getSnsClient(Region region) {
		if (regionToSnsClient.containsKey(region)) {
			return regionToSnsClient.get(region);
		}
		SnsClient snsClient = SnsClient.builder().region(region).credentialsProvider(credentialsProvider).build();
		regionToSnsClient.put(region, snsClient);
		return snsClient;
	}

	/**
	 * Each client is closed before the map is cleared, so no closed client stays reachable from
	 * the cache.
	 */
	private void closeSnsClients() {
		for (SnsClient client : regionToSnsClient.values()) {
			client.close();
		}
		regionToSnsClient.clear();
	}

	private void closeSqsClients() {
		for (SqsClient client : regionToSqsClient.values()) {
			client.close();
		}
		regionToSqsClient.clear();
	}

	/**
	 * The FIFO system attribute names offered as editable properties; sendMessageToTopic reads
	 * these same two keys from the SNS attributes.
	 */
	public List<String> getPredefinedPropertyNames() {
		List<String> ret = new ArrayList<>();
		ret.add(MessageSystemAttributeName.MESSAGE_DEDUPLICATION_ID.toString());
		ret.add(MessageSystemAttributeName.MESSAGE_GROUP_ID.toString());
		return ret;
	}
}
