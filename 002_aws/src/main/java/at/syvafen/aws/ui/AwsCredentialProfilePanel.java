/*
 * Shows a combo of credential profile names read once, when the panel is built, so the list does
 * not refresh later. The selection is read and set as a plain name string.
 */
package at.syvafen.aws.ui;

import at.syvafen.aws.delegate.AwsProfileReader;

import java.awt.BorderLayout;
import java.util.Set;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 
 * A panel allowing the user to select an AWS credential profile by name
 */
public class AwsCredentialProfilePanel extends JPanel {

    private final JComboBox<String> comboBox;

    public AwsCredentialProfilePanel() {
        super();
        
        setLayout(new BorderLayout());

        Set<String> profiles = AwsProfileReader.listProfiles();
        comboBox = new JComboBox<>(profiles.toArray(new String[0]));
        add(new JLabel("Profile: "), BorderLayout.WEST);
        add(comboBox, BorderLayout.CENTER);
    }

    public String getSelectedProfile() {
        // Null when the profile list is empty.
        return (String) comboBox.getSelectedItem();
    }

    public void setSelectedProfile(String profile) {
        for (int i = 0; i < comboBox.getItemCount(); i++) {
            String item = comboBox.getItemAt(i);
            // A name not in the list, including null, leaves the current selection unchanged.
            if (item.equals(profile)) {
                comboBox.setSelectedIndex(i);
                break;
            }
        }

    }

}
