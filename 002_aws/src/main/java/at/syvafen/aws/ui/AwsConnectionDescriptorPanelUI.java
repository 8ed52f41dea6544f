/*
 * Builds the connection form as a vertical stack: the method combo, an info panel, titled panels
 * for profile, static credentials and queue browsing, then a Connect button, separated by fixed
 * struts. It holds no behaviour of its own; the widgets are protected fields so a subclass can
 * fill, read and wire them.
 */
package at.syvafen.aws.ui;

import at.syvafen.aws.delegate.AwsCredentialProvider;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

class AwsConnectionDescriptorPanelUI extends JPanel  {

    protected JButton connectButton;
    protected JComboBox<AwsCredentialProvider> connectionMethodCombo;
    protected AwsDefaultInfoPanel defaultInfoPanel;
    protected AwsCredentialProfilePanel profilePanel;
    protected AwsStaticCredentialsPanel staticCredentialsPanel;
    protected AwsQueueBrowsingPanel queueBrowsingPanel;

    /**
     * Create the panel.
     */
    public AwsConnectionDescriptorPanelUI() {
        // Only the right edge gets a 10-pixel inset.
        setBorder(new EmptyBorder(0, 0, 0, 10));
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        
        Component topStrut = Box.createVerticalStrut(15);
        add(topStrut);
        
        connectionMethodCombo = new JComboBox<>();
        // Every AwsCredentialProvider constant becomes an item in declaration order, so the first
        // constant is selected until something else is chosen.
        connectionMethodCombo.setModel(new DefaultComboBoxModel<>(AwsCredentialProvider.values()));
        add(connectionMethodCombo);
        
        Component comboStrut = Box.createVerticalStrut(20);
        add(comboStrut);
        
        // Starts visible while the profile and static panels start hidden, matching a DEFAULT
        // selection; the subclass switches visibility as the combo changes.
        defaultInfoPanel = new AwsDefaultInfoPanel();
        add(defaultInfoPanel);
        
        Component defaultInfoStrut = Box.createVerticalStrut(20);
        add(defaultInfoStrut);
        
        profilePanel = new AwsCredentialProfilePanel();
        profilePanel.setVisible(false);
        profilePanel.setBorder(new TitledBorder(null, "AWS Profile", TitledBorder.CENTER, TitledBorder.TOP, null, null));
        add(profilePanel);
        
        staticCredentialsPanel = new AwsStaticCredentialsPanel();
        staticCredentialsPanel.setVisible(false);
        staticCredentialsPanel.setBorder(new TitledBorder(null, "Static Credentials", TitledBorder.CENTER, TitledBorder.TOP, null, null));
        add(staticCredentialsPanel);
        
        Component staticCredentialsStrut = Box.createVerticalStrut(20);
        add(staticCredentialsStrut);
        
        queueBrowsingPanel = new AwsQueueBrowsingPanel();
        queueBrowsingPanel.setBorder(new TitledBorder(null, "Queue Browsing", TitledBorder.CENTER, TitledBorder.TOP, null, null));
        add(queueBrowsingPanel);
        
        connectButton = new JButton("Connect");
        add(connectButton);
        connectButton.setAlignmentX(Component.CENTER_ALIGNMENT);
        
        // Glue after the button takes up the spare height, keeping the stack at the top of the
        // panel.
        Component verticalGlue = Box.createVerticalGlue();
        verticalGlue.setPreferredSize(new Dimension(0, 32768));
        add(verticalGlue);
    }
}
