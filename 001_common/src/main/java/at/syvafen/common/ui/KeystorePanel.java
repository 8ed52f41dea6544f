/*
 * Edits a key store location and its password in a GridBag grid. The first row holds a label, a
 * text field that stretches and a browse button; the second holds a label and a password field
 * spanning the last two columns. The browse button opens a file chooser starting from the current
 * file and writes an approved choice back into the text field. getFile and setFile convert between
 * the field text and a File, with empty text standing for null. The label prefix is "Key" until
 * setPrefix changes it.
 */
package at.syvafen.common.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * A key store file, with a browse button, and its password. The labels carry a prefix, so
 * setPrefix("Trust") shows "Trust Store:". A focus listener added to the panel hears its fields.
 */
public class KeystorePanel extends JPanel {
    private final JLabel fileLabel = new JLabel();
    private final JLabel passwordLabel = new JLabel();
    private final JTextField fileField = new JTextField(20);
    private final JPasswordField passwordField = new JPasswordField(20);

    public KeystorePanel() {
        setLayout(new GridBagLayout());
        JButton browseButton = new JButton("...");
        browseButton.addActionListener(e -> browse());

        add(fileLabel, constraints(0, 0, 0));
        add(fileField, constraints(1, 0, 1));
        add(browseButton, constraints(2, 0, 0));
        add(passwordLabel, constraints(0, 1, 0));
        GridBagConstraints passwordConstraints = constraints(1, 1, 1);
        passwordConstraints.gridwidth = 2;
        add(passwordField, passwordConstraints);
        setPrefix("Key");
    }

    /**
     * A positive weight makes the cell take extra width and stretch its component horizontally,
     * while zero keeps the component at its preferred size. For example, constraints(1, 0, 1)
     * stretches the file field, while the label and button cells use weight 0. Every cell is
     * anchored west with the same padding.
     */
    private static GridBagConstraints constraints(int x, int y, double weight) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.weightx = weight;
        c.anchor = GridBagConstraints.WEST;
        c.fill = weight > 0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE;
        c.insets = new Insets(2, 5, 2, 5);
        return c;
    }

    private void browse() {
        // An empty field yields a null file, and a JFileChooser built with null opens in the
        // user's default directory. A cancelled dialog leaves the field unchanged.
        JFileChooser chooser = new JFileChooser(getFile());
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            setFile(chooser.getSelectedFile());
        }
    }

    public void setPrefix(String prefix) {
        fileLabel.setText(prefix + " Store:");
        passwordLabel.setText(prefix + " Store Password:");
    }

    /**
     * The chosen file, or null when the field is empty.
     */
    public File getFile() {
        // Trimming makes a field holding only spaces count as empty. The File is built from the
        // trimmed text.
        String text = fileField.getText().trim();
        return text.isEmpty() ? null : new File(text);
    }

    public void setFile(File file) {
        // The absolute path is stored, so a relative File shows up resolved against the working
        // directory.
        fileField.setText(file == null ? "" : file.getAbsolutePath());
    }

    public String getPassword() {
        // Never null: an empty field gives an empty string.
        return new String(passwordField.getPassword());
    }

    public void setPassword(String password) {
        passwordField.setText(password == null ? "" : password);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        fileField.setEnabled(enabled);
        passwordField.setEnabled(enabled);
    }

    @Override
    public synchronized void addFocusListener(FocusListener listener) {
        super.addFocusListener(listener);
        // Called by JPanel's constructor before the fields exist.
        if (fileField != null) {
            // The same listener goes on both fields, so focus moving between them reaches it as
            // well.
            fileField.addFocusListener(listener);
            passwordField.addFocusListener(listener);
        }
    }
}
