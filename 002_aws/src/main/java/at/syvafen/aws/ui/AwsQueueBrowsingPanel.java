package at.syvafen.aws.ui;

import java.awt.GridLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * How queues are browsed: the visibility timeout, in whole seconds, that received messages stay
 * hidden for, and whether they are made visible again afterwards.
 */
public class AwsQueueBrowsingPanel extends JPanel {
    private final JSpinner visibilityTimeoutSpinner = new JSpinner(new SpinnerNumberModel(5, 0, 43200, 1));
    private final JCheckBox resetTimeoutCheckbox = new JCheckBox("Make messages visible again after browsing");

    public AwsQueueBrowsingPanel() {
        super(new GridLayout(2, 2, 5, 5));
        add(new JLabel("Visibility Timeout (s):"));
        add(visibilityTimeoutSpinner);
        add(new JLabel(""));
        add(resetTimeoutCheckbox);
    }

    public JSpinner getVisibilityTimeoutSpinner() {
        return visibilityTimeoutSpinner;
    }

    public JCheckBox getResetTimeoutCheckbox() {
        return resetTimeoutCheckbox;
    }
}
