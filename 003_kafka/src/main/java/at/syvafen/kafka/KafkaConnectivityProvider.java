/*
 * Posts one AddUITabEvent per entry of the injected tab map when initialize is called, passing
 * along the map's integer key and its tab.
 */
package at.syvafen.kafka;

import com.google.common.eventbus.EventBus;

import jakarta.inject.Inject;

import java.util.Map;

import nl.queuemanager.AddUITabEvent;
import nl.queuemanager.ConnectivityProviderPlugin;
import nl.queuemanager.ui.UITab;

/**
 * Adds the injected UI tabs by posting an AddUITabEvent for each of them.
 */
public class KafkaConnectivityProvider implements ConnectivityProviderPlugin {

	private final EventBus eventBus;

	private final Map<Integer, UITab> tabs;

	@Inject
	public KafkaConnectivityProvider(EventBus eventBus, Map<Integer, UITab> tabs) {
		this.eventBus = eventBus;
		this.tabs = tabs;
	}

	@Override
	public void initialize() {
		// Events are posted in the map's iteration order, and an empty map posts nothing.
		for (Map.Entry<Integer, UITab> entry : tabs.entrySet()) {
			eventBus.post(new AddUITabEvent(entry.getKey(), entry.getValue()));
		}
	}

}
