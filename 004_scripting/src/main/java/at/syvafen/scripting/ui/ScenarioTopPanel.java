/*
 * Top bar with an editable scenario name and Save and New buttons. Save stays disabled until a
 * ScriptingTabPanel is attached and the field holds non-blank text, and every edit rechecks this.
 * Saving needs an open script in that parent. It creates a Scenario from the name and base
 * directory on the first save, or renames the current one, then writes it with the parent's
 * configuration and script path and asks the parent to refresh its scenario tree. A loaded
 * scenario is shown by calling setScenario and then updatedScriptOrScenario.
 */
package at.syvafen.scripting.ui;

import at.syvafen.scripting.delegate.Scenario;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.io.IOException;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

/**
 * Scenario
 * [ TEXT                                     ] [Save] [New]
 *
 */
class ScenarioTopPanel extends JPanel {

	/**
	 * Empty, so the blank check disables Save whenever no scenario is shown.
	 */
	private static final String NO_SCENARIO = "";
	private final JButton saveButton;
	private final JButton newButton;
	private final JTextField scenarioField;

	/**
	 * Null until setScriptingTabPanel runs; saveScenario dereferences it, which the disabled Save
	 * button guards.
	 */
	private ScriptingTabPanel parent;
	private Scenario scenario;
	/**
	 * Passed to each newly created Scenario; it stays null unless setScenarioBaseDir is called
	 * before the first save.
	 */
	private Path scenarioBaseDir = null;

	public ScenarioTopPanel() {
		super(new BorderLayout());
		JLabel label = new JLabel("Scenario:");
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setVerticalAlignment(SwingConstants.CENTER);
		
		add(label, BorderLayout.WEST);
		
		scenarioField = new JTextField(NO_SCENARIO);
		scenarioField.setToolTipText("The currently selected scenario");
		
		// Insert, remove and attribute changes all re-evaluate Save, so typing a name enables it
		// and clearing it disables it.
		scenarioField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateSaveButtonState();
			}
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				updateSaveButtonState();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				updateSaveButtonState();
			}
		});
		
		add(scenarioField, BorderLayout.CENTER);
		saveButton = new JButton(IconFontSwing.buildIcon(FontAwesome.FLOPPY_O, 15f, UIManager.getColor("Button.foreground"))); //💾
		saveButton.setToolTipText("Save the script/config combination as a scenario");
		saveButton.addActionListener(e -> saveScenario());
		saveButton.setEnabled(false);

		newButton = new JButton(IconFontSwing.buildIcon(FontAwesome.FILE_O, 15f, UIManager.getColor("Button.foreground")));
		newButton.setToolTipText("Create a new scenario");
		newButton.addActionListener(e -> newScenario());
		
		// Panel to hold the buttons and add padding
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
		
		// Set margins and adjust size for buttons
		saveButton.setMargin(new Insets(1, 3, 1, 3));
		newButton.setMargin(new Insets(1, 3, 1, 3));

		// Add buttons to the panel with specified gap
		buttonPanel.add(saveButton);
		buttonPanel.add(Box.createHorizontalStrut(2));
		buttonPanel.add(newButton);
		
		buttonPanel.add(Box.createHorizontalStrut(5));
		buttonPanel.add(new JSeparator(SwingConstants.VERTICAL));
		

		// Add the button panel to the East region
		add(buttonPanel, BorderLayout.EAST);
	}

	public void setScriptingTabPanel(ScriptingTabPanel scriptingTabPanel) {
		this.parent = scriptingTabPanel;
		updateSaveButtonState();
	}
	
	/**
	 * setScenario alone leaves the field untouched; this copies the display name in, or clears it
	 * when there is no scenario.
	 */
	public void updatedScriptOrScenario() {
		scenarioField.setText(scenario != null ? scenario.getDisplayName() : NO_SCENARIO);
		updateSaveButtonState();
	}

	private void updateSaveButtonState() {
		saveButton.setEnabled(parent != null && !scenarioField.getText().trim().isEmpty());
	}

	@Override
	public Dimension getPreferredSize() {
		// Get the original preferred size
		Dimension size = super.getPreferredSize();
		
		// Width is pinned at 300 whatever the content; only the height comes from the layout.
		return new Dimension(300, size.height);
	}

	/**
	 * Clearing the reference makes the next save create a new Scenario instead of renaming the
	 * previous one.
	 */
	public void newScenario() {
		scenarioField.setText(NO_SCENARIO);
		scenario = null;
		updateSaveButtonState();
	}

	private void saveScenario() {
		if (parent.getCurrentFilePath() == null) {
			JOptionPane.showMessageDialog(this, "No script file is currently open. Please open a script before saving a scenario.", "No File Open", JOptionPane.WARNING_MESSAGE);
			return;
		}
		
		String scenarioName = scenarioField.getText().trim();
		// The first save creates the scenario from the trimmed name, and later saves only rename
		// it before writing.
		if (scenario == null) {
			scenario = new Scenario(scenarioName, scenarioBaseDir);
		} else {
			scenario.setDisplayName(scenarioName);
		}

		// Write errors are shown in a dialog, not rethrown, so the field update and tree refresh
		// still run after a failed save.
		save(this);
		// Writes the trimmed name back, so "  demo " becomes "demo".
		scenarioField.setText(scenarioName);
		
		parent.refreshScenarioTree();
	}
	
	private void save(Component dialogParent) {
		try {
			Path scriptFilepath = parent.getCurrentFilePath();

			if (scriptFilepath != null) {
				scenario.save(parent.getScriptConfiguration(), scriptFilepath);
			}

		} catch (IOException ex) {
			ex.printStackTrace();
			JOptionPane.showMessageDialog(dialogParent,
				"Error saving scenario: " + ex.getMessage(),
				"Error",
				JOptionPane.ERROR_MESSAGE);
		}
	}

	public Scenario getScenario() {
		return scenario;
	}
	
	public void setScenario(Scenario scenario) {
		this.scenario = scenario;
	}
	
	public void setScenarioBaseDir(Path scenarioBaseDir) {
		this.scenarioBaseDir = scenarioBaseDir;
	}

}
