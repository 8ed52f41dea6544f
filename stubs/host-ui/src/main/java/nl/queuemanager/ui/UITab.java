package nl.queuemanager.ui;

import javax.swing.JComponent;

/**
 * Stand-in for the host's tab: its name, its component and the connection states it is enabled
 * in.
 */
public interface UITab {
    enum ConnectionState {
        DISCONNECTED,
        CONNECTED
    }

    String getUITabName();

    JComponent getUITabComponent();

    ConnectionState[] getUITabEnabledStates();
}
