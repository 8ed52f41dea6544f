/*
 * Builds a settings form for scripting preferences: two directory fields, a sample-scripts
 * checkbox and two color pickers for script output. readSettings loads each preference from
 * CoreConfiguration into the widgets, the user edits them, and saveSettings writes them back under
 * the same keys. The two Color fields are shared state between readSettings, the chooser dialogs
 * and saveSettings. saveSettings calls getRGB on both colors, so readSettings must have run first
 * to set them.
 */
package at.syvafen.scripting.ui;

import com.google.inject.Inject;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nl.queuemanager.core.configuration.CoreConfiguration;
import nl.queuemanager.ui.settings.SettingsPanel;

public class ScriptingSettingsPanel extends JPanel implements SettingsPanel {

	/**
	 * Supplies all preference reads and writes; keys and defaults are set in readSettings and
	 * saveSettings.
	 */
	private final CoreConfiguration config;
	
	private JTextField scriptBaseField;
	private FolderPanel scriptBasePanel;
	
	private JTextField scenarioBaseField;
	private FolderPanel scenarioBasePanel;
	
	private JCheckBox enableSampleScriptsCheckbox;
	private JButton foregroundColorButton;
	private JButton backgroundColorButton;
	/**
	 * Both stay null until readSettings decodes them. They are also the initial selection shown by
	 * each chooser dialog.
	 */
	private Color foregroundColor;
	private Color backgroundColor;
	
