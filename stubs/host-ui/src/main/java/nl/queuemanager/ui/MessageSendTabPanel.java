package nl.queuemanager.ui;

import jakarta.inject.Inject;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Stand-in for the host's "Message Sender" screen.
 */
public class MessageSendTabPanel extends JPanel implements UITab {

    @Inject
    public MessageSendTabPanel() {
    }

    @Override
    public String getUITabName() {
        return "Message Sender";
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
