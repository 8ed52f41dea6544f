package nl.queuemanager.ui;

import jakarta.inject.Inject;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Stand-in for the host's "Queues" screen.
 */
public class QueuesTabPanel extends JPanel implements UITab {

    @Inject
    public QueuesTabPanel() {
    }

    @Override
    public String getUITabName() {
        return "Queues";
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
