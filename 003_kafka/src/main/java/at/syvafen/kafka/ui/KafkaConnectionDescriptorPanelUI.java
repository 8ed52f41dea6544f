/*
 * Builds the widget tree of the Kafka connection form and exposes each control as a protected
 * field for the subclass to wire up and fill. A vertical box holds the method combo at the top,
 * then a scrollable column with the cluster, properties, authentication and TLS sections, then the
 * Connect button. The property names suggested in the properties table are gathered by reflection
 * from the Kafka client config classes. Apart from that list, the class holds only layout and
 * starting visibility.
 */
package at.syvafen.kafka.ui;

import at.syvafen.common.ui.BasicAuthenticationPanel;
import at.syvafen.common.ui.ClientCertificateAuthenticationPanel;
import at.syvafen.common.ui.InlineEditablePropertiesPanel;
import at.syvafen.common.ui.KeystorePanel;
import at.syvafen.kafka.AuthenticationScheme;
import at.syvafen.kafka.delegate.KafkaConnectionMethod;

import java.awt.Component;
import java.awt.Dimension;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.config.SslConfigs;

class KafkaConnectionDescriptorPanelUI extends JPanel {
	protected JCheckBox chkUseTLS;
	protected JButton connectButton;
	protected JComboBox<KafkaConnectionMethod> connectionMethodCombo;
	protected InlineEditablePropertiesPanel connectionPropertiesPanel;
	protected JPanel authenticationPanel;
	protected JComboBox<AuthenticationScheme> authenticationSchemeCombo;
	protected BasicAuthenticationPanel basicAuthenticationPanel;
	protected KafkaClusterPanel kafkaClusterPanel;
	protected KafkaSecurityPanel securityPanel;
	protected ClientCertificateAuthenticationPanel clientCertificateAuthenticationPanel;
	protected KeystorePanel trustStorePanel;
	protected Component defaultMethodStrut;
	protected Component authenticationStrut;