	@Inject
	public ScriptingSettingsPanel(CoreConfiguration config) {
		
		setAlignmentY(Component.TOP_ALIGNMENT);

		this.config = config;
		
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{0, 0, 0};
		gridBagLayout.rowHeights = new int[]{0, 0, 0, 0, 0, 0, 0};
		// Column 1 takes the extra width so the folder panels stretch. The trailing
		// Double.MIN_VALUE tracks absorb the remaining space, keeping all rows packed at the top
		// left.
		gridBagLayout.columnWeights = new double[]{0.0, 1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		setLayout(gridBagLayout);
		
		JLabel scriptBaseLabel = new JLabel("Scripting Base Directory:");
		scriptBaseLabel.setToolTipText("Where to store the scripts");
		GridBagConstraints gbc_scriptBaseLabel = new GridBagConstraints();
		gbc_scriptBaseLabel.anchor = GridBagConstraints.EAST;
		gbc_scriptBaseLabel.insets = new Insets(0, 0, 5, 5);
		gbc_scriptBaseLabel.gridx = 0;
		gbc_scriptBaseLabel.gridy = 0;
		add(scriptBaseLabel, gbc_scriptBaseLabel);
		
		scriptBaseField = new JTextField();
		scriptBasePanel = new FolderPanel(scriptBaseField);
		// Links the label to the panel that wraps the text field, not to the field itself.
		scriptBaseLabel.setLabelFor(scriptBasePanel);
		GridBagConstraints gbc_scriptBasePanel = new GridBagConstraints();
		gbc_scriptBasePanel.anchor = GridBagConstraints.WEST;
		gbc_scriptBasePanel.insets = new Insets(0, 0, 5, 0);
		gbc_scriptBasePanel.fill = GridBagConstraints.HORIZONTAL;
		gbc_scriptBasePanel.gridx = 1;
		gbc_scriptBasePanel.gridy = 0;
		add(scriptBasePanel, gbc_scriptBasePanel);
		
		JLabel scenarioBaseLabel = new JLabel("Scenario Base Directory:");
		scenarioBaseLabel.setToolTipText("Where to store the scenarios");
		GridBagConstraints gbc_scenarioBaseLabel = new GridBagConstraints();
		gbc_scenarioBaseLabel.anchor = GridBagConstraints.EAST;
		gbc_scenarioBaseLabel.insets = new Insets(0, 0, 5, 5);
		gbc_scenarioBaseLabel.gridx = 0;
		gbc_scenarioBaseLabel.gridy = 1;
		add(scenarioBaseLabel, gbc_scenarioBaseLabel);
		
		scenarioBaseField = new JTextField();
		scenarioBasePanel = new FolderPanel(scenarioBaseField);
		scenarioBaseLabel.setLabelFor(scenarioBasePanel);
		GridBagConstraints gbc_scenarioBasePanel = new GridBagConstraints();
		gbc_scenarioBasePanel.anchor = GridBagConstraints.WEST;
		gbc_scenarioBasePanel.insets = new Insets(0, 0, 5, 0);
		gbc_scenarioBasePanel.fill = GridBagConstraints.HORIZONTAL;
		gbc_scenarioBasePanel.gridx = 1;
		gbc_scenarioBasePanel.gridy = 1;
		add(scenarioBasePanel, gbc_scenarioBasePanel);
		
		JLabel enableSampleScriptsLabel = new JLabel("Show Sample Scripts:");
		enableSampleScriptsLabel.setToolTipText("Enable/disable sample scripts in the scripting tab");
		GridBagConstraints gbc_enableSampleScriptsLabel = new GridBagConstraints();
		gbc_enableSampleScriptsLabel.anchor = GridBagConstraints.EAST;
		gbc_enableSampleScriptsLabel.insets = new Insets(0, 0, 5, 5);
		gbc_enableSampleScriptsLabel.gridx = 0;
		gbc_enableSampleScriptsLabel.gridy = 2;
		add(enableSampleScriptsLabel, gbc_enableSampleScriptsLabel);
		
		enableSampleScriptsCheckbox = new JCheckBox();
		enableSampleScriptsLabel.setLabelFor(enableSampleScriptsCheckbox);
		GridBagConstraints gbc_enableSampleScriptsCheckbox = new GridBagConstraints();
		gbc_enableSampleScriptsCheckbox.anchor = GridBagConstraints.WEST;
		gbc_enableSampleScriptsCheckbox.insets = new Insets(0, 0, 5, 0);
		gbc_enableSampleScriptsCheckbox.gridx = 1;
		gbc_enableSampleScriptsCheckbox.gridy = 2;
		add(enableSampleScriptsCheckbox, gbc_enableSampleScriptsCheckbox);
		
		// Add foreground color selection button
		JLabel foregroundColorLabel = new JLabel("Script Output Foreground Color:");
		GridBagConstraints gbc_foregroundColorLabel = new GridBagConstraints();
		gbc_foregroundColorLabel.anchor = GridBagConstraints.EAST;
		gbc_foregroundColorLabel.insets = new Insets(0, 0, 5, 5);
		gbc_foregroundColorLabel.gridx = 0;
		gbc_foregroundColorLabel.gridy = 3;
		add(foregroundColorLabel, gbc_foregroundColorLabel);
		
		foregroundColorButton = new JButton("Choose Color");
		// The button does not store the color itself; the handler updates the foregroundColor
		// field and repaints the button.
		foregroundColorButton.addActionListener(e -> chooseForegroundColor());
		GridBagConstraints gbc_foregroundColorButton = new GridBagConstraints();
		gbc_foregroundColorButton.anchor = GridBagConstraints.WEST;
		gbc_foregroundColorButton.insets = new Insets(0, 0, 5, 0);
		gbc_foregroundColorButton.gridx = 1;
		gbc_foregroundColorButton.gridy = 3;
		add(foregroundColorButton, gbc_foregroundColorButton);
		
		// Add background color selection button
		JLabel backgroundColorLabel = new JLabel("Script Output Background Color:");
		GridBagConstraints gbc_backgroundColorLabel = new GridBagConstraints();
		gbc_backgroundColorLabel.anchor = GridBagConstraints.EAST;
		gbc_backgroundColorLabel.insets = new Insets(0, 0, 5, 5);
		gbc_backgroundColorLabel.gridx = 0;
		gbc_backgroundColorLabel.gridy = 4;
		add(backgroundColorLabel, gbc_backgroundColorLabel);
		
		backgroundColorButton = new JButton("Choose Color");
		backgroundColorButton.addActionListener(e -> chooseBackgroundColor());
		GridBagConstraints gbc_backgroundColorButton = new GridBagConstraints();
		gbc_backgroundColorButton.anchor = GridBagConstraints.WEST;
		gbc_backgroundColorButton.insets = new Insets(0, 0, 5, 0);
		gbc_backgroundColorButton.gridx = 1;
		gbc_backgroundColorButton.gridy = 4;
		add(backgroundColorButton, gbc_backgroundColorButton);
	}
	
	private void chooseForegroundColor() {
		// showDialog returns null when the dialog is cancelled. The null check keeps the previous
		// color in that case.
		Color newColor = JColorChooser.showDialog(this, "Choose Foreground Color", foregroundColor);
		if (newColor != null) {
			foregroundColor = newColor;
			updateColorButtonBackground(foregroundColorButton, foregroundColor);
		}
	}
	
	private void chooseBackgroundColor() {
		Color newColor = JColorChooser.showDialog(this, "Choose Background Color", backgroundColor);
		if (newColor != null) {
			backgroundColor = newColor;
			updateColorButtonBackground(backgroundColorButton, backgroundColor);
		}
	}
	
	private void updateColorButtonBackground(JButton button, Color color) {
		// Deferring the update to the event thread makes it safe to call from readSettings even
		// when readSettings runs off that thread.
		SwingUtilities.invokeLater(() -> {
			button.setBackground(color);
			// The button face shows the chosen color, and its text gets a contrasting color so
			// "Choose Color" stays readable.
			button.setForeground(getContrastColor(color));
		});
	}
	
	private Color getContrastColor(Color color) {
		// Weighted luma with integer division, which truncates before the result is widened to
		// double. For #333333: 51 × (299 + 587 + 114) / 1000 = 51, which is below 128, so white
		// text is used. For #FFFFFF the value is 255, giving black.
		double y = (299 * color.getRed() + 587 * color.getGreen() + 114 * color.getBlue()) / 1000;
		return y >= 128 ? Color.BLACK : Color.WHITE;
	}

	@Override
	public void readSettings() {
		String scriptBaseDir = config.getUserPref("scriptingBaseDir", "scripts");
		// Relative values such as the default "scripts" are resolved against the JVM working
		// directory. The field therefore shows an absolute path, and saveSettings stores that
		// path.
		scriptBaseDir = new File(scriptBaseDir).getAbsolutePath();
		scriptBaseField.setText(scriptBaseDir);
		
		String scenarioBaseDir = config.getUserPref("scriptingScenarioDir", "scenarios");
		scenarioBaseDir = new File(scenarioBaseDir).getAbsolutePath();
		scenarioBaseField.setText(scenarioBaseDir);
		
		// parseBoolean yields true only for "true" in any letter case; any other stored text
		// unchecks the box.
		enableSampleScriptsCheckbox.setSelected(Boolean.parseBoolean(config.getUserPref("showSampleScripts", "true")));
		
		// Color.decode expects a form such as "#RRGGBB", matching what saveSettings writes. A
		// malformed stored value throws NumberFormatException and aborts the rest of the load.
		foregroundColor = Color.decode(config.getUserPref("scriptingOutputForeground", "#FFFFFF"));
		backgroundColor = Color.decode(config.getUserPref("scriptingOutputBackground", "#333333"));
		
		updateColorButtonBackground(foregroundColorButton, foregroundColor);
		updateColorButtonBackground(backgroundColorButton, backgroundColor);
	}

	@Override
	public void saveSettings() {
		// Directory text is stored exactly as shown, with no existence check or normalisation.
		config.setUserPref("scriptingBaseDir", scriptBaseField.getText());
		config.setUserPref("scriptingScenarioDir", scenarioBaseField.getText());
		config.setUserPref("showSampleScripts", Boolean.toString(enableSampleScriptsCheckbox.isSelected()));
		// Masking with 0xFFFFFF drops the alpha byte, and %06X zero-pads to six hex digits. For
		// example, pure blue has getRGB 0xFF0000FF, which masks to 0xFF and is written as
		// "#0000FF" so Color.decode reads it back.
		config.setUserPref("scriptingOutputForeground", String.format("#%06X", (0xFFFFFF & foregroundColor.getRGB())));
		config.setUserPref("scriptingOutputBackground", String.format("#%06X", (0xFFFFFF & backgroundColor.getRGB())));
	}

	@Override
	public JComponent getUIPanel() {
		// The panel itself is the settings UI, so the same instance holds the widget state that
		// readSettings and saveSettings use.
		return this;
	}
	
}
