/*
 * Edits one AWS connection descriptor in place through the inherited form widgets. displayItem
 * copies a descriptor's fields into the widgets and remembers it as the current one, while
 * updateItem copies the widgets back into a given descriptor. The combo listener and the focus
 * listener on the key and secret fields both call updateItem on the current descriptor, so edits
 * reach that object without an explicit save. Changing the method combo shows only the matching
 * sub-panel and, when a descriptor is shown, writes the new method into it and redisplays it.
 */
package at.syvafen.aws.ui;

import at.syvafen.aws.delegate.AwsConnectionDescriptor;
import at.syvafen.aws.delegate.AwsCredentialProvider;
import at.syvafen.common.ui.DataPanel;

import com.google.common.base.Strings;

import jakarta.inject.Inject;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

class AwsConnectionDescriptorPanel extends AwsConnectionDescriptorPanelUI implements DataPanel<AwsConnectionDescriptor> {
    private static final Logger log = Logger.getLogger(AwsConnectionDescriptorPanel.class.getName());
    
    /**
     * Descriptor currently shown, or null; it is the reference the caller passed in, so every
     * updateItem on it changes the caller's own object.
     */
    private AwsConnectionDescriptor descriptor;
    
    @Inject
    public AwsConnectionDescriptorPanel() {
        // Registered before displayItem(null) below, so any selection change made there already
        // toggles the sub-panels.
        connectionMethodCombo.addItemListener(connectionMethodItemListener);

        staticCredentialsPanel.getKeyIDField()
            .addFocusListener(detectStaticCredentials);
        staticCredentialsPanel.getSecretKeyField()
            .addFocusListener(detectStaticCredentials);
        
        // Starts with no descriptor: the combo is set to DEFAULT and the other widgets keep their
        // constructed values.
        displayItem(null);
    }

    public void displayItemIfCurrent(AwsConnectionDescriptor expected) {
        assert SwingUtilities.isEventDispatchThread();
        // Compares by identity, not equals: the panel is refreshed only while that same object is
        // still the one shown, so a caller holding a descriptor the user has since moved away from
        // leaves the display alone.
        if(expected == descriptor) {
            displayItem(expected);
        }
    }

    @Override
    public void displayItem(AwsConnectionDescriptor descriptor) {
        this.descriptor = descriptor;
        
        if (descriptor == null) {
            // With no descriptor only the method combo is reset; the spinner, checkbox, key and
            // secret fields keep whatever the previous descriptor put there.
            connectionMethodCombo.setSelectedItem(AwsCredentialProvider.DEFAULT);
        } else {
            // Set only when different; if it does fire the listener, that listener sees the
            // descriptor already using this method and skips its updateItem/displayItem round
            // trip, which stops displayItem from recursing.
            if (connectionMethodCombo.getSelectedItem() != descriptor.getCredentialProvider()) {
                connectionMethodCombo.setSelectedItem(descriptor.getCredentialProvider());
            }
            queueBrowsingPanel.getVisibilityTimeoutSpinner()
                .setValue(descriptor.getBrowsingVisibilityTimeout());
            queueBrowsingPanel.getResetTimeoutCheckbox()
                .setSelected(descriptor.getBrowsingResetVisibilityTimeout());
            // Filled for every provider, so the fields never hold another connection's key and
            // secret for updateItem to copy in when this one's method changes to STATIC.
            staticCredentialsPanel.getKeyIDField()
                .setText(descriptor.getKeyId());            
            staticCredentialsPanel.getSecretKeyField()
                .setText(descriptor.getSecretKey());
            switch(descriptor.getCredentialProvider()) {
            case STATIC:
                if(Strings.isNullOrEmpty(descriptor.getKeyId())
                        || Strings.isNullOrEmpty(descriptor.getSecretKey())) {
                    connectButton.setEnabled(false);
                }
                break;
            case PROFILE:
                profilePanel.setSelectedProfile(descriptor.getCredentialProfile());
                break;
            default:
                
            }
            
            // Fired by hand because the combo raises no event when the selection did not change,
            // yet the sub-panel visibility must still follow this descriptor's method. The
            // descriptor's method equals the combo item here, so the listener only toggles
            // visibility.
            connectionMethodItemListener
                .itemStateChanged(new ItemEvent(connectionMethodCombo, ItemEvent.ITEM_STATE_CHANGED, 
                        connectionMethodCombo.getSelectedItem(), ItemEvent.SELECTED));
            
            connectionMethodCombo.setEnabled(true);
            connectButton.setEnabled(descriptor != null && descriptor.isValid());
        }
    }
    
