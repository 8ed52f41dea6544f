/*
 * Represents an AWS region as a JMS broker. Both its display name and its sort order come from the
 * region id upper-cased, with hyphens turned into underscores.
 */
package at.syvafen.aws.delegate;

import nl.queuemanager.jms.JMSBroker;

import software.amazon.awssdk.regions.Region;

public class AwsBroker implements JMSBroker {
    private final Region region;

    public AwsBroker(Region region) {
        this.region = region;
    }

    @Override
    public String toString() {
        // For example, eu-west-1 becomes EU_WEST_1.
        return region.toString().toUpperCase().replaceAll("-","_");
    }

    @Override
    public int compareTo(JMSBroker o) {
        return toString().compareTo(o.toString());
    }

    public Region getRegion() {
        return region;
    }
}
