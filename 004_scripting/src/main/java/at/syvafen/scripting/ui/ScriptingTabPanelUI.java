package at.syvafen.scripting.ui;

import at.syvafen.scripting.ScriptAction;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

import nl.queuemanager.jms.JMSDestination;
import nl.queuemanager.ui.UITab;
import nl.queuemanager.ui.util.JSearchableTextArea;

import org.fife.ui.rtextarea.RTextScrollPane;

/**
 * GUI class for ScriptingTabPanel.
 */
class ScriptingTabPanelUI extends JPanel implements UITab {

	// UI Components
	protected ScriptFileTree fileTree;
	protected ScenarioFileTree scenarioTree;
	protected JSearchableTextArea scriptEditor;
	protected JPanel editorPanel;
	protected TitledBorder scriptEditorBorder;
	protected JTextArea scriptOutput;
	protected JComboBox<Object> sourceType;
	protected JComboBox<Object> targetType;
	protected JTextField sourceFolder;
	protected JTextField targetFolder;
	protected JCheckBox recursiveCheckbox;
	protected JSpinner messageLimit;
	protected JSpinner messageTimeLimit;
	protected JToggleButton runModeToggle;
	protected FolderPanel sourceFolderPanel;
	protected FolderPanel targetFolderPanel;
	protected ScenarioTopPanel currentScenarioPanel;
	protected JComboBox<JMSDestination> sourceDestinationCombo;
	protected JComboBox<JMSDestination> targetDestinationCombo;
	protected JComboBox<ScriptAction> sourceActionCombo;
	protected JLabel sourceFolderLabel;
	protected JLabel sourceActionLabel;
	protected JLabel sourceDestinationLabel;
	protected JLabel targetFolderLabel;
	protected JLabel targetDestinationLabel;
	protected JLabel hiddenRecursiveLabel;
	protected JLabel messageTimeLimitLabel;
	protected JComboBox<String> syntaxComboBox;
	protected JTextField scenarioField;
	// Top row buttons
	protected JButton newScriptButton;
	protected JButton newFolderButton;
	protected JButton openButton;
	protected JButton saveButton;
	protected JButton deleteButton;
	protected JButton runScriptButton;

	public ScriptingTabPanelUI() {
		// The icon font must be registered before initComponents(), because createButton() and
		// createToggleButton() build FontAwesome icons immediately.
		IconFontSwing.register(FontAwesome.getIconFont());
		initComponents();
	}

