package at.syvafen.aws.ui;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Simple panel containing a single JLabel informing the user that the default AWS
 * credential provider will be used.
 */
public class AwsDefaultInfoPanel extends JPanel {

    /**
     * Create the panel.
     */
    public AwsDefaultInfoPanel() {
        // Shown only when DEFAULT is selected. It has no inputs, so nothing is read back from it.
        setLayout(new BorderLayout());
        add(new JLabel("The Default Credentials Provider will be used to connect to AWS."), BorderLayout.CENTER);
    }

}
