/*
 * Base for AWS queues and topics. Each keeps its broker, an attribute map and a URI derived from
 * the identifier through Helper.format. Subclasses only supply the separator used to cut the
 * display name out of that URI. Equality compares name and type, and ordering compares names
 * ignoring case.
 */
package at.syvafen.aws.delegate;

import at.syvafen.common.util.Helper;

import java.util.Map;

import nl.queuemanager.jms.JMSBroker;
import nl.queuemanager.jms.JMSDestination;

public abstract class AwsDestination implements JMSDestination {
    private final Map<String, String> attributes;
    private final String destinationUri;
    private final JMSBroker awsBroker;

    public AwsDestination(JMSBroker broker, Map<String, String> attributes, String uniqueIdentifier) {
        this.awsBroker = broker;
        this.attributes = attributes;
        this.destinationUri = Helper.format(uniqueIdentifier);
    }

    @Override
    public String toString() {
        return getLastSplitPart(this.getDestinationUri());
    }

    String getLastSplitPart(String input) {
        // String.split treats the separator as a regular expression, so subclasses must return a
        // pattern. With separator / the input a/b/orders yields orders. Input made only of
        // separators yields an empty array, hence the empty-string fallback.
        String[] parts = input.split(this.getSplitChar());
        return parts.length > 0 ? parts[parts.length - 1] : "";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JMSDestination
                && this.getName().equals(((JMSDestination) o).getName())
                && this.getType().equals(((JMSDestination) o).getType());
    }

    @Override
    public int hashCode() {
        return this.getDestinationUri().hashCode();
    }

    @Override
    public int compareTo(JMSDestination o) {
        return this.getName().compareToIgnoreCase(o.getName());
    }

    protected abstract String getSplitChar();

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public String getDestinationUri() {
        return destinationUri;
    }

    public JMSBroker getAwsBroker() {
        return awsBroker;
    }
}
