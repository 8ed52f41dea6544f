/*
 * A Swing form that edits a KafkaConnectionDescriptor in five label and text-field rows of a
 * two-column GridBag grid. displayItem copies a descriptor into the fields and updateItem copies
 * the text back, turning empty optional fields into null. Each field's InputVerifier reports to
 * this panel, whose validation callbacks do nothing. A focus listener on the offset field swaps
 * the partition verifier, so partition is demanded once an offset is entered; this matches the
 * consumer's rule that an offset needs a partition.
 */
package at.syvafen.kafka.ui;

import at.syvafen.common.ui.DataPanel;
import at.syvafen.kafka.delegate.KafkaConnectionDescriptor;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nl.queuemanager.ui.util.validation.LongValidator;
import nl.queuemanager.ui.util.validation.NotEmptyValidator;
import nl.queuemanager.ui.util.validation.ValidationStatusListener;

public class KafkaClusterPanel extends JPanel implements DataPanel<KafkaConnectionDescriptor>, ValidationStatusListener {

	/**
	 * Package-private, and also exposed through the getters at the end.
	 */
	JTextField bootstrapServersField;
    JTextField groupIdField;
    private JTextField clientIdField;
    private JTextField partitionField;
    private JTextField offsetField;

    /**
     * Runs when the offset field loses focus: a non-empty offset installs a partition verifier
     * with the "mandatory" message and false as the last argument, and an empty one restores the
     * original verifier. The new verifier is checked only when focus next leaves the partition
     * field.
     */
    private final FocusAdapter checkValidFieldValues = new FocusAdapter() {
    	@Override
    	public void focusLost(FocusEvent e) {
    		if (!offsetField.getText().isEmpty()) {
    			// The event source is the offset field, whose parent must be this panel; nesting
    			// the field in another container would make this cast fail.
    			partitionField.setInputVerifier(new LongValidator((KafkaClusterPanel) ((JTextField) e.getSource()).getParent(), "Partition must be a number and is mandatory if offset is set", false));
    		} else {
    			partitionField.setInputVerifier(new LongValidator((KafkaClusterPanel) ((JTextField) e.getSource()).getParent(), "Partition must be a number", true));
    		}
    	}
    };

    public KafkaClusterPanel() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		// Zero sizes let each column and row take its components' preferred size. Column 1 has
		// weight 1.0, so the text fields take all extra width while the labels keep theirs.
		gridBagLayout.columnWidths = new int[]{0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0, 0, 0};
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		JLabel lblBootstrapServers = new JLabel("Bootstrap Servers:");
		GridBagConstraints gbc_lblBootstrapServers = new GridBagConstraints();
		gbc_lblBootstrapServers.anchor = GridBagConstraints.WEST;
		gbc_lblBootstrapServers.insets = new Insets(0, 5, 5, 5);
		gbc_lblBootstrapServers.gridx = 0;
		gbc_lblBootstrapServers.gridy = 0;
		add(lblBootstrapServers, gbc_lblBootstrapServers);
		
		bootstrapServersField = new JTextField();
		GridBagConstraints gbc_bootstrapServersField = new GridBagConstraints();
		gbc_bootstrapServersField.insets = new Insets(5, 0, 5, 5);
		gbc_bootstrapServersField.fill = GridBagConstraints.HORIZONTAL;
		gbc_bootstrapServersField.gridx = 1;
		gbc_bootstrapServersField.gridy = 0;
		add(bootstrapServersField, gbc_bootstrapServersField);
		bootstrapServersField.setColumns(10);
		// Bootstrap servers and group ID are the two fields that may not be left empty.
		bootstrapServersField.setInputVerifier(new NotEmptyValidator(this, "Bootstrap servers are mandatory"));
		bootstrapServersField.setToolTipText("Comma separated list of Kafka brokers");
		
		JLabel lblGroupId = new JLabel("Group ID:");
		GridBagConstraints gbc_lblGroupId = new GridBagConstraints();
		gbc_lblGroupId.insets = new Insets(5, 5, 5, 5);
		gbc_lblGroupId.anchor = GridBagConstraints.WEST;
		gbc_lblGroupId.gridx = 0;
		gbc_lblGroupId.gridy = 1;
		add(lblGroupId, gbc_lblGroupId);
		
		groupIdField = new JTextField();
		GridBagConstraints gbc_groupIdField = new GridBagConstraints();
		gbc_groupIdField.insets = new Insets(0, 0, 5, 5);
		gbc_groupIdField.fill = GridBagConstraints.HORIZONTAL;
		gbc_groupIdField.gridx = 1;
		gbc_groupIdField.gridy = 1;
		add(groupIdField, gbc_groupIdField);
		groupIdField.setInputVerifier(new NotEmptyValidator(this, "Group ID is mandatory"));
		groupIdField.setToolTipText("Kafka group ID");
		
