/*
 * Tests the scripting panels under the Cacio toolkit. The settings panel must read the preferences
 * and write them back, filling defaults for keys that were never set. The script tree must list
 * folders before scripts, leave out non-script files and add the read-only samples last. New
 * folders must be made in the script folder, not among the samples.
 */
package at.syvafen.scripting.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import com.github.caciocavallosilano.cacio.ctc.junit.CacioExtension;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

import nl.queuemanager.core.configuration.Configuration;
import nl.queuemanager.core.configuration.CoreConfiguration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

@ExtendWith(CacioExtension.class)
class ScriptingUiTest {

    @BeforeAll
    static void registerIconFont() {
        // The panels build Font Awesome icons, which needs the font registered, as ScriptingModule
        // does in the running program.
        IconFontSwing.register(FontAwesome.getIconFont());
    }

    @Test
    void settingsAreReadAndSavedThroughThePreferences(@TempDir Path dir) {
        CoreConfiguration config = new CoreConfiguration(new Configuration(dir.resolve("config.properties")));
        // Three preferences are set beforehand; the others stay unset, so the save shows their
        // defaults.
        config.setUserPref("scriptingOutputForeground", "#00FF00");
        config.setUserPref("showSampleScripts", "false");
        config.setUserPref("scriptingScenarioDir", dir.toString());
        ScriptingSettingsPanel panel = new ScriptingSettingsPanel(config);

        panel.readSettings();
        // Saving straight after reading writes the shown values back: the set preferences return
        // unchanged and the unset ones get the panel's defaults.
        panel.saveSettings();

        assertEquals("#00FF00", config.getUserPref("scriptingOutputForeground", null));
        assertEquals("#333333", config.getUserPref("scriptingOutputBackground", null));
        assertEquals("false", config.getUserPref("showSampleScripts", null));
        assertEquals(dir.toString(), config.getUserPref("scriptingScenarioDir", null));
        // The default script folder is "scripts" resolved against the working directory.
        assertEquals(new File("scripts").getAbsolutePath(), config.getUserPref("scriptingBaseDir", null));
    }

    @Test
    void theScriptTreeShowsScriptsWithTheSamplesLastAndNoFolderInThem(@TempDir Path dir) throws Exception {
        Files.createDirectory(dir.resolve("folder"));
        for (String name : new String[] {"b.py", "a.jexl", "notes.txt"}) {
            Files.writeString(dir.resolve(name), "");
        }
        ScriptFileTree tree = new ScriptFileTree();
        // With true, sample.jexl and sample.py are listed after the folder's own entries.
        tree.setRootPath(dir, true);

        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        // Folders come first, then scripts by name; notes.txt is not shown.
        assertEquals(List.of("folder", "a.jexl", "b.py", "sample.jexl", "sample.py"), shown(root));

        // Child 3 is sample.jexl, so the new folder is requested while a sample is selected, yet
        // it is made in the script folder, not under readonly.
        tree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) root.getChildAt(3)).getPath()));
        tree.createNewFolder("made");
        assertTrue(Files.isDirectory(dir.resolve("made")));
        assertFalse(Files.exists(Paths.get("readonly", "made")));

        // A folder that exists already is not shown twice, and a nested name shows its parent too.
        tree.createNewFolder("made");
        tree.createNewFolder("x" + File.separator + "y");
        root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        assertEquals(List.of("folder", "made", "x", "a.jexl", "b.py", "sample.jexl", "sample.py"), shown(root));
        // Child 2 is x, which holds the nested folder y.
        assertEquals(List.of("y"), shown((DefaultMutableTreeNode) root.getChildAt(2)));
    }

    /**
     * Collects the file names of a node's direct children in order; each child's user object is a
     * Path.
     */
    private static List<String> shown(DefaultMutableTreeNode node) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < node.getChildCount(); i++) {
            shown.add(((Path) ((DefaultMutableTreeNode) node.getChildAt(i)).getUserObject()).getFileName().toString());
        }
        return shown;
    }
}
