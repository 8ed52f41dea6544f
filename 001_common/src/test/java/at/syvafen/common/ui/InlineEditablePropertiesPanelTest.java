/*
 * Drives an InlineEditablePropertiesPanel as a user would. It displays a descriptor's properties,
 * adds a row, edits it, deletes another row and clears, then checks what updateItem writes into a
 * fresh descriptor. Buttons are found by their text through a recursive search of the component
 * tree, so the test depends on the labels only, not on how the panel nests its buttons.
 */
package at.syvafen.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.syvafen.common.util.PropertiesConnectionDescriptor;

import java.awt.Component;
import java.awt.Container;
import java.util.Properties;
import java.util.Set;

import javax.swing.AbstractButton;

import org.junit.jupiter.api.Test;

class InlineEditablePropertiesPanelTest {

    /**
     * Minimal descriptor whose Properties the test reads and sets directly.
     */
    static class Descriptor implements PropertiesConnectionDescriptor {
        Properties properties = new Properties();

        @Override
        public Properties getProperties() {
            return properties;
        }

        @Override
        public void setProperties(Properties properties) {
            this.properties = properties;
        }
    }

    @Test
    void showsTheDescriptorsPropertiesAndWritesEditsBack() {
        InlineEditablePropertiesPanel panel = new InlineEditablePropertiesPanel(Set.of("client.id"));
        PropertiesTable table = panel.getPropertiesTable();
        Descriptor descriptor = new Descriptor();
        descriptor.properties.setProperty("b", "2");
        descriptor.properties.setProperty("A", "1");

        panel.displayItem(descriptor);
        // The rows are expected in key order, "A" before "b", even though "b" was set first.
        assertEquals(2, table.getRowCount());
        assertEquals("A", table.getModel().getValueAt(0, 0));
        assertEquals("b", table.getModel().getValueAt(1, 0));

        button(panel, "Add").doClick();
        // The new row is inserted at the top with a placeholder key, pushing "A" to row 1 and "b"
        // to row 2.
        assertEquals("<new property>", table.getModel().getValueAt(0, 0));
        // The key is entered with spaces around it but expected back as "client.id", so keys are
        // trimmed before they are written out.
        table.getModel().setValueAt(" client.id ", 0, 0);
        table.getModel().setValueAt("me", 0, 1);
        // Row 1 now holds "A", so Delete removes it, and the expected result keeps only client.id
        // and b.
        table.setRowSelectionInterval(1, 1);
        button(panel, "Delete").doClick();

        Descriptor edited = new Descriptor();
        panel.updateItem(edited);
        Properties expected = new Properties();
        expected.setProperty("client.id", "me");
        expected.setProperty("b", "2");
        assertEquals(expected, edited.properties);

        // After Clear, updateItem writes an empty Properties into the same descriptor.
        button(panel, "Clear").doClick();
        panel.updateItem(edited);
        assertEquals(new Properties(), edited.properties);
        // Edits went to the table, not to the displayed descriptor, which still holds its two
        // original entries.
        assertEquals(2, descriptor.properties.size(), "the displayed descriptor is left alone");

        panel.displayItem(null);
        assertEquals(0, table.getRowCount());
    }

    /**
     * Searches depth first and returns the first button with the given text, or null when none
     * matches, in which case the caller's doClick throws NullPointerException.
     */
    private static AbstractButton button(Container container, String text) {
        for (Component component : container.getComponents()) {
            if (component instanceof AbstractButton button && text.equals(button.getText())) {
                return button;
            }
            if (component instanceof Container child) {
                AbstractButton found = button(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
