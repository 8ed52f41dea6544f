/*
 * Shows two combo boxes, one for the Kafka security protocol and one for the SASL mechanism, and
 * moves their values between a connection descriptor and the screen. displayItem fills the combos
 * from a descriptor, or with PLAINTEXT and NONE when given null, and updateItem writes the current
 * choices back. Each combo is filled from the full list of its enum constants. The validation
 * callbacks leave the panel unchanged.
 */
package at.syvafen.kafka.ui;

import at.syvafen.common.ui.DataPanel;
import at.syvafen.kafka.KafkaSaslMechanism;
import at.syvafen.kafka.delegate.KafkaConnectionDescriptor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import nl.queuemanager.ui.util.validation.ValidationStatusListener;

import org.apache.kafka.common.security.auth.SecurityProtocol;

/**
 * The Kafka security panel shows the current security protocol to use for the connection
 */
public class KafkaSecurityPanel extends JPanel implements
        DataPanel<KafkaConnectionDescriptor>,
        ValidationStatusListener
{
    /**
     * Package-private, so code in the same package can reach the combo directly.
     */
    JComboBox<SecurityProtocol> securityProtocolCombo;

    JComboBox<KafkaSaslMechanism> saslMechanismCombo;

    public KafkaSecurityPanel()
    {
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[]{0, 0, 0};
        gridBagLayout.rowHeights = new int[]{0, 0, 0 };
        // Column 1 takes all extra width so the combos stretch, and the last column's tiny weight
        // absorbs the remainder.
        gridBagLayout.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
        // Both used rows keep their height; the tiny weight on the trailing row takes leftover
        // vertical space, keeping the two rows at the top.
        gridBagLayout.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
        setLayout(gridBagLayout);

        // Select Security Protocol for the Kafka connection
        JLabel lblSecurityProtocol = new JLabel("Security Protocol:");
        GridBagConstraints gbc_lblSecurityProtocol = new GridBagConstraints();
        gbc_lblSecurityProtocol.anchor = GridBagConstraints.WEST;
        gbc_lblSecurityProtocol.insets = new Insets(0, 5, 5, 5);
        gbc_lblSecurityProtocol.gridx = 0;
        gbc_lblSecurityProtocol.gridy = 0;
        add(lblSecurityProtocol, gbc_lblSecurityProtocol);

        // Select the protocol in this combobox
        securityProtocolCombo = new JComboBox<>();
        // Every protocol the Kafka client defines is offered, in its declaration order.
        securityProtocolCombo.setModel(new DefaultComboBoxModel<>(SecurityProtocol.values()));
        GridBagConstraints gbc_securityProtocolCombo = new GridBagConstraints();
        gbc_securityProtocolCombo.insets = new Insets(5, 0, 5, 5);
        gbc_securityProtocolCombo.fill = GridBagConstraints.HORIZONTAL;
        gbc_securityProtocolCombo.gridx = 1;
        gbc_securityProtocolCombo.gridy = 0;
        add(securityProtocolCombo, gbc_securityProtocolCombo);
        securityProtocolCombo.setToolTipText("Select the Kafka security protocol to use");

        // SASL Mechanism
        JLabel lblSaslMechanism = new JLabel("SASL Mechanism:");
        GridBagConstraints gbc_lblSaslMechanism = new GridBagConstraints();
        gbc_lblSaslMechanism.insets = new Insets(5, 5, 5, 5);
        gbc_lblSaslMechanism.anchor = GridBagConstraints.WEST;
        gbc_lblSaslMechanism.gridx = 0;
        gbc_lblSaslMechanism.gridy = 1;
        add(lblSaslMechanism, gbc_lblSaslMechanism);

        saslMechanismCombo = new JComboBox<>();
        saslMechanismCombo.setModel(new DefaultComboBoxModel<>(KafkaSaslMechanism.values()));
        GridBagConstraints gbc_saslMechanismCombo = new GridBagConstraints();
        gbc_saslMechanismCombo.insets = new Insets(0, 0, 5, 5);
        gbc_saslMechanismCombo.fill = GridBagConstraints.HORIZONTAL;
        gbc_saslMechanismCombo.gridx = 1;
        gbc_saslMechanismCombo.gridy = 1;
        saslMechanismCombo.setToolTipText("Select the Kafka SASL mechanism to use (for Kerberos/GSSAPI work with the Default/Customer Scheme)");
        add(saslMechanismCombo, gbc_saslMechanismCombo);
    }

    @Override
    public void displayItem(KafkaConnectionDescriptor item)
    {
        if (item == null)
        {
            // With no descriptor, the panel shows the plain, unauthenticated combination.
            securityProtocolCombo.setSelectedItem(SecurityProtocol.PLAINTEXT);
            saslMechanismCombo.setSelectedItem(KafkaSaslMechanism.NONE);
        }
        else
        {
            securityProtocolCombo.setSelectedItem(item.getSecurityProtocol());
            saslMechanismCombo.setSelectedItem(item.getSaslMechanism());
        }
    }

    @Override
    public void updateItem(KafkaConnectionDescriptor item)
    {
        // The item must not be null; each setter receives whatever the combo holds, which is null
        // if nothing is selected.
        item.setSecurityProtocol((SecurityProtocol) securityProtocolCombo.getSelectedItem());
        item.setSaslMechanism((KafkaSaslMechanism) saslMechanismCombo.getSelectedItem());
    }

    /**
     * No validation result changes these combos.
     */
    @Override
    public void validateFailed(JComponent component, String message)
    {
    }

    @Override
    public void validatePassed(JComponent component)
    {
    }

    /**
     * Sets only the combo and does not touch any descriptor; the change reaches a descriptor at
     * the next updateItem.
     */
    public void setSelectedSecurityProtocol(SecurityProtocol securityProtocol)
    {
        this.securityProtocolCombo.setSelectedItem(securityProtocol);
    }

    /**
     * Returns null when no protocol is selected.
     */
    public SecurityProtocol getSelectedSecurityProtocol()
    {
        return (SecurityProtocol) this.securityProtocolCombo.getSelectedItem();
    }

    public void setSelectedSaslMechanism(KafkaSaslMechanism mechanism)
    {
        this.saslMechanismCombo.setSelectedItem(mechanism);
    }

    /**
     * Returns the live combo, so listeners added by callers also see changes made by displayItem
     * and the setters.
     */
    public JComboBox<SecurityProtocol> getSecurityProtocolCombo()
    {
        return securityProtocolCombo;
    }

    public JComboBox<KafkaSaslMechanism> getSaslMechanismCombo()
    {
        return saslMechanismCombo;
    }
}