	public KafkaConnectionDescriptorPanelUI() {
		// Padding of 10 pixels on the right only.
		setBorder(new EmptyBorder(0, 0, 0, 10));
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		final Component verticalStrut = Box.createVerticalStrut(15);
		add(verticalStrut);

		connectionMethodCombo = new JComboBox<>();
		connectionMethodCombo.setModel(new DefaultComboBoxModel<>(KafkaConnectionMethod.values()));
		// Capping the height at the preferred height stops BoxLayout from stretching the combo
		// vertically while it still fills the width.
		connectionMethodCombo.setMaximumSize(
				new Dimension(Integer.MAX_VALUE, (int) connectionMethodCombo.getPreferredSize().getHeight()));
		add(connectionMethodCombo);

		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		// Only the sections scroll, so the method combo above and the Connect button below stay in
		// place.
		JScrollPane scrollPane = new JScrollPane(contentPanel);
		scrollPane.setBorder(null);
		add(scrollPane);

		kafkaClusterPanel = new KafkaClusterPanel();
		kafkaClusterPanel.setBorder(new TitledBorder(null, "Kafka Cluster", TitledBorder.CENTER, TitledBorder.TOP,
				null, null));
		contentPanel.add(kafkaClusterPanel);

		final Component verticalStrut_6 = Box.createVerticalStrut(20);
		contentPanel.add(verticalStrut_6);

		// The preset key names come from the Kafka config classes (see
		// getPreconfiguredProperties).
		connectionPropertiesPanel = new InlineEditablePropertiesPanel(getPreconfiguredProperties());
		connectionPropertiesPanel.setBorder(
				new TitledBorder(null, "Properties", TitledBorder.CENTER, TitledBorder.TOP, null, null));
		contentPanel.add(connectionPropertiesPanel);

		// authenticationStrut and defaultMethodStrut are shown or hidden by the subclass for each
		// connection method to keep the spacing even.
		authenticationStrut = Box.createVerticalStrut(20);
		contentPanel.add(authenticationStrut);

		authenticationPanel = new JPanel();
		authenticationPanel.setBorder(new TitledBorder(null, "Authentication", TitledBorder.CENTER, TitledBorder.TOP,
				null, null));
		contentPanel.add(authenticationPanel);
		authenticationPanel.setLayout(new BoxLayout(authenticationPanel, BoxLayout.Y_AXIS));

		authenticationSchemeCombo = new JComboBox<>();
		// Hidden until the subclass's method listener shows it for AUTHENTICATION.
		authenticationSchemeCombo.setVisible(false);
		authenticationSchemeCombo.setModel(new DefaultComboBoxModel<>(AuthenticationScheme.values()));
		authenticationPanel.add(authenticationSchemeCombo);

		basicAuthenticationPanel = new BasicAuthenticationPanel();
		authenticationPanel.add(basicAuthenticationPanel);

		clientCertificateAuthenticationPanel = new ClientCertificateAuthenticationPanel();
		// Hidden until the client certificate scheme is chosen; the username and password panel is
		// the one shown at first.
		clientCertificateAuthenticationPanel.setVisible(false);
		authenticationPanel.add(clientCertificateAuthenticationPanel);

		authenticationPanel.add(Box.createVerticalStrut(10));

		securityPanel = new KafkaSecurityPanel();
		// The security panel sits inside the authentication section, so it is hidden along with it
		// for the DEFAULT method.
		authenticationPanel.add(securityPanel);

		final Component verticalStrut_1 = Box.createVerticalStrut(20);
		contentPanel.add(verticalStrut_1);

		final JPanel tlsPropertiesPanel = new JPanel();
		contentPanel.add(tlsPropertiesPanel);
		tlsPropertiesPanel.setBorder(
				new TitledBorder(null, "TLS Properties", TitledBorder.CENTER, TitledBorder.TOP, null, null));
		tlsPropertiesPanel.setLayout(new BoxLayout(tlsPropertiesPanel, BoxLayout.Y_AXIS));

		final JPanel panel = new JPanel();
		tlsPropertiesPanel.add(panel);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		chkUseTLS = new JCheckBox("Use Secure Session");
		panel.add(chkUseTLS);
		panel.add(Box.createHorizontalGlue());

		trustStorePanel = new KeystorePanel();
		// Hidden until the TLS checkbox is ticked.
		trustStorePanel.setVisible(false);
		final Component verticalStrut_10 = Box.createVerticalStrut(10);
		tlsPropertiesPanel.add(verticalStrut_10);
		trustStorePanel.setPrefix("Trust");
		trustStorePanel.setBorder(null);
		tlsPropertiesPanel.add(trustStorePanel);

		final Component verticalStrut_2 = Box.createVerticalStrut(20);
		contentPanel.add(verticalStrut_2);

		// A spacer the subclass shows only for DEFAULT, in place of authenticationStrut.
		defaultMethodStrut = Box.createVerticalStrut(20);
		contentPanel.add(defaultMethodStrut);

		connectButton = new JButton("Connect");
		// Added to the outer panel, not the scroll content, so the button is never scrolled away.
		add(connectButton);
		connectButton.setAlignmentX(Component.CENTER_ALIGNMENT);
	}

	private Set<String> getPreconfiguredProperties() {
		// A TreeSet sorts the names and keeps each once. A key declared both in
		// CommonClientConfigs and in ConsumerConfig or ProducerConfig therefore appears a single
		// time.
		Set<String> configOptions = new TreeSet<>();
		addConfigOptions(configOptions, ConsumerConfig.class);
		addConfigOptions(configOptions, ProducerConfig.class);
		addConfigOptions(configOptions, CommonClientConfigs.class);
		addConfigOptions(configOptions, SslConfigs.class);
		return configOptions;
	}

	private void addConfigOptions(Set<String> configOptions, Class<?> configClass) {
		// getFields returns public fields only, including inherited ones.
		final Field[] fields = configClass.getFields();
		for (final Field field : fields) {
			// Keeps only static final String constants whose name ends in _CONFIG. Their values,
			// not their names, are collected.
			if (Modifier.isPublic(field.getModifiers()) && Modifier.isStatic(field.getModifiers())
					&& Modifier.isFinal(field.getModifiers()) && field.getType() == String.class
					&& field.getName().endsWith("_CONFIG")
					// Filter out BOOTSTRAP_SERVERS_CONFIG and GROUP_ID_CONFIG. They're accessible
					// in separate UI elements
					&& !field.getName().equals("BOOTSTRAP_SERVERS_CONFIG")
					&& !field.getName().equals("GROUP_ID_CONFIG")) {
				try {
					// Static fields are read with a null target.
					final String configOption = (String) field.get(null);
					configOptions.add(configOption);
				} catch (IllegalAccessException e) {
					// inaccessible fields are skipped
				}
			}
		}
	}

}
