/*
 * Represents an SNS topic, identified by its ARN, as a JMS topic on top of AwsDestination,
 * reporting the TOPIC type and the destination URI as both topic name and name.
 */
package at.syvafen.aws.delegate;

import java.util.Map;

import javax.jms.JMSException;

import nl.queuemanager.jms.JMSBroker;
import nl.queuemanager.jms.JMSDestination;
import nl.queuemanager.jms.JMSTopic;

public class AwsSnsTopic extends AwsDestination implements JMSTopic {
    public AwsSnsTopic(JMSBroker broker, Map<String, String> attributes, String topicArn) {
        super(broker, attributes, topicArn);
    }

    @Override
    protected String getSplitChar() {
        // ARNs separate their parts with colons, so AwsDestination gets ':' here where queues
        // supply '/'.
        return ":";
    }

    @Override
    public String getTopicName() throws JMSException {
        return getDestinationUri();
    }

    @Override
    public JMSBroker getBroker() {
        return getAwsBroker();
    }

    @Override
    public JMSDestination.TYPE getType() {
        return JMSDestination.TYPE.TOPIC;
    }

    @Override
    public String getName() {
        return getDestinationUri();
    }
}
