/*
 * Edits the four client certificate settings: a KeystorePanel for the key store file and its
 * password, stacked above a grid with the private key alias and password fields. displayItem
 * pushes a ClientCertificateCredentials into all four inputs. updateItem reads them back into the
 * object it is given, so callers display, let the user edit, then update.
 */
package at.syvafen.common.ui;

import at.syvafen.common.util.ClientCertificateCredentials;

import java.awt.GridLayout;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The key store, its password, and the private key's alias and password of a
 * ClientCertificateCredentials; no credentials show empty fields.
 */
public class ClientCertificateAuthenticationPanel extends JPanel implements DataPanel<ClientCertificateCredentials> {
    private final KeystorePanel keyStorePanel = new KeystorePanel();
    private final JTextField privateKeyAliasField = new JTextField(20);
    private final JPasswordField privateKeyPasswordField = new JPasswordField(20);

    public ClientCertificateAuthenticationPanel() {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        add(keyStorePanel);
        JPanel keyPanel = new JPanel(new GridLayout(2, 2, 5, 5));
        keyPanel.add(new JLabel("Private Key Alias:"));
        keyPanel.add(privateKeyAliasField);
        keyPanel.add(new JLabel("Private Key Password:"));
        keyPanel.add(privateKeyPasswordField);
        add(keyPanel);
    }

    /**
     * With null credentials, the key store panel is given null for both file and password and
     * shows each as empty text. The alias and private key password fields are given empty strings
     * directly.
     */
    @Override
    public void displayItem(ClientCertificateCredentials credentials) {
        keyStorePanel.setFile(credentials == null ? null : credentials.getKeyStoreFile());
        keyStorePanel.setPassword(credentials == null ? null : credentials.getKeyStorePassword());
        privateKeyAliasField.setText(credentials == null ? "" : credentials.getPrivateKeyAlias());
        privateKeyPasswordField.setText(credentials == null ? "" : credentials.getPrivateKeyPassword());
    }

    /**
     * The credentials argument must not be null. An empty key store field comes back as a null
     * file. The two password fields come back as empty strings, never null, because both are built
     * from char arrays.
     */
    @Override
    public void updateItem(ClientCertificateCredentials credentials) {
        credentials.setKeyStoreFile(keyStorePanel.getFile());
        credentials.setKeyStorePassword(keyStorePanel.getPassword());
        credentials.setPrivateKeyAlias(privateKeyAliasField.getText());
        credentials.setPrivateKeyPassword(new String(privateKeyPasswordField.getPassword()));
    }

    /**
     * The nested KeystorePanel disables its own text fields in turn, so one call here covers every
     * input on the panel.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        keyStorePanel.setEnabled(enabled);
        privateKeyAliasField.setEnabled(enabled);
        privateKeyPasswordField.setEnabled(enabled);
    }
}
