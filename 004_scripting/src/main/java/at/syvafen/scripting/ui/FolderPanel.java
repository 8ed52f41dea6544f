/*
 * Pairs a caller-supplied text field with a browse button, and the field's text is the chosen
 * folder. The directory chooser writes its absolute pick into the field, and setBaseFolder sets
 * both the chooser's start folder and the field text. getSelectedFolder and validFolder read only
 * that text, so typed and picked values are treated alike.
 */
package at.syvafen.scripting.ui;

import java.awt.BorderLayout;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

class FolderPanel extends JPanel {

    private final JButton browseButton;
    private final JTextField folderField;
    private Path baseFolder;

    public FolderPanel(JTextField folderField) {
		super(new BorderLayout());
		add(folderField, BorderLayout.CENTER);
		browseButton = new JButton(IconFontSwing.buildIcon(FontAwesome.FOLDER_OPEN_O, 15f, UIManager.getColor("Button.foreground")));
		add(browseButton, BorderLayout.EAST);
		browseButton.addActionListener(e -> {
			openFolderPicker();
		});
		this.folderField = folderField;
	}

	/**
	 * baseFolder must be non-null, since its absolute form is written straight into the field.
	 */
	public void setBaseFolder(Path baseFolder) {
        this.baseFolder = baseFolder;
    	folderField.setText(baseFolder.toAbsolutePath().toString());
    }

    private void openFolderPicker() {
        // A null base folder lets JFileChooser open at its own default directory.
        JFileChooser fileChooser = new JFileChooser(baseFolder == null ? null : baseFolder.toFile());
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            folderField.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * Empty text yields null; any other text is parsed as typed, without checking that it exists.
     */
    public Path getSelectedFolder() {
        if(folderField.getText().isEmpty()) {
            return null;
        }
        return Paths.get(folderField.getText());
    }

    /**
     * Only checks for non-empty text, the same rule getSelectedFolder uses to return null.
     */
    public boolean validFolder() {
        return !folderField.getText().isEmpty();
    }
}
