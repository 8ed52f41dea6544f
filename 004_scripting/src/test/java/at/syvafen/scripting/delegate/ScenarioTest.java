/*
 * Saves a scenario to a temporary folder and checks that it loads back with its name, its script
 * path and each configuration field. It then checks that renaming and saving again leaves one
 * file, which holds the new name.
 */
package at.syvafen.scripting.delegate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.syvafen.scripting.ScriptAction;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import nl.queuemanager.jms.JMSBroker;
import nl.queuemanager.jms.impl.DestinationFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScenarioTest {

    @Test
    void savedScenariosLoadBackAndARenameKeepsOneFile(@TempDir Path dir) throws Exception {
        // Only toString matters here: the configuration stores the broker as "BROKER:" followed by
        // this text, as the assertion on the source string shows.
        JMSBroker broker = new JMSBroker() {
            @Override
            public int compareTo(JMSBroker o) {
                return 0;
            }

            @Override
            public String toString() {
                return "local (1.0)";
            }
        };
        ScriptConfiguration config = new ScriptConfiguration();
        config.setSource(broker);
        config.setTarget("File System");
        config.setSourceDestination(DestinationFactory.createQueue(broker, "IN"));
        config.setSourceFolder("");
        config.setTargetFolder("out");
        config.setMessageLimit(10);
        config.setTimeLimit(2000);
        config.setAction(ScriptAction.MOVE);
        config.setRecursive(true);
        config.setTestMode(true);
        // The script file is never created; the scenario only stores its path.
        Path script = dir.resolve("filter.jexl");

        Scenario scenario = new Scenario("Nightly run", dir);
        scenario.save(config, script);
        Scenario loaded = Scenario.load(scenario.getScenarioFile());

        assertEquals("Nightly run", loaded.getDisplayName());
        // Equal because the temporary folder is already absolute, and save stores the absolute
        // form of the path.
        assertEquals(script, loaded.getScript());
        ScriptConfiguration loadedConfig = loaded.getScriptConfig();
        assertEquals("BROKER:local (1.0)", loadedConfig.getSourceObjectString());
        assertEquals("File System", loadedConfig.getTargetObjectString());
        assertEquals("QUEUE:IN", loadedConfig.getSourceDestinationString());
        assertEquals("out", loadedConfig.getTargetFolder());
        assertEquals(10, loadedConfig.getMessageLimit());
        assertEquals(2000, loadedConfig.getTimeLimit());
        assertEquals(ScriptAction.MOVE, loadedConfig.getAction());
        assertTrue(loadedConfig.isRecursive() && loadedConfig.isTestMode());

        scenario.setDisplayName("Nightly run (renamed)");
        // The second save reuses the file picked at construction, so the folder still holds
        // exactly one file.
        scenario.save(config, script);
        try (Stream<Path> files = Files.list(dir)) {
            assertEquals(1, files.count());
        }
        assertEquals("Nightly run (renamed)", Scenario.load(scenario.getScenarioFile()).getDisplayName());
    }
}
