/*
 * Lays out an access key ID text field and a masked secret key field in a two-by-two grid with
 * their labels. It holds no credentials object of its own; callers fill and read the two fields
 * through the getters.
 */
package at.syvafen.aws.ui;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * The access key ID and secret access key of static AWS credentials.
 */
public class AwsStaticCredentialsPanel extends JPanel {
    private final JTextField keyIDField = new JTextField(20);
    private final JPasswordField secretKeyField = new JPasswordField(20);

    public AwsStaticCredentialsPanel() {
        super(new GridLayout(2, 2, 5, 5));
        add(new JLabel("Access Key ID:"));
        add(keyIDField);
        add(new JLabel("Secret Access Key:"));
        add(secretKeyField);
    }

    public JTextField getKeyIDField() {
        return keyIDField;
    }

    public JPasswordField getSecretKeyField() {
        return secretKeyField;
    }
}
