/*
 * Drives the Kafka connections tab, built by the host and Kafka Guice modules over a temporary
 * config file. Adding, renaming and removing a connection must show up under
 * ApacheKafka/Connections and in a second tab built over the same file. The connect button must
 * turn off after each connect attempt with an empty group ID and come back only once a group ID is
 * committed through the field's focus listeners.
 */
package at.syvafen.kafka.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.syvafen.kafka.KafkaMessagingModule;

import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.JTextField;

import nl.queuemanager.core.configuration.Configuration;
import nl.queuemanager.ui.HostModule;
import nl.queuemanager.ui.UITab;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KafkaConnectionTabPanelTest {

    /**
     * KafkaMessagingModule binds the connections tab under key 10, which is why that entry is cast
     * here.
     */
    static KafkaConnectionTabPanel connectionTab(Path configFile) {
        Map<Integer, UITab> tabs = Guice.createInjector(new HostModule(configFile), new KafkaMessagingModule())
                .getInstance(Key.get(new TypeLiteral<Map<Integer, UITab>>() { }));
        return (KafkaConnectionTabPanel) tabs.get(10);
    }

    @Test
    void addedRenamedAndRemovedConnectionsPersist(@TempDir Path dir) {
        Path configFile = dir.resolve("config.properties");
        KafkaConnectionTabPanel tab = connectionTab(configFile);
        assertEquals("Kafka", tab.getUITabName());

        tab.getBtnAddConnection().doClick();
        tab.getTable().getModel().setValueAt("Local broker", 0, 0);

        Configuration connections = new Configuration(configFile).sub("ApacheKafka").sub("Connections");
        List<String> keys = connections.listKeys();
        assertEquals(1, keys.size());
        assertEquals("Local broker", connections.sub(keys.get(0)).getValue("description", null));
        // A new connection is saved with the bootstrap servers "localhost:9092" before any field
        // is edited.
        assertEquals("localhost:9092", connections.sub(keys.get(0)).getValue("bootstrapservers", null));

        KafkaConnectionTabPanel reloaded = connectionTab(configFile);
        assertEquals(1, reloaded.getTable().getRowCount());
        assertEquals("Local broker", reloaded.getTable().getModel().getValueAt(0, 0));
        // The second column shows the bootstrap servers in brackets, then the group ID. The group
        // ID is read from the file because the test does not fix its default.
        assertEquals("[localhost:9092] - " + connections.sub(keys.get(0)).getValue("groupid", null),
                reloaded.getTable().getModel().getValueAt(0, 1));

        reloaded.getTable().setRowSelectionInterval(0, 0);
        reloaded.getBtnRemoveConnection().doClick();
        assertEquals(0, reloaded.getTable().getRowCount());
        assertEquals(List.of(), new Configuration(configFile).sub("ApacheKafka").sub("Connections").listKeys());
    }

    @Test
    void everyInvalidConnectDisablesConnectUntilTheFieldsAreValidAgain(@TempDir Path dir) {
        KafkaConnectionTabPanel tab = connectionTab(dir.resolve("config.properties"));
        tab.getBtnAddConnection().doClick();
        tab.getTable().setRowSelectionInterval(0, 0);
        KafkaConnectionDescriptorPanel panel = tab.getConnectionDescriptorPanel();
        JTextField groupId = panel.kafkaClusterPanel.groupIdField;

        // Two rounds show that a later failed attempt disables connect again, not only the first.
        for (int attempt = 1; attempt <= 2; attempt++) {
            groupId.setText("");
            // Clicking connect with an empty group ID is expected to leave the button disabled.
            panel.connectButton.doClick();
            assertFalse(panel.connectButton.isEnabled(), "attempt " + attempt);

            groupId.setText("group");
            // The listeners are called by hand because a panel that is not shown gets no real
            // focus events; this is what commits "group" and re-enables connect.
            for (FocusListener listener : groupId.getFocusListeners()) {
                listener.focusLost(new FocusEvent(groupId, FocusEvent.FOCUS_LOST));
            }
            assertTrue(panel.connectButton.isEnabled(), "attempt " + attempt);
        }
    }
}