	/**
	 * Initialize all UI components
	 */
	protected void initComponents() {
		setLayout(new BorderLayout());

		// Create the top panel with buttons and script controls
		JPanel topPanel = new JPanel(new BorderLayout());

		// Left buttons panel
		JPanel leftButtonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));

		// Create left-aligned buttons with icons
		newScriptButton = createButton("New Script", FontAwesome.FILE_O);
		newFolderButton = createButton("New Folder", FontAwesome.FOLDER_O);
		openButton = createButton("Open", FontAwesome.FOLDER_OPEN_O);
		saveButton = createButton("Save", FontAwesome.FLOPPY_O);
		deleteButton = createButton("Delete", FontAwesome.TRASH_O);

		// Add left-aligned buttons
		leftButtonsPanel.add(newScriptButton);
		leftButtonsPanel.add(openButton);
		leftButtonsPanel.add(saveButton);
		leftButtonsPanel.add(deleteButton);

		// Right components panel
		JPanel rightComponentsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));

		// Scripting language combo
		syntaxComboBox = new JComboBox<>(new String[] { "Apache Jexl", "Python" });

		// Current scenario panel
		currentScenarioPanel = new ScenarioTopPanel();
		rightComponentsPanel.add(currentScenarioPanel);

		// Run button with play icon
		runScriptButton = createButton("Run Script", FontAwesome.PLAY);
		rightComponentsPanel.add(runScriptButton);
		
		// A toggle keeps its selected state, so the current run mode can be read from
		// isSelected().
		runModeToggle = createToggleButton("Test Mode", FontAwesome.FLASK);
		runModeToggle.setToolTipText("Test Mode: The script will not do any target processing nor will it delete any source messages.");
		rightComponentsPanel.add(runModeToggle);

		// Add panels to the top panel
		topPanel.add(leftButtonsPanel, BorderLayout.WEST);
		topPanel.add(rightComponentsPanel, BorderLayout.EAST);

		// Add the top panel to the main panel
		add(topPanel, BorderLayout.NORTH);

		// Main split pane (horizontal)
		JSplitPane mainSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

		// Left panel with scripts and scenarios
		JPanel leftPanel = new JPanel(new BorderLayout());

		// File tree for scripts
		fileTree = new ScriptFileTree();
		JScrollPane scriptTreeScrollPane = new JScrollPane(fileTree);
		scriptTreeScrollPane.setBorder(BorderFactory.createTitledBorder("Scripts"));

		// Scenario tree
		scenarioTree = new ScenarioFileTree();
		JScrollPane scenarioTreeScrollPane = new JScrollPane(scenarioTree);
		scenarioTreeScrollPane.setBorder(BorderFactory.createTitledBorder("Scenarios"));

		// Split between scripts and scenarios
		JSplitPane leftSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		leftSplitPane.setTopComponent(scriptTreeScrollPane);
		leftSplitPane.setBottomComponent(scenarioTreeScrollPane);
		// Extra height is split evenly between the script tree and the scenario tree.
		leftSplitPane.setResizeWeight(0.5);
		leftPanel.add(leftSplitPane, BorderLayout.CENTER);

		mainSplitPane.setLeftComponent(leftPanel);

		// Right side - Script editor on top, output below
		JSplitPane rightSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

		// Middle section with split for editor and configuration panel
		JSplitPane topRightSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);

		// Script editor with a titled border
		editorPanel = new JPanel(new BorderLayout());
		scriptEditorBorder = BorderFactory.createTitledBorder("Editor");
		editorPanel.setToolTipText("Script Editor");
		editorPanel.setBorder(scriptEditorBorder);

		scriptEditor = new JSearchableTextArea();
		scriptEditor.setCodeFoldingEnabled(true);
		scriptEditor.setAntiAliasingEnabled(true);
		// The RSyntaxTextArea scroll pane adds a gutter with line numbers. Fold markers for the
		// folding enabled above appear in that gutter.
		RTextScrollPane editorScrollPane = new RTextScrollPane(scriptEditor);
		editorPanel.add(editorScrollPane, BorderLayout.CENTER);

		topRightSplitPane.setLeftComponent(editorPanel);

		// Configuration panel
		JPanel configPanel = new JPanel(new GridBagLayout());
		configPanel.setBorder(BorderFactory.createTitledBorder("Run Configuration"));

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.anchor = GridBagConstraints.WEST;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.weightx = 1.0;
		gbc.gridy = 0;

		// Create all components
		sourceType = new JComboBox<>();
		targetType = new JComboBox<>();
		sourceFolder = new JTextField(15);
		targetFolder = new JTextField(15);

		// Create folder panels
		sourceFolderPanel = createFolderPanel(sourceFolder);
		targetFolderPanel = createFolderPanel(targetFolder);

		// Create combo boxes
		sourceDestinationCombo = new JComboBox<>();
		targetDestinationCombo = new JComboBox<>();
		recursiveCheckbox = new JCheckBox("Recursive");
		// The checkbox and its blank label still occupy row 4. Showing the checkbox later needs no
		// relayout of the other rows.
		recursiveCheckbox.setVisible(false);

		// Create additional components
		sourceActionCombo = new JComboBox<>(new ScriptAction[] { ScriptAction.COPY, ScriptAction.MOVE });
		// The count spinner ranges from -1 to Integer.MAX_VALUE in steps of 1 and starts at -1.
		// The time spinner allows the same range in steps of 100 and starts at 1000 ms.
		messageLimit = new JSpinner(new SpinnerNumberModel(-1, -1, Integer.MAX_VALUE, 1));
		messageTimeLimit = new JSpinner(new SpinnerNumberModel(1000, -1, Integer.MAX_VALUE, 100));

		// Create labels
		sourceFolderLabel = createAlignedLabel("Folder:");
		sourceActionLabel = createAlignedLabel("Action:");
		sourceDestinationLabel = createAlignedLabel("Source:");

		targetFolderLabel = createAlignedLabel("Folder:");
		targetDestinationLabel = createAlignedLabel("Target:");
		hiddenRecursiveLabel = createAlignedLabel("");
		messageTimeLimitLabel = createAlignedLabel("Time Limit (ms):");
		
		// Row 1: Source Type
		addLabelAndComponent(configPanel, createAlignedLabel("Source Type:"), sourceType, gbc, "Defines from where the messages are read/consumed");
		
		// Row 2: Pick Action
		addLabelAndComponent(configPanel, sourceActionLabel, sourceActionCombo, gbc, "Defines how the messages are read. With 'Move' they will be deleted from the source.");

		// Row 3: Source Folder
		addLabelAndComponent(configPanel, sourceFolderLabel, sourceFolderPanel, gbc, "Defines the folder that contains the messages to be processed.");

		// Row 4: Hidden Recursive (initially hidden)
		addLabelAndComponent(configPanel, hiddenRecursiveLabel, recursiveCheckbox, gbc, "Defines whether the source folder should be processed recursively.");

		// Row 5: Source Destination
		addLabelAndComponent(configPanel, sourceDestinationLabel, sourceDestinationCombo, gbc, "Defines the destination where the messages are consumed from.");

		// Row 6: Message Limit
		addLabelAndComponent(configPanel, createAlignedLabel("Message Count Limit:"), messageLimit, gbc, "Defines the maximum number of messages to process.");
		
		// Row 7: Message Time Limit
		addLabelAndComponent(configPanel, messageTimeLimitLabel, messageTimeLimit, gbc, "Defines the maximum time to process messages. Overall time may be longer if the consumer runs into network timeouts.");

		// Separator
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.insets = new Insets(10, 2, 10, 2);
		configPanel.add(new JSeparator(), gbc);
		gbc.insets = new Insets(2, 2, 2, 2);
		gbc.gridy++;

		// Row 8: Target Type
		addLabelAndComponent(configPanel, createAlignedLabel("Target Type:"), targetType, gbc, "Defines where the messages are sent/published");
		// Row 9: Target Folder
		addLabelAndComponent(configPanel, targetFolderLabel, targetFolderPanel, gbc, "Defines the folder where the messages are saved to.");

		// Row 10: Target Destination
		addLabelAndComponent(configPanel, targetDestinationLabel, targetDestinationCombo, gbc, "Defines the destination where the messages are sent to.");

		// Filler to push everything to the top
		gbc.weighty = 1.0;
		gbc.gridwidth = 2;
		configPanel.add(Box.createVerticalGlue(), gbc);

		// Wrap config panel in JScrollPane for overflow handling
		JScrollPane configScrollPane = new JScrollPane(configPanel);
		// The config panel already has a titled border, so the scroll pane's own border is removed
		// to avoid a double frame.
		configScrollPane.setBorder(null);

		// Add to the right split pane
		topRightSplitPane.setRightComponent(configScrollPane);
		topRightSplitPane.setResizeWeight(0.7); // More weight to script editor

		rightSplitPane.setTopComponent(topRightSplitPane);

		// Output console
		scriptOutput = new JTextArea("");
		// The output switches to a monospaced family but keeps the look-and-feel's default size.
		scriptOutput.setFont(new Font(Font.MONOSPACED, Font.PLAIN, scriptOutput.getFont().getSize()));
		scriptOutput.setEditable(false);
		JScrollPane outputScrollPane = new JScrollPane(scriptOutput);
		outputScrollPane.setBorder(BorderFactory.createTitledBorder("Script Output"));

		rightSplitPane.setBottomComponent(outputScrollPane);
		rightSplitPane.setResizeWeight(0.7); // More weight to editor area

		mainSplitPane.setRightComponent(rightSplitPane);
		mainSplitPane.setResizeWeight(0.2); // Left panel gets less of the extra space

		// Add main split pane to panel
		add(mainSplitPane, BorderLayout.CENTER);
	}

	/**
	 * Creates a left-aligned, vertically centered label
	 */
	private JLabel createAlignedLabel(String text) {
		JLabel label = new JLabel(text);
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setVerticalAlignment(SwingConstants.CENTER);
		return label;
	}

	/**
	 * Helper method to create buttons with icons
	 */
	private JButton createButton(String text, FontAwesome icon) {
		JButton button = new JButton(text);
		// The icon color is read from the look-and-feel's Button.foreground when the icon is
		// built. It does not follow later theme changes unless the icon is rebuilt.
		button.setIcon(IconFontSwing.buildIcon(icon, 15f, UIManager.getColor("Button.foreground")));
		return button;
	}
	
	protected void updateButton(JButton button, String text, FontAwesome icon) {
		button.setText(text);
		// A null icon clears the button's icon, leaving text only.
		if (icon != null) {
			button.setIcon(IconFontSwing.buildIcon(icon, 15f, UIManager.getColor("Button.foreground")));	
		} else {
			button.setIcon(null);
		}
	}
	
	/**
	 * Helper method to create toggle buttons with icons
	 */
	private JToggleButton createToggleButton(String text, FontAwesome icon) {
		JToggleButton button = new JToggleButton(text);
		button.setIcon(IconFontSwing.buildIcon(icon, 15f, UIManager.getColor("Button.foreground")));
		return button;
	}

	/**
	 * Creates a folder panel for the given text field
	 */
	private FolderPanel createFolderPanel(JTextField folderField) {
		return new FolderPanel(folderField);
	}

	/**
	 * Helper method to add a label and component to the GridBagLayout panel with tooltips
	 */
	private void addLabelAndComponent(JPanel panel, JLabel label, JComponent component, GridBagConstraints gbc, String tooltip) {
		// Set tooltips
		if (tooltip != null) {
			label.setToolTipText(tooltip);
			component.setToolTipText(tooltip);
		}
		
		// Label constraints
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		gbc.fill = GridBagConstraints.NONE;
		gbc.anchor = GridBagConstraints.EAST;
		panel.add(label, gbc);

		// Component constraints
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.weightx = 1.0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.WEST;
		panel.add(component, gbc);

		// Advance to the next row
		gbc.gridy++;
	}

	@Override
	public String getUITabName() {
		return "Scripting";
	}

	@Override
	public JComponent getUITabComponent() {
		return this;
	}

	@Override
	public ConnectionState[] getUITabEnabledStates() {
		// Returning every ConnectionState keeps this tab enabled whether or not a connection
		// exists.
		return ConnectionState.values();
	}

}