    @Override
    public void updateItem(AwsConnectionDescriptor descriptor) {
        // A null descriptor is ignored, which lets the focus and combo listeners call this before
        // anything is shown.
        if (descriptor == null) {
            return;
        }
        
        descriptor.setCredentialProvider(
                (AwsCredentialProvider)connectionMethodCombo.getSelectedItem());
        // The spinner value is cast to Integer, so its model must produce Integer values.
        descriptor.setBrowsingVisibilityTimeout(
                (Integer)queueBrowsingPanel.getVisibilityTimeoutSpinner().getValue());
        descriptor.setBrowsingResetVisibilityTimeout(
                queueBrowsingPanel.getResetTimeoutCheckbox().isSelected());
        // Key and secret are copied only for STATIC and the profile name only for PROFILE; under
        // any other method the descriptor keeps its earlier values for those fields, so switching
        // back to STATIC shows them again.
        switch(descriptor.getCredentialProvider()) {
        case STATIC:
            descriptor.setKeyId(
                staticCredentialsPanel.getKeyIDField().getText());            
            descriptor.setSecretKey(
                new String(staticCredentialsPanel.getSecretKeyField().getPassword()));
            break;
        case PROFILE:
            descriptor.setCredentialProfile(profilePanel.getSelectedProfile());
            break;
        default:
            
        }
    }
    
    /**
     * @return the descriptor
     */
    public AwsConnectionDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Runs when the key or secret field loses focus, so typed credentials are written into the
     * current descriptor and the Connect button follows them without waiting for another event.
     */
    private final FocusAdapter detectStaticCredentials = new FocusAdapter() {
        @Override
        public void focusLost(FocusEvent e) {
            updateItem(descriptor);
            
            // Set enabled based on valid credentials
            connectButton.setEnabled((descriptor != null) && descriptor.isValid());

            // Temporarily set as disabled if key and/or secret have no contents
            if(descriptor != null && (descriptor.getCredentialProvider() == AwsCredentialProvider.STATIC) &&
                    (Strings.isNullOrEmpty(descriptor.getKeyId()) || Strings.isNullOrEmpty(descriptor.getSecretKey()))) {
                // For example a STATIC descriptor with a key but an empty secret ends up with the
                // button disabled here, whatever isValid returned.
                connectButton.setEnabled(false);
            }
        }
    };
    
    
    /* Listener for the dropdown switching between connection methods */
    private final ItemListener connectionMethodItemListener = new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
            // Show/hide panels based on combo selection
            switch(e.getStateChange()) {
            case ItemEvent.SELECTED:
                // The newly selected method; for the event displayItem fires itself, it is the
                // combo's current selection.
                final AwsCredentialProvider method = (AwsCredentialProvider)e.getItem();
                defaultInfoPanel.setVisible(method == AwsCredentialProvider.DEFAULT);
                profilePanel.setVisible(method == AwsCredentialProvider.PROFILE);
                staticCredentialsPanel.setVisible(method == AwsCredentialProvider.STATIC);

                // Only a user change leaves the combo differing from the descriptor's method: the
                // new method and the current widget values are written into the descriptor, then
                // displayItem refills the widgets from it.
                if(descriptor != null) {
                    if(descriptor.getCredentialProvider() != e.getItem()) {
                        updateItem(descriptor);
                        displayItem(descriptor);
                    }
                }
                break;
            default:
                break;
            } // end switch
        }
        
    };

}
