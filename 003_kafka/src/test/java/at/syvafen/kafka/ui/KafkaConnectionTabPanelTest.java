package at.syvafen.kafka.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.syvafen.kafka.KafkaMessagingModule;

import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import nl.queuemanager.core.configuration.Configuration;
import nl.queuemanager.ui.HostModule;
import nl.queuemanager.ui.UITab;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KafkaConnectionTabPanelTest {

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
        assertEquals("localhost:9092", connections.sub(keys.get(0)).getValue("bootstrapservers", null));

        KafkaConnectionTabPanel reloaded = connectionTab(configFile);
        assertEquals(1, reloaded.getTable().getRowCount());
        assertEquals("Local broker", reloaded.getTable().getModel().getValueAt(0, 0));
        assertEquals("[localhost:9092] - " + connections.sub(keys.get(0)).getValue("groupid", null),
                reloaded.getTable().getModel().getValueAt(0, 1));

        reloaded.getTable().setRowSelectionInterval(0, 0);
        reloaded.getBtnRemoveConnection().doClick();
        assertEquals(0, reloaded.getTable().getRowCount());
        assertEquals(List.of(), new Configuration(configFile).sub("ApacheKafka").sub("Connections").listKeys());
    }
}
