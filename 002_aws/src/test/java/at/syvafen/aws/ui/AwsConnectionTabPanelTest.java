/*
 * Builds the AWS connections tab through the host and AWS Guice modules and drives it with its
 * buttons, table model and descriptor panel, as a user would. Persistence is checked twice: by
 * reading the properties file back under ApacheAws/Connections with a new Configuration, and by
 * building a second tab over the same file. Descriptor validity is traced per credential provider.
 * The connect button is followed as the static key fields are filled. Field edits reach the
 * descriptor only through the fields' focus listeners, which the test calls by hand.
 */
package at.syvafen.aws.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.syvafen.aws.AwsMessagingModule;
import at.syvafen.aws.delegate.AwsConnectionDescriptor;
import at.syvafen.aws.delegate.AwsCredentialProvider;

import com.google.inject.Guice;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import nl.queuemanager.core.configuration.Configuration;
import nl.queuemanager.ui.HostModule;
import nl.queuemanager.ui.UITab;
import nl.queuemanager.ui.util.ListTableModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AwsConnectionTabPanelTest {

    /**
     * Each call makes a fresh injector, so two calls with the same path give independent tabs that
     * share only the file. The entry bound under key 10 is cast to the AWS tab.
     */
    private static AwsConnectionTabPanel connectionTab(Path configFile) {
        Map<Integer, UITab> tabs = Guice.createInjector(new HostModule(configFile), new AwsMessagingModule())
                .getInstance(Key.get(new TypeLiteral<Map<Integer, UITab>>() { }));
        return (AwsConnectionTabPanel) tabs.get(10);
    }

    @Test
    @SuppressWarnings("unchecked")
    void addedRenamedAndRemovedConnectionsPersist(@TempDir Path dir) {
        Path configFile = dir.resolve("config.properties");
        AwsConnectionTabPanel tab = connectionTab(configFile);
        assertEquals("AWS", tab.getUITabName());

        tab.getBtnAddConnection().doClick();
        // The unchecked cast to a typed table model is what the method's warning suppression
        // covers; row 0 is the connection just added.
        AwsConnectionDescriptor added = ((ListTableModel<AwsConnectionDescriptor>) tab.getTable().getModel()).getRowItem(0);
        added.setCredentialProvider(AwsCredentialProvider.PROFILE);
        added.setCredentialProfile("dev");
        // The file check below finds both this new description and the profile that was set
        // directly on the row item, so the save triggered by the rename writes the whole
        // descriptor.
        tab.getTable().getModel().setValueAt("Production", 0, 0);

        // A new Configuration over the same file reads what the tab wrote, not the tab's objects.
        Configuration connections = new Configuration(configFile).sub("ApacheAws").sub("Connections");
        List<String> keys = connections.listKeys();
        assertEquals(1, keys.size());
        assertEquals("Production", connections.sub(keys.get(0)).getValue("description", null));
        // loadFrom returns the descriptor it filled, which allows the chained call.
        AwsConnectionDescriptor loaded = new AwsConnectionDescriptor().loadFrom(connections.sub(keys.get(0)));
        assertEquals("dev", loaded.getCredentialProfile());
        assertTrue(loaded.isValid());

        // A second tab over the same file must list the saved connection by its description.
        AwsConnectionTabPanel reloaded = connectionTab(configFile);
        assertEquals("Production", reloaded.getTable().getModel().getValueAt(0, 0));
        // Remove acts on the selected row, so row 0 is selected first.
        reloaded.getTable().setRowSelectionInterval(0, 0);
        reloaded.getBtnRemoveConnection().doClick();
        assertEquals(0, reloaded.getTable().getRowCount());
        // The removal must also delete the saved entry, leaving no keys under Connections.
        assertEquals(List.of(), new Configuration(configFile).sub("ApacheAws").sub("Connections").listKeys());
    }

    @Test
    void validityFollowsTheCredentialProvider() {
        AwsConnectionDescriptor d = new AwsConnectionDescriptor();
        // A fresh descriptor is valid with its default provider. The steps below show that PROFILE
        // needs a profile name, STATIC needs both the key ID and the secret key, and a null
        // provider is never valid.
        assertTrue(d.isValid());
        d.setCredentialProvider(AwsCredentialProvider.PROFILE);
        assertFalse(d.isValid());
        d.setCredentialProfile("dev");
        assertTrue(d.isValid());
        // Switching to STATIC keeps the profile "dev", but that no longer counts; only the two
        // keys do.
        d.setCredentialProvider(AwsCredentialProvider.STATIC);
        d.setKeyId("key");
        assertFalse(d.isValid());
        d.setSecretKey("secret");
        assertTrue(d.isValid());
        d.setCredentialProvider(null);
        assertFalse(d.isValid());
    }

    @Test
    void connectNeedsBothStaticKeys(@TempDir Path dir) {
        AwsConnectionTabPanel tab = connectionTab(dir.resolve("config.properties"));
        tab.getBtnAddConnection().doClick();
        tab.getTable().setRowSelectionInterval(0, 0);
        AwsConnectionDescriptorPanel panel = tab.getConnectionDescriptorPanel();
        // A new connection with the default provider needs no fields, so connect starts enabled.
        assertTrue(panel.connectButton.isEnabled());

        panel.connectionMethodCombo.setSelectedItem(AwsCredentialProvider.STATIC);
        panel.staticCredentialsPanel.getKeyIDField().setText("key");
        // The test fires focusLost itself, because fields in a panel that is not shown get no real
        // focus events; those listeners carry the text into the descriptor and update the button.
        focusLost(panel.staticCredentialsPanel.getKeyIDField());
        assertFalse(panel.connectButton.isEnabled());

        panel.staticCredentialsPanel.getSecretKeyField().setText("secret");
        focusLost(panel.staticCredentialsPanel.getSecretKeyField());
        assertTrue(panel.connectButton.isEnabled());
        assertEquals("secret", panel.getDescriptor().getSecretKey());

        // A second connection, shown with the default provider, gets none of the first one's keys.
        tab.getBtnAddConnection().doClick();
        // Selecting row 1 switches the panel to the second connection's descriptor.
        tab.getTable().setRowSelectionInterval(1, 1);
        panel.connectionMethodCombo.setSelectedItem(AwsCredentialProvider.STATIC);
        // The new descriptor's secret is an empty string, not null and not the first connection's
        // "secret".
        assertEquals("", panel.getDescriptor().getSecretKey());
        assertFalse(panel.connectButton.isEnabled());
    }

    /**
     * Calls every focus listener registered on the field with a FOCUS_LOST event, instead of
     * moving real focus.
     */
    private static void focusLost(JComponent field) {
        for (FocusListener listener : field.getFocusListeners()) {
            listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
        }
    }
}
