/*
 * Registers the plugin's tabs. The injected map pairs an integer key with each tab. When the host
 * calls initialize, every entry is posted on the event bus as an AddUITabEvent carrying that key
 * and tab, so nothing is announced before initialize runs.
 */
package at.syvafen.aws;

import com.google.common.eventbus.EventBus;

import jakarta.inject.Inject;

import java.util.Map;

import nl.queuemanager.AddUITabEvent;
import nl.queuemanager.ConnectivityProviderPlugin;
import nl.queuemanager.ui.UITab;

/**
 * The AWS Connectivity provider
 */
public class AwsConnectivityProvider implements ConnectivityProviderPlugin {
    private final EventBus eventBus;
    private final Map<Integer, UITab> tabs;

    /**
     * Instantiates the provider
     *
     * @param eventBus the event bus this plugin should use
     */
    @Inject
    public AwsConnectivityProvider(EventBus eventBus, Map<Integer, UITab> tabs) {
        this.eventBus = eventBus;
        this.tabs = tabs;
    }

    @Override
    public void initialize() {
        for (var tabEntry : this.tabs.entrySet()) {
            this.eventBus.post(new AddUITabEvent(tabEntry.getKey(), tabEntry.getValue()));
        }
    }
}