		JLabel lblClientId = new JLabel("Client ID:");
		GridBagConstraints gbc_lblClientId = new GridBagConstraints();
		gbc_lblClientId.insets = new Insets(5, 5, 5, 5);
		gbc_lblClientId.anchor = GridBagConstraints.WEST;
		gbc_lblClientId.gridx = 0;
		gbc_lblClientId.gridy = 2;
		add(lblClientId, gbc_lblClientId);
		
		clientIdField = new JTextField();
		GridBagConstraints gbc_clientIdField = new GridBagConstraints();
		gbc_clientIdField.insets = new Insets(0, 0, 5, 5);
		gbc_clientIdField.fill = GridBagConstraints.HORIZONTAL;
		gbc_clientIdField.gridx = 1;
		gbc_clientIdField.gridy = 2;
		add(clientIdField, gbc_clientIdField);
		clientIdField.setToolTipText("Kafka client ID");
		
		JLabel lblPartition = new JLabel("Partition:");
		GridBagConstraints gbc_lblPartition = new GridBagConstraints();
		gbc_lblPartition.insets = new Insets(5, 5, 5, 5);
		gbc_lblPartition.anchor = GridBagConstraints.WEST;
		gbc_lblPartition.gridx = 0;
		gbc_lblPartition.gridy = 3;
		add(lblPartition, gbc_lblPartition);
		
		partitionField = new JTextField();
		GridBagConstraints gbc_partitionField = new GridBagConstraints();
		gbc_partitionField.insets = new Insets(0, 0, 5, 5);
		gbc_partitionField.fill = GridBagConstraints.HORIZONTAL;
		gbc_partitionField.gridx = 1;
		gbc_partitionField.gridy = 3;
		add(partitionField, gbc_partitionField);

		// The initial partition verifier, with true as the last argument; the offset focus
		// listener replaces it.
		partitionField.setInputVerifier(new LongValidator(this, "Partition must be a number", true));
		partitionField.setToolTipText("Kafka partition number. This is used for Consumer only.");
		
		JLabel lblOffset = new JLabel("Offset:");
		GridBagConstraints gbc_lblOffset = new GridBagConstraints();
		gbc_lblOffset.insets = new Insets(5, 5, 5, 5);
		gbc_lblOffset.anchor = GridBagConstraints.WEST;
		gbc_lblOffset.gridx = 0;
		gbc_lblOffset.gridy = 4;
		add(lblOffset, gbc_lblOffset);
		
		offsetField = new JTextField();
		GridBagConstraints gbc_offsetField = new GridBagConstraints();
		gbc_offsetField.insets = new Insets(0, 0, 5, 5);
		gbc_offsetField.fill = GridBagConstraints.HORIZONTAL;
		gbc_offsetField.gridx = 1;
		gbc_offsetField.gridy = 4;
		add(offsetField, gbc_offsetField);

		// Only this field gets the focus listener, so the partition rule is re-evaluated only when
		// the offset field loses focus; text set by displayItem does not trigger it.
		offsetField.setInputVerifier(new LongValidator(this, "Offset must be a long value", true));
		offsetField.setToolTipText("Kafka offset value. This is used for Consumer only and requires partition to be set.");
		offsetField.addFocusListener(checkValidFieldValues);
	}

	@Override
	public void displayItem(KafkaConnectionDescriptor item) {
        // A null item clears every field. Otherwise null client ID, partition and offset are shown
        // as empty text.
        if (item == null) {
            bootstrapServersField.setText("");
            groupIdField.setText("");
            clientIdField.setText("");
            partitionField.setText("");
            offsetField.setText("");
        } else {
            bootstrapServersField.setText(item.getBootstrapServers());
            groupIdField.setText(item.getGroupId());
            clientIdField.setText(item.getClientId() != null ? item.getClientId() : "");
            partitionField.setText(item.getPartition() != null ? item.getPartition().toString() : "");
            offsetField.setText(item.getOffset() != null ? item.getOffset().toString() : "");
        }
	}

	@Override
	public void updateItem(KafkaConnectionDescriptor item) {
        // Bootstrap servers and group ID are stored as typed, even when empty. The optional fields
        // store null when empty. Otherwise partition is parsed as an int and offset as a long, so
        // "3" becomes 3, while non-numeric text or a partition beyond int range throws
        // NumberFormatException.
        item.setBootstrapServers(bootstrapServersField.getText());
        item.setGroupId(groupIdField.getText());
        item.setClientId(clientIdField.getText().isEmpty() ? null : clientIdField.getText());
        item.setPartition(partitionField.getText().isEmpty() ? null : Integer.parseInt(partitionField.getText()));
        item.setOffset(offsetField.getText().isEmpty() ? null : Long.parseLong(offsetField.getText()));
	}

	@Override
	public void validateFailed(JComponent component, String message) {

	}

	@Override
	public void validatePassed(JComponent component) {

	}

	/**
	 * Give access to the two mandatory fields, the ones with NotEmptyValidator.
	 */
	public JTextField getBootstrapServersField() {
		return bootstrapServersField;
	}

	public JTextField getGroupIdField() {
		return groupIdField;
	}

}
