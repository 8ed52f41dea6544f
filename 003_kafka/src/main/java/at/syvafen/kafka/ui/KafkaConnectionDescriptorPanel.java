/*
 * Binds a KafkaConnectionDescriptor to the form built by KafkaConnectionDescriptorPanelUI.
 * displayItem copies the descriptor's fields into the widgets and updateItem copies widget values
 * back into a descriptor. Item listeners keep the visible sections and the security defaults in
 * step with the chosen connection method and authentication scheme. The descriptor being edited is
 * held in one field, set only by displayItem. Focus-loss listeners write the form back into that
 * descriptor and enable Connect only while it reports itself valid.
 */
package at.syvafen.kafka.ui;

import at.syvafen.common.ui.DataPanel;
import at.syvafen.common.util.ClientCertificateCredentials;
import at.syvafen.kafka.AuthenticationScheme;
import at.syvafen.kafka.KafkaSaslMechanism;
import at.syvafen.kafka.delegate.KafkaConnectionDescriptor;
import at.syvafen.kafka.delegate.KafkaConnectionMethod;

import jakarta.inject.Inject;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import nl.queuemanager.core.util.BasicCredentials;

import org.apache.kafka.common.security.auth.SecurityProtocol;

class KafkaConnectionDescriptorPanel extends KafkaConnectionDescriptorPanelUI
		implements DataPanel<KafkaConnectionDescriptor> {
	private static final Logger log = Logger.getLogger(KafkaConnectionDescriptorPanel.class.getName());

	private KafkaConnectionDescriptor descriptor;

	/**
	 * Shared by every watched input: when one loses focus, the whole form is written into the
	 * current descriptor (updateItem returns at once on null), then Connect is enabled only for a
	 * non-null, valid descriptor.
	 */
	private final FocusAdapter checkValidFieldValues = new FocusAdapter() {
		@Override
		public void focusLost(FocusEvent e) {
			updateItem(descriptor);
			connectButton.setEnabled(descriptor != null && descriptor.isValid());
		}
	};

	/**
	 * Acts on both the DESELECTED and SELECTED events. JComboBox fires the deselect for the old
	 * item before the select for the new one, so the last run applies the new scheme.
	 */
	private ItemListener authenticationSchemeItemListener = new ItemListener() {
		@Override
		public void itemStateChanged(ItemEvent e) {
			final AuthenticationScheme scheme = (AuthenticationScheme) e.getItem();
			basicAuthenticationPanel.setVisible(scheme == AuthenticationScheme.USER_PASSWORD);
			clientCertificateAuthenticationPanel.setVisible(scheme == AuthenticationScheme.CLIENT_CERTIFICATE);
			// A client certificate forces TLS on, protocol SSL and no SASL mechanism. Any other
			// scheme resets to SASL_PLAINTEXT with PLAIN.
			if (scheme == AuthenticationScheme.CLIENT_CERTIFICATE) {
				chkUseTLS.setSelected(true);
				securityPanel.setSelectedSecurityProtocol(SecurityProtocol.SSL);
				securityPanel.setSelectedSaslMechanism(KafkaSaslMechanism.NONE);
			} else {
				securityPanel.setSelectedSecurityProtocol(SecurityProtocol.SASL_PLAINTEXT);
				securityPanel.setSelectedSaslMechanism(KafkaSaslMechanism.PLAIN);
			}
			// The TLS checkbox and security panel are locked while a client certificate is chosen,
			// so the forced values cannot be changed.
			chkUseTLS.setEnabled(scheme != AuthenticationScheme.CLIENT_CERTIFICATE);
			securityPanel.setEnabled(scheme != AuthenticationScheme.CLIENT_CERTIFICATE);
		}
	};

	private final ItemListener chkUseTLSItemListener = new ItemListener() {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// The trust store fields are shown only while TLS is ticked.
			trustStorePanel.setVisible(chkUseTLS.isSelected());
		}
	};

	private final ItemListener connectionMethodItemListener = new ItemListener() {
		@Override
		public void itemStateChanged(ItemEvent e) {
			// Only SELECTED events act; the DESELECTED event for the previous method falls to the
			// default branch.
			switch (e.getStateChange()) {
			case ItemEvent.SELECTED:
				connectionPropertiesPanel.setVisible(true);

				final KafkaConnectionMethod method = (KafkaConnectionMethod) e.getItem();
				// DEFAULT hides the whole authentication section. AUTHENTICATION shows it together
				// with the scheme combo. Any other method shows the section without the combo.
				authenticationSchemeCombo.setVisible(method == KafkaConnectionMethod.AUTHENTICATION);
				authenticationPanel.setVisible(method != KafkaConnectionMethod.DEFAULT);

				authenticationStrut.setVisible(method == KafkaConnectionMethod.AUTHENTICATION);
				defaultMethodStrut.setVisible(method == KafkaConnectionMethod.DEFAULT);

				// When the user picks a method that differs from the descriptor's, updateItem
				// stores the new method and its credentials, then displayItem redraws the form.
				// displayItem calls this listener again, but the methods now match, so the nested
				// call stops here.
				if (descriptor != null && descriptor.getConnectionMethod() != e.getItem()) {
					updateItem(descriptor);
					displayItem(descriptor);
				}

				break;

			default:
				break;
			}
		}
	};

	/**
	 * Create the panel.
	 */
	@Inject
	public KafkaConnectionDescriptorPanel() {
		// Every listener is registered before displayItem(null). The form therefore starts reset
		// and disabled until a descriptor is shown.
		connectionMethodCombo.addItemListener(connectionMethodItemListener);

		basicAuthenticationPanel.getUsernameField().addFocusListener(checkValidFieldValues);
		basicAuthenticationPanel.getPasswordField().addFocusListener(checkValidFieldValues);

		kafkaClusterPanel.getBootstrapServersField().addFocusListener(checkValidFieldValues);
		kafkaClusterPanel.getGroupIdField().addFocusListener(checkValidFieldValues);

		connectionPropertiesPanel.getPropertiesTable().addFocusListener(checkValidFieldValues);

		trustStorePanel.addFocusListener(checkValidFieldValues);

		authenticationSchemeCombo.addItemListener(authenticationSchemeItemListener);
		chkUseTLS.addItemListener(chkUseTLSItemListener);

		displayItem(null);
	}

	public void displayItemIfCurrent(KafkaConnectionDescriptor expected) {
		// The assert only runs when assertions are enabled; callers must still be on the Swing
		// event thread.
		assert SwingUtilities.isEventDispatchThread();

		/**
		 * We may have switched the connection.
		 */
		if (expected == descriptor) {
			// The check compares identity, not equality, so a descriptor that is no longer the one
			// being edited is never redrawn.
			displayItem(expected);
		}
	}

	@Override
	public void displayItem(KafkaConnectionDescriptor descriptor) {
		// The field is assigned before the combo changes. setSelectedItem below fires
		// connectionMethodItemListener, which compares against this field; with the new descriptor
		// the methods match, so old widget values are not written into it.
		this.descriptor = descriptor;

		if (descriptor != null) {
			// Only changing the selection when it differs avoids firing selection events for
			// nothing.
			if (connectionMethodCombo.getSelectedItem() != descriptor.getConnectionMethod()) {
				connectionMethodCombo.setSelectedItem(descriptor.getConnectionMethod());
			}
		}

		// With no descriptor, every widget returns to its default: DEFAULT method, first scheme,
		// empty credentials and security, TLS off, no trust store file and an empty password.
		if (descriptor == null) {
			connectionMethodCombo.setSelectedItem(KafkaConnectionMethod.DEFAULT);

			kafkaClusterPanel.displayItem(null);

			connectionPropertiesPanel.displayItem(null);

			authenticationSchemeCombo.setSelectedIndex(0);
			basicAuthenticationPanel.displayItem(null);
			clientCertificateAuthenticationPanel.displayItem(null);

			securityPanel.displayItem(null);

			chkUseTLS.setSelected(false);
			trustStorePanel.setFile(null);
			trustStorePanel.setPassword("");
		} else {
			// The casts assume the stored credentials match the stored scheme, as updateItem
			// ensures when it creates them.
			switch (descriptor.getConnectionMethod()) {
			case DEFAULT:
				basicAuthenticationPanel.displayItem(null);
				clientCertificateAuthenticationPanel.displayItem(null);
				break;

			case AUTHENTICATION:
				authenticationSchemeCombo.setSelectedItem(descriptor.getAuthenticationScheme());

				switch (descriptor.getAuthenticationScheme()) {
				case USER_PASSWORD:
					basicAuthenticationPanel.displayItem((BasicCredentials) descriptor.getCredentials());
					break;

				case CLIENT_CERTIFICATE:
					clientCertificateAuthenticationPanel
							.displayItem((ClientCertificateCredentials) descriptor.getCredentials());
					break;

				default:
					break;
				}
				break;

			default:
				break;
			}

			kafkaClusterPanel.displayItem(descriptor);

			connectionPropertiesPanel.displayItem(descriptor);

			securityPanel.displayItem(descriptor);

			chkUseTLS.setSelected(descriptor.isSslChannel());
			trustStorePanel.setFile(descriptor.getTrustStoreFile());
			trustStorePanel.setPassword(descriptor.getTrustStorePassword());
		}

		// Refresh the panel visibility for the currently selected connection method.
		connectionMethodItemListener.itemStateChanged(new ItemEvent(connectionMethodCombo,
				ItemEvent.ITEM_STATE_CHANGED, connectionMethodCombo.getSelectedItem(), ItemEvent.SELECTED));

		// A null descriptor leaves all inputs disabled, since there is nothing to edit.
		enableFields(descriptor != null);

		connectButton.setEnabled(descriptor != null && descriptor.isValid());
	}

	/**
	 * Enable or disable the input fields.
	 */
	public void enableFields(boolean enabled) {
		// securityPanel and connectButton are not touched here; Connect is set by displayItem and
		// the focus listener.
		connectionMethodCombo.setEnabled(enabled);

		connectionPropertiesPanel.setEnabled(enabled);

		authenticationSchemeCombo.setEnabled(enabled);
		basicAuthenticationPanel.setEnabled(enabled);

		kafkaClusterPanel.setEnabled(enabled);

		clientCertificateAuthenticationPanel.setEnabled(enabled);

		chkUseTLS.setEnabled(enabled);
		trustStorePanel.setEnabled(enabled);
	}

	@Override
	public void updateItem(KafkaConnectionDescriptor descriptor) {
		if (descriptor == null) {
			return;
		}

		// The method is stored first because the switch below branches on the stored value.
		descriptor.setConnectionMethod((KafkaConnectionMethod) connectionMethodCombo.getSelectedItem());

		switch (descriptor.getConnectionMethod()) {
		case DEFAULT:
			// DEFAULT drops any scheme and credentials left from an earlier choice.
			descriptor.setAuthenticationScheme(null);
			descriptor.setCredentials(null);
			break;

		case AUTHENTICATION:
			descriptor.setAuthenticationScheme((AuthenticationScheme) authenticationSchemeCombo.getSelectedItem());
			switch (descriptor.getAuthenticationScheme()) {
			case USER_PASSWORD:
				// A new credentials object is built on every call and replaces the old one, so
				// credentials of the other scheme never remain.
				final BasicCredentials basicCredentials = new BasicCredentials();
				basicAuthenticationPanel.updateItem(basicCredentials);
				descriptor.setCredentials(basicCredentials);
				break;

			case CLIENT_CERTIFICATE:
				final ClientCertificateCredentials certificateCredentials = new ClientCertificateCredentials();
				clientCertificateAuthenticationPanel.updateItem(certificateCredentials);
				descriptor.setCredentials(certificateCredentials);
				break;

			default:
				descriptor.setCredentials(null);
				break;
			}
			break;

		// Other methods leave the stored scheme and credentials unchanged.
		default:
			break;
		}

		kafkaClusterPanel.updateItem(descriptor);

		connectionPropertiesPanel.updateItem(descriptor);

		securityPanel.updateItem(descriptor);

		// TLS settings are always saved, even while the trust store panel is hidden.
		descriptor.setSslChannel(chkUseTLS.isSelected());
		descriptor.setTrustStoreFile(trustStorePanel.getFile());
		descriptor.setTrustStorePassword(trustStorePanel.getPassword());
	}

	/**
	 * Returns the instance last passed to displayItem, which updateItem edits in place.
	 */
	public KafkaConnectionDescriptor getDescriptor() {
		return descriptor;
	}
}
