package nl.queuemanager.ui.settings;

import javax.swing.JComponent;

/**
 * Stand-in for the host's settings page: read when the settings dialog opens, saved on OK.
 */
public interface SettingsPanel {
    void readSettings();

    void saveSettings();

    JComponent getUIPanel();
}
