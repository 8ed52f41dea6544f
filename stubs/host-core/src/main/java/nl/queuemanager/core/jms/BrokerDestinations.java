package nl.queuemanager.core.jms;

import java.util.List;

import nl.queuemanager.jms.JMSBroker;
import nl.queuemanager.jms.JMSDestination;

/**
 * Stand-in for the host's enumeration result: the destinations found on one broker.
 */
public class BrokerDestinations {
    private final JMSBroker broker;
    private final List<JMSDestination> destinations;

    public BrokerDestinations(JMSBroker broker, List<? extends JMSDestination> destinations) {
        this.broker = broker;
        this.destinations = List.copyOf(destinations);
    }

    public JMSBroker getBroker() {
        return broker;
    }

    public List<JMSDestination> getDestinations() {
        return destinations;
    }
}
