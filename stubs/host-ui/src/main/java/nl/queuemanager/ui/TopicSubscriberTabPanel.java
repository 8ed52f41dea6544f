package nl.queuemanager.ui;

import jakarta.inject.Inject;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Stand-in for the host's "Topic Subscriber" screen.
 */
public class TopicSubscriberTabPanel extends JPanel implements UITab {

    @Inject
    public TopicSubscriberTabPanel() {
    }

    @Override
    public String getUITabName() {
        return "Topic Subscriber";
    }

    @Override
    public JComponent getUITabComponent() {
        return this;
    }

    @Override
    public ConnectionState[] getUITabEnabledStates() {
        return new ConnectionState[] { ConnectionState.CONNECTED };
    }
}
