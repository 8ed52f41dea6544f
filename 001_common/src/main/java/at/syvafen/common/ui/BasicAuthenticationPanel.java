/*
 * Shows a username field and a masked password field in a two-by-two grid, each beside its label.
 * It copies values between them and a BasicCredentials through the DataPanel methods. displayItem
 * fills the fields from the object, and updateItem writes the field contents back into the object
 * it is given.
 */
package at.syvafen.common.ui;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import nl.queuemanager.core.util.BasicCredentials;

/**
 * Username and password of a BasicCredentials; no credentials show empty fields.
 */
public class BasicAuthenticationPanel extends JPanel implements DataPanel<BasicCredentials> {
    private final JTextField usernameField = new JTextField(20);
    private final JPasswordField passwordField = new JPasswordField(20);

    public BasicAuthenticationPanel() {
        super(new GridLayout(2, 2, 5, 5));
        add(new JLabel("Username:"));
        add(usernameField);
        add(new JLabel("Password:"));
        add(passwordField);
    }

    @Override
    public void displayItem(BasicCredentials credentials) {
        usernameField.setText(credentials == null ? "" : credentials.getUsername());
        passwordField.setText(credentials == null ? "" : credentials.getPassword());
    }

    /**
     * The credentials argument must not be null, or the first setter throws NullPointerException.
     * The password is read as a char array and turned into a new String, so an empty field gives
     * an empty string.
     */
    @Override
    public void updateItem(BasicCredentials credentials) {
        credentials.setUsername(usernameField.getText());
        credentials.setPassword(new String(passwordField.getPassword()));
    }

    /**
     * Disabling a JPanel does not disable its children, so the state is passed on to both fields.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        usernameField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
    }

    public JTextField getUsernameField() {
        return usernameField;
    }

    public JPasswordField getPasswordField() {
        return passwordField;
    }
}
