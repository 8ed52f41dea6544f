/*
 * Represents an SQS queue, identified by its URL, as a JMS queue on top of AwsDestination, with
 * the message count read from the queue attributes and the destination URI serving as queue name
 * and name.
 */
package at.syvafen.aws.delegate;

import java.util.Map;

import javax.jms.JMSException;

import nl.queuemanager.jms.JMSBroker;
import nl.queuemanager.jms.JMSDestination;
import nl.queuemanager.jms.JMSQueue;

import software.amazon.awssdk.services.sqs.model.QueueAttributeName;

public class AwsSqsQueue extends AwsDestination implements JMSQueue {

    public AwsSqsQueue(JMSBroker broker, Map<String, String> attributes, String destinationUrl) {
        super(broker, attributes, destinationUrl);
    }

    @Override
    public int getMessageCount() {
        // A missing entry gives 0 and a value such as "42" gives 42, while non-numeric text makes
        // parseInt throw.
        String value = getAttributes().get(QueueAttributeName.APPROXIMATE_NUMBER_OF_MESSAGES.toString());
        return value == null ? 0 : Integer.parseInt(value);
    }

    @Override
    public long getMessageSize() {
        // Size is not reported, always 0
        return 0;
    }

    @Override
    protected String getSplitChar() {
        // Queue URLs separate path segments with '/', unlike the ':' of topic ARNs.
        return "/";
    }

    @Override
    public String getQueueName() throws JMSException {
        return getDestinationUri();
    }

    @Override
    public JMSBroker getBroker() {
        return getAwsBroker();
    }

    @Override
    public JMSDestination.TYPE getType() {
        return JMSDestination.TYPE.QUEUE;
    }

    @Override
    public String getName() {
        return getDestinationUri();
    }
}
