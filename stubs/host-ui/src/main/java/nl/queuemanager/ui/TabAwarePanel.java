package nl.queuemanager.ui;

/**
 * Stand-in for the host's tab that hears when it is selected and deselected.
 */
public interface TabAwarePanel {
    void onTabSelected();

    void onTabDeselected();
}
