package nl.queuemanager;

import nl.queuemanager.ui.UITab;

/**
 * Stand-in for the host's request to add a tab; tabs are ordered by their key.
 */
public class AddUITabEvent {
    private final int key;
    private final UITab tab;

    public AddUITabEvent(int key, UITab tab) {
        this.key = key;
        this.tab = tab;
    }

    public int getKey() {
        return key;
    }

    public UITab getTab() {
        return tab;
    }
}
