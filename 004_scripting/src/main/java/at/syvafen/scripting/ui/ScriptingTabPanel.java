/*
 * Provides the Scripting tab: a script editor fed from a file tree of scripts, a tree of
 * per-profile scenario files, and source and target combos that describe where messages come from
 * and where they go when a script runs. Selecting a broker in either type combo queues connect and
 * topic/queue enumeration tasks on the shared TaskExecutor. The resulting DomainEvents arrive
 * through handleDomainEvent, are merged into brokerDestinations and refill the matching
 * destination combo. Opening a scenario loads its script and selects the stored types; for broker
 * types it defers choosing the destination until that side's future completes or a timeout passes.
 * Running builds a ScriptConfiguration from the controls and hands it to a ScriptRunner on a
 * single-thread executor, whose output is appended to the output area on the event thread.
 */
package at.syvafen.scripting.ui;

import at.syvafen.scripting.ScriptAction;
import at.syvafen.scripting.delegate.Scenario;
import at.syvafen.scripting.delegate.ScriptConfiguration;
import at.syvafen.scripting.delegate.ScriptRunner;

import com.google.common.eventbus.Subscribe;
import com.google.inject.Singleton;

import jakarta.inject.Inject;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import jiconfont.icons.font_awesome.FontAwesome;
import jiconfont.swing.IconFontSwing;

import nl.queuemanager.core.configuration.CoreConfiguration;
import nl.queuemanager.core.jms.BrokerDestinations;
import nl.queuemanager.core.jms.DomainEvent;
import nl.queuemanager.core.jms.JMSDomain;
import nl.queuemanager.core.jms.JMSFeature;
import nl.queuemanager.core.task.TaskExecutor;
import nl.queuemanager.core.tasks.TaskFactory;
import nl.queuemanager.core.util.CollectionFactory;
import nl.queuemanager.jms.JMSBroker;
import nl.queuemanager.jms.JMSDestination;
import nl.queuemanager.jms.JMSQueue;
import nl.queuemanager.jms.JMSTopic;
import nl.queuemanager.ui.TabAwarePanel;
import nl.queuemanager.ui.TopicSubscriberTabPanel;
import nl.queuemanager.ui.UITab;
import nl.queuemanager.ui.task.TaskQueuePanel;

import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

@Singleton
public class ScriptingTabPanel extends ScriptingTabPanelUI implements TabAwarePanel {
	private static final Logger log = Logger.getLogger(ScriptingTabPanel.class.getName());
	/**
	 * Maps the syntax combo's display names to RSyntaxTextArea styles. Apache Jexl is highlighted
	 * with the JavaScript style, and any name missing from this immutable map falls back to
	 * DEFAULT_SYNTAX_STYLE.
	 */
	private static final Map<String, String> SYNTAX_STYLES = Map.of(
			"Apache Jexl", SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT,
			"Python", SyntaxConstants.SYNTAX_STYLE_PYTHON);
	private static final String DEFAULT_SYNTAX_STYLE = SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT;
	/**
	 * Milliseconds that waitForDestinationsLoadedAndExecute keeps polling before it runs its
	 * action anyway: 10000 ms is ten seconds.
	 */
	private static final long DESTINATIONS_LOAD_TIMEOUT = 10000L;
	
	/*
	 * State
	 */
	private final JMSDomain domain;
	/**
	 * Shared task executor that runs the connect and enumerate tasks, and is also handed to each
	 * ScriptRunner.
	 */
	private final TaskExecutor worker;
	private final TaskFactory taskFactory;
	private final ExecutorService scriptExecutorService;
	private final CoreConfiguration config;
	private final TaskQueuePanel taskQueuePanel;
	/**
	 * Destinations seen so far, keyed by broker. enumerateTopics and updateDestinationCombos only
	 * add entries and never remove them, so reselecting a broker shows everything enumerated for
	 * it earlier.
	 */
	private Map<JMSBroker, Set<JMSDestination>> brokerDestinations = new ConcurrentHashMap<>();
	/**
	 * Completed through notifyDestinationsLoaded once the source combo holds every expected
	 * destination type. resetFuture replaces it on each new broker selection and after a waiting
	 * scenario action has run.
	 */
	private CompletableFuture<Void> sourceDestinationsLoadedFuture = new CompletableFuture<>();
	private CompletableFuture<Void> targetDestinationsLoadedFuture = new CompletableFuture<>();
	/**
	 * Destination types whose enumeration events a side still awaits. They are filled when a
	 * broker is selected and drained in updateDestinationCombos; an empty set means that side's
	 * load is complete.
	 */
	private EnumSet<DestinationType> sourceExpectedEvents = EnumSet.noneOf(DestinationType.class);
	private EnumSet<DestinationType> targetExpectedEvents = EnumSet.noneOf(DestinationType.class);
	/**
	 * True once the editor document changed since the last open, new script or save. setText also
	 * fires the document listener, so the callers that load or clear text reset this to false
	 * afterwards.
	 */
	private boolean textModified = false;
	/**
	 * Recomputed on each tab selection. Topics are offered as a source only when a
	 * TopicSubscriberTabPanel exists in the same tabbed pane.
	 */
	private boolean hasTopicSubscriberTab = false;
	/**
	 * Null while the editor holds an unnamed new script or nothing at all; the Run button is
	 * enabled only when this is non-null.
	 */
	private Path currentFilePath;
	private Cursor waitCursor = new Cursor(Cursor.WAIT_CURSOR);
	private Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

	@Inject
	public ScriptingTabPanel(JMSDomain domain, TaskExecutor worker, CoreConfiguration config,
			TaskFactory taskFactory, TaskQueuePanel taskQueuePanel) {
		this.config = config;
		this.domain = domain;
		this.worker = worker;
		this.taskFactory = taskFactory;
		this.taskQueuePanel = taskQueuePanel;
		
		// Gives the scenario panel a back reference to this tab.
		currentScenarioPanel.setScriptingTabPanel(this);
		
		// A single worker thread, so scripts run one at a time in submission order. The shutdown
		// hook stops new submissions when the JVM exits; shutdown() does not interrupt a script
		// that is already running.
		this.scriptExecutorService = Executors.newSingleThreadExecutor();
		Runtime.getRuntime().addShutdownHook(new Thread(this::shutdownExecutor));
		
		// Colours and the scenario base directory are applied before initLogic fills the trees.
		applySettings();
		initLogic();
	}
	
	@Override
	public void onTabSelected() {
		// Deferred to the event thread. The task queue status bars stay hidden while this tab is
		// shown, and settings are reread so preferences or a profile changed elsewhere take
		// effect.
		SwingUtilities.invokeLater(() -> {
			taskQueuePanel.showStatusBars(false);
			refreshScenarioTree();
			applySettings();
		});
		// Runs synchronously, outside the deferred block; the flag decides whether topics are
		// enumerated for the source combo.
		checkForTopicSubscriberTab();
	}

	@Override
	public void onTabDeselected() {
		// Gives the status bars back to the other tabs.
		SwingUtilities.invokeLater(() -> taskQueuePanel.showStatusBars(true));
	}
	
	private void applySettings() {
		// Both preferences go through Color.decode, so they must be decimal, octal or 0x/# hex
		// integers; an unparseable value throws NumberFormatException out of this method.
		String foregroundColor = config.getUserPref("scriptingOutputForeground", "#FFFFFF");
		String backgroundColor = config.getUserPref("scriptingOutputBackground", "#333333");

		scriptOutput.setBackground(Color.decode(backgroundColor));
		scriptOutput.setForeground(Color.decode(foregroundColor));
		
		// The scenario directory depends on the active profile, so reapplying it follows profile
		// switches.
		currentScenarioPanel.setScenarioBaseDir(getCurrentProfileScenarioBaseDir());
	}

	private void checkForTopicSubscriberTab() {
		// Requires the panel's direct parent to be a JTabbedPane; any other parent fails the cast,
		// and a missing parent throws NullPointerException.
		JTabbedPane tabbedPane = (JTabbedPane) getParent();
		hasTopicSubscriberTab = Stream.of(tabbedPane.getComponents())
				.filter(component -> component instanceof TopicSubscriberTabPanel)
				.findFirst()
				.isPresent();
	}
	
	/**
	 * Wires every listener first, then runs each update method once so visibility and enabled
	 * states match the initial selections, and finally fills both trees.
	 */
	private void initLogic() {
		fileTree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click opens the item; a single click only changes the selection, which
				// the selection listener handles.
				if (e.getClickCount() == 2) {
					openSelectedFile();
				}
			}
		});
		
		scenarioTree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					openSelectedScenario();
				}
			}
		});
		
		// Delete is allowed only for regular files; the Run state follows currentFilePath.
		fileTree.addTreeSelectionListener(e -> {
			updateDeleteButtonState();
			updateRunScriptButtonState();
		});
		
		fileTree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				// Delete removes the selected entry after confirmation, and Enter opens it, just
				// as a double click does.
				if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					deleteSelectedFile();
				} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					openSelectedFile();
				}
			}
		});
		
		scenarioTree.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_DELETE) {
					deleteSelectedScenario();
				} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					openSelectedScenario();
				}
			}
		});
		
		// Disable editor until a file is opened or created
		scriptEditor.setEnabled(false);
		
		// Button actions
		newScriptButton.addActionListener(e -> createNewScript());
		newFolderButton.addActionListener(e -> fileTree.createNewFolder());
		openButton.addActionListener(e -> openSelectedFile());
		saveButton.addActionListener(e -> saveCurrentFile());
		deleteButton.addActionListener(e -> deleteSelectedFile());
		runScriptButton.addActionListener(e -> runScript());
		// Only the toggle's look changes here; its selected state is read again when the script
		// configuration is built.
		runModeToggle.addActionListener(e -> updateRunModeButton());

		// Add listeners for source and target type changes
		sourceType.addActionListener(e -> updateSourceFields());
		targetType.addActionListener(e -> updateTargetFields());
		// Item listeners react to broker selection with connect and enumeration; the action
		// listeners above only adjust field visibility and the action combo.
		addBrokerComboListener(sourceType, sourceDestinationCombo, true);
		addBrokerComboListener(targetType, targetDestinationCombo, false);
		// The chosen source destination decides whether the time limit shows and whether the
		// action is locked to COPY for topics.
		sourceDestinationCombo.addActionListener(e -> updateSourceFields());

		// Add document listener to track changes in the editor
		scriptEditor.getDocument().addDocumentListener(new DocumentListener() {
			// All three callbacks do the same thing. Any edit, including the setText calls made on
			// open, new or delete, marks the text modified and refreshes the buttons.
			@Override
			public void insertUpdate(DocumentEvent e) {
				textModified = true;
				updateSaveButtonState();
				updateRunScriptButtonState();
			}
			@Override
			public void removeUpdate(DocumentEvent e) {
				textModified = true;
				updateSaveButtonState();
				updateRunScriptButtonState();
			}
			@Override
			public void changedUpdate(DocumentEvent e) {
				textModified = true;
				updateSaveButtonState();
				updateRunScriptButtonState();
			}
		});
		
		// Initialize UI and configure components
		updateSourceFields();
		updateTargetFields();
		updateRunModeButton();
		updateSaveButtonState();
		updateDeleteButtonState();
		updateRunScriptButtonState();
		
		refreshFileTree();
		refreshScenarioTree();
	}

	/**
	 * Proceeds only when nothing is unsaved or the user agrees to discard it.
	 */
	private void createNewScript() {
		if (checkUnsavedChanges()) {
			currentFilePath = null;
			scriptEditor.setText("");
			scriptEditor.setEnabled(true);
			// Cleared after setText, whose document event had just set the flag.
			textModified = false;
			updateSaveButtonState();
			updateRunScriptButtonState();
			// Gives the editor title a placeholder, since no file backs the new script yet.
			setEditorTitle("unnamed", "Not saved yet");
		}
	}

	private void updateSyntaxHighlighting() {
		// A null selection becomes "" and, like any unknown name, maps to the default style.
		String selectedSyntax = Objects.toString(syntaxComboBox.getSelectedItem(), "");
		String syntaxStyle = SYNTAX_STYLES.getOrDefault(selectedSyntax, DEFAULT_SYNTAX_STYLE);
		scriptEditor.setSyntaxEditingStyle(syntaxStyle);
	}

	/**
	 * Does nothing when the user keeps unsaved changes or the path is null. A path that is not a
	 * regular file, such as a missing file or a directory, resets the editor to a new script
	 * before the error is shown.
	 */
	private void openScriptFile(Path file) {
		if (checkUnsavedChanges() && file != null) {
			if (Files.isRegularFile(file)) {
				try {
					byte[] bytes = Files.readAllBytes(file);
					// new String replaces malformed UTF-8 sequences with U+FFFD rather than
					// throwing.
					String content = new String(bytes, StandardCharsets.UTF_8);
					scriptEditor.setText(content);
					setCurrentFile(file);
					scriptEditor.setEnabled(true);
					// Cleared only after loading, since setText fired the document listener.
					textModified = false;
					updateSaveButtonState();
					updateRunScriptButtonState();
				} catch (IOException e) {
					JOptionPane.showMessageDialog(this, "Error reading file: " + e.getMessage(), "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			} else {
				createNewScript();
				JOptionPane.showMessageDialog(this, "Unable to find/open file: " + file, "Error",
						JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Also used by saveCurrentFile for a newly chosen path. The syntax is chosen from the full
	 * path string, case-sensitively: "a.py" gets Python, while "a.PY" and "a.jexl" get Apache
	 * Jexl.
	 */
	public void setCurrentFile(Path file) {
		String filename = file.getFileName().toString();
		String fullPath = file.toAbsolutePath().toString();
		this.currentFilePath = file;
		setEditorTitle(filename, fullPath);
		syntaxComboBox.setSelectedItem(file.toString().endsWith(".py") ? "Python" : "Apache Jexl");
		updateSyntaxHighlighting();
		// Lets the scenario panel react to the new script path.
		currentScenarioPanel.updatedScriptOrScenario();
	}

	private void setEditorTitle(String filename, String fullPath) {
		// Deferred to the event thread. Changing a TitledBorder's title does not repaint by
		// itself, so the panel is revalidated and repainted.
		SwingUtilities.invokeLater(() -> {
			scriptEditorBorder.setTitle("Editor ( " + filename + " )");
			editorPanel.setToolTipText(fullPath);
			editorPanel.revalidate();
			editorPanel.repaint();
		});
	}
	
	/**
	 * Asks for confirmation first; a No answer or an empty selection leaves everything unchanged.
	 */
	private void deleteSelectedFile() {
		Path selectedFile = fileTree.getSelectedFile();
		if (selectedFile != null) {
			int result = JOptionPane.showConfirmDialog(this,
					"Are you sure you want to delete " + selectedFile.getFileName() + "?", "Confirm Delete",
					JOptionPane.YES_NO_OPTION);

			if (result == JOptionPane.YES_OPTION) {
				// Compared before deleting, because Files.isSameFile needs both files to exist
				// when the paths differ.
				boolean isSameFile = checkIsSameFile(currentFilePath, selectedFile);
				if (fileTree.deleteSelectedItem()) {
					refreshFileTree();
					// When the open file is the one deleted, the editor is cleared and disabled
					// without checking for unsaved edits.
					if (isSameFile) {
						currentFilePath = null;
						scriptEditor.setText("");
						scriptEditor.setEnabled(false);
						textModified = false;
						updateSaveButtonState();
						updateRunScriptButtonState();
						setEditorTitle("unnamed", "Not saved yet");
					}
				} else {
					JOptionPane.showMessageDialog(this, "Failed to delete file", "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}
	
	/**
	 * Mirrors deleteSelectedFile for the scenario tree; only a confirmed deletion that succeeds
	 * changes state.
	 */
	private void deleteSelectedScenario() {
		Path selectedFile = scenarioTree.getSelectedFile();
		if (selectedFile != null) {
			int result = JOptionPane.showConfirmDialog(this,
					"Are you sure you want to delete " + selectedFile.getFileName() + "?", "Confirm Delete",
					JOptionPane.YES_NO_OPTION);

			if (result == JOptionPane.YES_OPTION) {
				Scenario scenario = currentScenarioPanel.getScenario();
				// Compared before deleting for the same reason as in deleteSelectedFile; when no
				// scenario is loaded, the deleted file counts as a different one.
				boolean isSameFile = scenario != null ? checkIsSameFile(scenario.getScenarioFile(), selectedFile) : false;
				if (scenarioTree.deleteSelectedItem()) {
					refreshScenarioTree();
					// Resets the scenario panel only when its own scenario file was deleted.
					if (isSameFile) currentScenarioPanel.newScenario();
				} else {
					JOptionPane.showMessageDialog(this, "Failed to delete scenario", "Error",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
	}

	/**
	 * Returns false when either path is null or the check fails. An IOException, for example when
	 * the paths differ and one no longer exists, is printed and treated as different files.
	 */
	private boolean checkIsSameFile(Path fileOne, Path fileTwo) {
		if (fileOne != null && fileTwo != null) {
			try {
				return Files.isSameFile(fileOne, fileTwo);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private void openSelectedScenario() {
		Path selectedFile = scenarioTree.getSelectedFile();
		// An empty selection and a directory both get the warning.
		if (selectedFile != null && Files.isRegularFile(selectedFile)) {
			openScenario(selectedFile);
		} else {
			JOptionPane.showMessageDialog(this, "Please select a scenario to open.", "No Scenario Selected",
					JOptionPane.WARNING_MESSAGE);
		}
	}
	
	/**
	 * Exact-match variant.
	 */
	public boolean findAndSelectItemInComboBox(JComboBox<?> comboBox, String searchString) {
		return findAndSelectItemInComboBox(comboBox, searchString, false);
	}

	/**
	 * A search string may carry a type prefix up to and including its first colon: "QUEUE:orders"
	 * gives the prefix "QUEUE:" and the text "orders". Without a colon, indexOf returns -1, so the
	 * prefix is empty and the whole string is searched. Destinations are compared by getName,
	 * other items by toString, and the first item that matches by text and type is selected.
	 */
	public boolean findAndSelectItemInComboBox(JComboBox<?> comboBox, String searchString, boolean useStartsWith) {
		if (searchString == null || searchString.isEmpty()) {
			return false;
		}
		
		String prefix = searchString.substring(0, searchString.indexOf(":") + 1);
		String itemSearchString = searchString.substring(searchString.indexOf(":") + 1);
		
		log.finest("Searching for: " + itemSearchString + " , use starts with: " + useStartsWith);
		
		// An empty prefix accepts a match of any type. An unrecognised prefix never sets this
		// flag, so the search then finds nothing.
		boolean correctType = prefix.isEmpty();
		int itemCount = comboBox.getItemCount();
		log.finest("Item count: " + itemCount);
		
		for (int i = 0; i < itemCount; i++) {
			Object item = comboBox.getItemAt(i);
			if (item != null) {
				String itemString = item instanceof JMSDestination ? ((JMSDestination) item).getName() : item.toString();
				log.finest("Item: " + itemString);
				if (useStartsWith ? itemString.startsWith(itemSearchString) : itemString.equals(itemSearchString)) {
					switch (prefix) {
						case "BROKER:":
							if (item instanceof JMSBroker) correctType = true;
							break;
						case "TOPIC:":
							if (item instanceof JMSTopic) correctType = true;
							break;
						case "QUEUE:":
							if (item instanceof JMSQueue) correctType = true;
							break;
					}
					if (correctType) {
						// Clearing first forces a DESELECTED then SELECTED item event even when
						// index i was already selected, so the broker listener reconnects and
						// reloads destinations.
						comboBox.setSelectedIndex(-1);
						comboBox.setSelectedIndex(i);
						return true;
					}
				}
			}
		}
		
		// Broker fallback: "BROKER:host (old)" has no exact match, so it is retried as a prefix
		// search for "BROKER:host (", which matches "host (new)". The retry passes
		// useStartsWith=true, so it cannot recurse again.
		if ("BROKER:".equals(prefix) && !useStartsWith && searchString.contains(" (")) {
			String newSearchString = searchString.substring(0, searchString.indexOf(" (") + 2);
			return findAndSelectItemInComboBox(comboBox, newSearchString, true);
		}
		
		return false;
	}

	public void notifyDestinationsLoaded(boolean isSource) {
		if (isSource) {
			// complete() has no effect on a future that is already completed.
			sourceDestinationsLoadedFuture.complete(null);
		} else {
			targetDestinationsLoadedFuture.complete(null);
		}
	}

	/**
	 * Polls by re-posting itself to the event queue instead of blocking, so the event thread keeps
	 * processing the updates that fill the combo. The side counts as ready when its future is done
	 * and its combo has at least one item. Otherwise it retries until DESTINATIONS_LOAD_TIMEOUT ms
	 * after this call, then runs the action anyway. In both cases the future is replaced after the
	 * action, so the next wait needs a fresh completion.
	 */
	private void waitForDestinationsLoadedAndExecute(boolean isSource, Runnable action) {
		long startTime = System.currentTimeMillis();
		// An anonymous class rather than a lambda, so the retry can re-post the same Runnable
		// through this.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Read on every pass rather than captured once, so a future replaced by a new
				// broker selection during the wait is picked up.
				CompletableFuture<Void> futureToWait = isSource ? sourceDestinationsLoadedFuture : targetDestinationsLoadedFuture;
				if (futureToWait.isDone() && (isSource ? sourceDestinationCombo : targetDestinationCombo).getItemCount() > 0) {
					SwingUtilities.invokeLater(() -> {
						log.finest("Future is done, is source: " + isSource);
						action.run();
						resetFuture(isSource);
					});
				} else if (System.currentTimeMillis() - startTime < DESTINATIONS_LOAD_TIMEOUT) {
					SwingUtilities.invokeLater(this);
				} else {
					SwingUtilities.invokeLater(() -> {
						log.finest("Timed out, is source: " + isSource);
						action.run();
						resetFuture(isSource);
					});
				}
			}
		});
	}

	private void resetFuture(boolean isSource) {
		if (isSource) {
			sourceDestinationsLoadedFuture = new CompletableFuture<>();
		} else {
			targetDestinationsLoadedFuture = new CompletableFuture<>();
		}
	}
	
	/**
	 * Loads the script first, which may prompt about unsaved changes, then restores source and
	 * target. Selecting a broker type fires its item listener, which clears the destination combo
	 * and starts enumeration, so broker destinations are chosen later through
	 * waitForDestinationsLoadedAndExecute. resetCursor=false hands the cursor reset to that
	 * deferred work.
	 */
	private void openScenario(Path scenarioFile) {
		log.finest("\nOpening scenario: " + scenarioFile);
		boolean resetCursor = true;
		try {
			setCursor(waitCursor);
			Scenario scenario = Scenario.load(scenarioFile);
			openScriptFile(scenario.getScript());
			
			ScriptConfiguration scriptConfiguration = scenario.getScriptConfig();
			
			String sourceObjectString = scriptConfiguration.getSourceObjectString();
			// A match on a broker triggers connect and enumeration for the source side.
			boolean foundSourceType = findAndSelectItemInComboBox(sourceType, sourceObjectString);

			String targetObjectString = scriptConfiguration.getTargetObjectString();
			boolean foundTargetType = findAndSelectItemInComboBox(targetType, targetObjectString);

			if (!foundSourceType) {
				JOptionPane.showMessageDialog(this,
						"Failed to find Source Type in the current configuration." + getTypeDetailsErrorMessage(sourceObjectString),
						"Error", JOptionPane.ERROR_MESSAGE);
			} else if (sourceObjectString.startsWith("BROKER:")) {
				resetCursor = false;
				// The deferred block also restores the action and time limit, because the
				// destination it selects changes which of them apply.
				waitForDestinationsLoadedAndExecute(true, () -> SwingUtilities.invokeLater(() -> {
					String sourceDestinationString = scriptConfiguration.getSourceDestinationString();
					boolean found = findAndSelectItemInComboBox(sourceDestinationCombo, sourceDestinationString);
					if (!found) {
						JOptionPane.showMessageDialog(this,
								"Failed to find scenario Source in the current configuration: "
										+ sourceDestinationString,
								"Error", JOptionPane.ERROR_MESSAGE);
					}
					// The time limit is restored only for topic or queue destinations, matching
					// when updateSourceFields shows it.
					if (sourceDestinationString.startsWith("TOPIC:") || sourceDestinationString.startsWith("QUEUE:")) {
						messageTimeLimit.setValue(scriptConfiguration.getTimeLimit());
					}
					sourceActionCombo.setSelectedItem(scriptConfiguration.getAction());
					setCursor(defaultCursor);
				}));
			} else {
				// Any non-broker source, File System or Generator, gets the folder and recursive
				// settings restored.
				sourceFolder.setText(scriptConfiguration.getSourceFolder());
				recursiveCheckbox.setSelected(scriptConfiguration.isRecursive());
			}

			// Applied whatever the source type and whether or not it was found.
			messageLimit.setValue(scriptConfiguration.getMessageLimit());

			if (!foundTargetType) {
				JOptionPane.showMessageDialog(this,
						"Failed to find Target Type in the current configuration" + getTypeDetailsErrorMessage(targetObjectString),
						"Error", JOptionPane.ERROR_MESSAGE);
			} else if (targetObjectString.startsWith("BROKER:")) {
				resetCursor = false;
				waitForDestinationsLoadedAndExecute(false, () -> SwingUtilities.invokeLater(() -> {
					String targetDestinationString = scriptConfiguration.getTargetDestinationString();
					boolean found = findAndSelectItemInComboBox(targetDestinationCombo, targetDestinationString);
					if (!found) {
						JOptionPane.showMessageDialog(this,
								"Failed to find scenario Target in the current configuration: "
										+ targetDestinationString,
								"Error", JOptionPane.ERROR_MESSAGE);
					}
					// Target changes run updateActionCombo, which can lock or replace the action,
					// so the stored action is set again once the target has loaded.
					sourceActionCombo.setSelectedItem(scriptConfiguration.getAction());
					setCursor(defaultCursor);
				}));
			} else if (targetObjectString.equals("File System")) {
				targetFolder.setText(scriptConfiguration.getTargetFolder());
			}
			
			// The scenario is handed over after its fields are queued or applied; the broker-side
			// restores may still be pending.
			currentScenarioPanel.setScenario(scenario);
			currentScenarioPanel.updatedScriptOrScenario();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Error reading scenario: " + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		} finally {
			// When either side was deferred, the cursor is left for that deferred block; with two
			// broker sides, whichever finishes first restores it.
			if (resetCursor) setCursor(defaultCursor);
		}
	}

	/**
	 * Only broker types get a hint. The name after the prefix is shown: "BROKER:host (x)" gives
	 * "host (x)".
	 */
	private String getTypeDetailsErrorMessage(String typeString) {
		if (typeString.startsWith("BROKER:")) {
			return "\n\nPlease verify that the scenario was configured for this environment.\nCould not find: " + typeString.substring("BROKER:".length());
		}
		return "";
	}

	/**
	 * Same selection rules as openSelectedScenario, with openScriptFile doing the loading.
	 */
	private void openSelectedFile() {
		Path selectedFile = fileTree.getSelectedFile();
		if (selectedFile != null && Files.isRegularFile(selectedFile)) {
			openScriptFile(selectedFile);
		} else {
			JOptionPane.showMessageDialog(this, "Please select a file to open.", "No File Selected",
					JOptionPane.WARNING_MESSAGE);
		}
	}

	/**
	 * A chooser is shown when the script is unnamed or its path contains "readonly" anywhere. It
	 * starts in the current file's folder, else the selected folder, else the tree root.
	 * Cancelling returns without writing anything.
	 */
	private void saveCurrentFile() {
		if (currentFilePath == null || currentFilePath.toString().contains("readonly")) {
			Path folder = fileTree.getSelectedFolder() == null ? fileTree.getRootPath() : fileTree.getSelectedFolder();
			Path pathToShow = currentFilePath == null ? folder : currentFilePath.getParent();

			JFileChooser fileChooser = new JFileChooser(pathToShow.toFile());
			fileChooser.setFileFilter(new FileNameExtensionFilter("Python or JEXL files", "py", "jexl"));
			// Keep asking until a writable location is chosen or the dialog is cancelled
			boolean fileSelected = false;
			while (!fileSelected && fileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
				File selectedFile = fileChooser.getSelectedFile();
				String fileName = selectedFile.getName();
				
				if (selectedFile.getAbsolutePath().contains("readonly")) {
					JOptionPane.showMessageDialog(this,
							"Samples are read-only. These files are overwritten on each product update.",
							"Invalid Save Location", JOptionPane.ERROR_MESSAGE);
					// Rejects the location and reopens the chooser through the loop condition.
					continue;
				}
				if (!fileName.toLowerCase().endsWith(".py") && !fileName.toLowerCase().endsWith(".jexl")) {
					// Names without a .py or .jexl ending, compared case-insensitively, get ".py"
					// appended: "cleanup" becomes "cleanup.py", while "a.JEXL" is kept.
					selectedFile = new File(selectedFile.getParentFile(), fileName + ".py");
				}
				// The path, title and syntax switch before the write; if the write then fails,
				// currentFilePath still points at the new location.
				setCurrentFile(selectedFile.toPath());
				fileSelected = true;
			}
			if (!fileSelected) {
				return;
			}
		}
		
		try {
			String content = scriptEditor.getText();
			// Files.writeString writes UTF-8, creating the file or truncating an existing one.
			Files.writeString(currentFilePath, content);
			textModified = false;
			updateSaveButtonState();
			updateRunScriptButtonState();
			refreshFileTree();
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, "Error saving file: " + e.getMessage(), "Error",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * A relative preference resolves against the process working directory. A failure to create it
	 * is printed, and the tree is still pointed at that path.
	 */
	void refreshFileTree() {
		String scriptingBaseDir = config.getUserPref("scriptingBaseDir", "scripts");
		
		boolean showSamples = Boolean.parseBoolean(config.getUserPref("showSampleScripts", "true"));
		
		Path scriptingBaseDirPath = Paths.get(scriptingBaseDir);
		
		try {
			Files.createDirectories(scriptingBaseDirPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		fileTree.setRootPath(scriptingBaseDirPath, showSamples);
		fileTree.refreshTree();
	}

	/**
	 * The scenario tree is rooted at the active profile's folder, so each profile lists only its
	 * own scenarios.
	 */
	void refreshScenarioTree() {
		Path currentProfileScenarioBaseDir = getCurrentProfileScenarioBaseDir();
		scenarioTree.setRootPath(currentProfileScenarioBaseDir, false);
		scenarioTree.refreshTree();
	}

	/**
	 * Builds scenarioDir/profileId, for example "scenarios" and "p1" give scenarios/p1. The
	 * directory is created on every call, and a creation failure is only printed.
	 */
	private Path getCurrentProfileScenarioBaseDir() {
		String scenarioBaseDir = config.getUserPref("scriptingScenarioDir", "scenarios");
		
		String profileId = config.getUserPref("lastActiveProfile", "");
		
		Path profileScenarioBaseDir = Paths.get(scenarioBaseDir + File.separator + profileId);
		
		try {
			Files.createDirectories(profileScenarioBaseDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return profileScenarioBaseDir;
	}
	
	/**
	 * The runner receives the file path, not the editor text. Choosing No runs the version on
	 * disk, and Yes saves first; if that save dialog is cancelled for an unnamed script,
	 * currentFilePath stays null and nothing runs.
	 */
	private void runScript() {
		if (textModified) {
			int result = JOptionPane.showConfirmDialog(this,
					"The script has been modified. Do you want to save before running?", "Save Changes",
					JOptionPane.YES_NO_CANCEL_OPTION);
			if (result == JOptionPane.YES_OPTION) {
				saveCurrentFile();
			} else if (result == JOptionPane.CANCEL_OPTION) {
				return; // User cancelled the operation
			}
		}

		if (currentFilePath != null) {
			setCursor(waitCursor);
			log.finest("Running script: " + currentFilePath);
			
			// Old output is cleared on the event thread before new output is queued.
			SwingUtilities.invokeLater(() -> scriptOutput.setText(""));
			
			// The controls stay disabled until restoreRunControls is queued, either when the run
			// ends or when the runner cannot be built.
			runScriptButton.setEnabled(false);
			runModeToggle.setEnabled(false);
			updateButton(runScriptButton, "Running...", null);
			
			// SwingTextAreaWriter posts every write to the event thread, and invokeLater keeps
			// their order, so output appears in the order it was written.
			PrintWriter writer = new PrintWriter(new SwingTextAreaWriter(scriptOutput));
			
			try {
				// The configuration is captured now, so changing the controls during a run does
				// not affect the running script.
				ScriptRunner runner = new ScriptRunner(config, currentFilePath, getScriptConfiguration(), domain, worker);
				runner.setOutputStreamWriter(writer);

				// Runs on the single script thread; any exception from the script is reported in
				// the output area instead of escaping the executor.
				scriptExecutorService.submit(() -> {
					try {
						runner.run();
					} catch (Exception e) {
						SwingUtilities.invokeLater(() -> {
							writer.println("ERROR: Failed to run script: " + e.getMessage());
							e.printStackTrace();
						});
					} finally {
						SwingUtilities.invokeLater(this::restoreRunControls);
						writer.flush();
						setCursor(defaultCursor);
					}
				});
			} catch (Exception e) {
				// Reached when building the runner throws; the error and its stack trace go to the
				// output area.
				SwingUtilities.invokeLater(() -> {
					writer.println("ERROR: Failed to initialize script runner: " + e.getMessage());
					e.printStackTrace(writer);
					restoreRunControls();
				});
				setCursor(defaultCursor);
			}
		}
	}

	/**
	 * Puts the Run button back to its idle label and icon and re-enables both run controls.
	 */
	private void restoreRunControls() {
		updateButton(runScriptButton, "Run Script", FontAwesome.PLAY);
		runScriptButton.setEnabled(true);
		runModeToggle.setEnabled(true);
	}
	
	/**
	 * Stops new submissions; a script that is already running is left to finish.
	 */
	private void shutdownExecutor() {
		if (scriptExecutorService != null && !scriptExecutorService.isShutdown()) {
			scriptExecutorService.shutdown();
		}
	}

	/**
	 * Captures every control whatever its visibility. Empty destination combos give null, the
	 * spinner values are cast to Integer, and test mode is the inverse of the live toggle.
	 */
	ScriptConfiguration getScriptConfiguration() {
		ScriptConfiguration scriptConfig = new ScriptConfiguration();

		scriptConfig.setSource(sourceType.getSelectedItem());
		scriptConfig.setTarget(targetType.getSelectedItem());
		scriptConfig.setSourceFolder(sourceFolder.getText());
		scriptConfig.setTargetFolder(targetFolder.getText());

		scriptConfig.setSourceDestination((JMSDestination) sourceDestinationCombo.getSelectedItem());
		scriptConfig.setTargetDestination((JMSDestination) targetDestinationCombo.getSelectedItem());

		scriptConfig.setMessageLimit((Integer) messageLimit.getValue());
		scriptConfig.setTimeLimit((Integer) messageTimeLimit.getValue());

		scriptConfig.setRecursive(recursiveCheckbox.isSelected());
		scriptConfig.setTestMode(!runModeToggle.isSelected());

		scriptConfig.setAction((ScriptAction) sourceActionCombo.getSelectedItem());

		return scriptConfig;
	}
	
	/**
	 * A selected toggle means live mode; an unselected one means test mode.
	 */
	private void updateRunModeButton() {
		if (runModeToggle.isSelected()) {
			runModeToggle.setText("Live Mode");
			runModeToggle.setBackground(Color.RED);
			runModeToggle.setForeground(Color.BLACK);
			runModeToggle.setIcon(IconFontSwing.buildIcon(FontAwesome.BOLT, 15));
		} else {
			runModeToggle.setText("Test Mode");
			runModeToggle.setBackground(Color.decode("#0071ac"));
			runModeToggle.setForeground(Color.WHITE);
			runModeToggle.setIcon(IconFontSwing.buildIcon(FontAwesome.FLASK, 15));
		}
	}

	/**
	 * The destination combo shows only for broker sources, the folder fields only for File System.
	 * Generator forces MOVE and locks the action, which updateActionCombo then leaves alone. The
	 * time limit shows only when the selected destination is a topic or queue.
	 */
	private void updateSourceFields() {
		boolean isFileSystemSource = Objects.equals(sourceType.getSelectedItem(), "File System");
		boolean isGeneratorSource = Objects.equals(sourceType.getSelectedItem(), "Generator (New Messages)");
		boolean isTopic = sourceDestinationCombo.getSelectedItem() instanceof JMSTopic;
		boolean isQueue = sourceDestinationCombo.getSelectedItem() instanceof JMSQueue;
		
		sourceFolderPanel.setVisible(isFileSystemSource);
		recursiveCheckbox.setVisible(isFileSystemSource);
		hiddenRecursiveLabel.setVisible(isFileSystemSource);
		sourceFolderLabel.setVisible(isFileSystemSource);
		sourceDestinationCombo.setVisible(!isFileSystemSource && !isGeneratorSource);
		sourceDestinationLabel.setVisible(!isFileSystemSource && !isGeneratorSource);

		if (isGeneratorSource) {
			sourceActionCombo.setSelectedItem(ScriptAction.MOVE);
			sourceActionCombo.setEnabled(false);
		} else {
			sourceActionCombo.setEnabled(true);
		}
		
		messageTimeLimit.setVisible(isTopic || isQueue);
		messageTimeLimitLabel.setVisible(isTopic || isQueue);
		
		updateActionCombo();
	}

	/**
	 * The destination combo shows only for broker targets; File System shows the folder, and None
	 * (Delete) and REPLY_TO need neither.
	 */
	private void updateTargetFields() {
		boolean isFileSystem = Objects.equals(targetType.getSelectedItem(), "File System");
		boolean isDeleteTarget = Objects.equals(targetType.getSelectedItem(), "None (Delete)");
		boolean isReplyToTarget = Objects.equals(targetType.getSelectedItem(), "REPLY_TO");
		
		targetFolderPanel.setVisible(isFileSystem);
		targetFolderLabel.setVisible(isFileSystem);
		targetDestinationCombo.setVisible(!isFileSystem && !isDeleteTarget && !isReplyToTarget);
		targetDestinationLabel.setVisible(!isFileSystem && !isDeleteTarget && !isReplyToTarget);
		
		updateActionCombo();
	}

	/**
	 * A File System source or a topic source forces COPY and locks it. Otherwise a non-Generator
	 * source with a None (Delete) target forces MOVE, and any other target unlocks the action. For
	 * example, a queue source with a None (Delete) target gives MOVE, disabled. A Generator source
	 * keeps what updateSourceFields set.
	 */
	private void updateActionCombo() {
		boolean isFileSystemSource = Objects.equals(sourceType.getSelectedItem(), "File System");
		boolean isGeneratorSource = Objects.equals(sourceType.getSelectedItem(), "Generator (New Messages)");
		boolean isDeleteTarget = Objects.equals(targetType.getSelectedItem(), "None (Delete)");
		boolean isTopic = sourceDestinationCombo.getSelectedItem() instanceof JMSTopic;

		if (isFileSystemSource || isTopic) {
			sourceActionCombo.setSelectedItem(ScriptAction.COPY);
			sourceActionCombo.setEnabled(false);
		} else {
			if (!isGeneratorSource) {
				if (isDeleteTarget) {
					sourceActionCombo.setSelectedItem(ScriptAction.MOVE);
					sourceActionCombo.setEnabled(false);
				} else {
					sourceActionCombo.setEnabled(true);
				}
			}
		}
	}

	/**
	 * Saving needs both an open editor and unsaved edits.
	 */
	private void updateSaveButtonState() {
		saveButton.setEnabled(scriptEditor.isEnabled() && textModified);
	}

	/**
	 * Only regular files can be deleted, so a selected folder leaves the button disabled.
	 */
	private void updateDeleteButtonState() {
		Path selectedFile = fileTree.getSelectedFile();
		deleteButton.setEnabled(selectedFile != null && Files.isRegularFile(selectedFile));
	}
	
	private void updateRunScriptButtonState() {
		// Depends only on whether a file path exists, not on whether there are unsaved edits.
		runScriptButton.setEnabled(currentFilePath != null);
	}

	/**
	 * Returns true when it is fine to replace the editor content: no edits, or the user agreed to
	 * lose them.
	 */
	private boolean checkUnsavedChanges() {
		if (textModified) {
			int result = JOptionPane.showConfirmDialog(this,
					"There are unsaved changes. Do you want to continue and lose these changes?", "Unsaved Changes",
					JOptionPane.YES_NO_OPTION);
			return result == JOptionPane.YES_OPTION;
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see nl.queuemanager.ui.UITab#getUITabName()
	 */
	@Override
	public String getUITabName() {
		return "Scripting";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see nl.queuemanager.ui.UITab#getUITabComponent()
	 */
	@Override
	public JComponent getUITabComponent() {
		return this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see nl.queuemanager.ui.UITab#getUITabEnabledStates()
	 */
	@Override
	public UITab.ConnectionState[] getUITabEnabledStates() {
		// The tab is enabled only while connected.
		return new UITab.ConnectionState[] { UITab.ConnectionState.CONNECTED };
	}
	
	/**
	 * Called by Guava EventBus (using reflection) when a DomainEvent is published
	 * 
	 * @param event DomainEvent indicating a change in the domain data model we are
	 *              reflecting
	 */
	@Subscribe
	public void handleDomainEvent(DomainEvent event) {
		// Events with any other id are ignored.
		switch (event.getId()) {
			case TOPICS_ENUMERATED:
			case QUEUES_ENUMERATED:
				updateDestinationCombos(event);
				break;
			case BROKERS_ENUMERATED:
				// The info is cast without a check to a list of brokers; both type combos are
				// rebuilt from it.
				populateBrokerCombos((List<JMSBroker>) event.getInfo());
				break;
		}
	}
	
	/**
	 * Synchronized, so deliveries that arrive at the same time are merged one after another. A
	 * combo refreshes only when its side has this broker selected and still expects this event's
	 * type. A source topic event also needs the topic subscriber tab.
	 */
	private synchronized void updateDestinationCombos(DomainEvent event) {
		BrokerDestinations brokerDest = (BrokerDestinations) event.getInfo();
		JMSBroker broker = brokerDest.getBroker();
		List<JMSDestination> destinationList = brokerDest.getDestinations();
		boolean isTopic = event.getId().equals(DomainEvent.EVENT.TOPICS_ENUMERATED);
		
		// Destinations accumulate per broker across events and are never removed. The set is
		// shared with enumerateTopics, which seeds it with configured topics, and is a concurrent
		// set because the EDT reads it while later events add to it.
		Set<JMSDestination> destinations = Optional
				.ofNullable(brokerDestinations.get(broker))
				.orElseGet(() -> ConcurrentHashMap.<JMSDestination>newKeySet());
		
		destinations.addAll(destinationList);
		// Stores the set only when the broker had none yet, keeping any set already recorded.
		brokerDestinations.putIfAbsent(broker, destinations);
		
		boolean allowTopicAsSource = hasTopicSubscriberTab;
		
		// remove() returns true only when the type was still expected, so a repeated or
		// unrequested event does not refresh the combo again.
		if (broker.equals(sourceType.getSelectedItem()) && (!isTopic || allowTopicAsSource)
				&& sourceExpectedEvents.remove(isTopic ? DestinationType.TOPIC : DestinationType.QUEUE)) {
			updateDestinationCombo(sourceDestinationCombo, destinations, true);
		}
		if (broker.equals(targetType.getSelectedItem())
				&& targetExpectedEvents.remove(isTopic ? DestinationType.TOPIC : DestinationType.QUEUE)) {
			updateDestinationCombo(targetDestinationCombo, destinations, false);
		}
	}

	/**
	 * Fixed options come before the brokers in each combo.
	 */
	private void populateBrokerCombos(List<JMSBroker> info) {
		populateBrokerComboBox(sourceType, info, "File System", "Generator (New Messages)");
		populateBrokerComboBox(targetType, info, "File System", "None (Delete)", "REPLY_TO");
	}

	private void populateBrokerComboBox(JComboBox<Object> cmb, List<JMSBroker> info, String...otherOptions) {
	    log.finest("Populating broker combo box");
	    // Adding to the emptied combo selects its first item, a fixed option, so the item listener
	    // fires with a non-broker and only clears the destination combo.
	    cmb.removeAllItems();
	    Stream.concat(Arrays.stream(otherOptions), info.stream()).forEach(cmb::addItem);
	}

	/**
	 * Handles only SELECTED events. Clearing the destination combo and, for a broker, the connect
	 * and reload are queued in that order on the event thread, so old destinations are gone before
	 * new ones arrive. Without broker support for either destination type, nothing is expected and
	 * the future is not completed.
	 */
	private void addBrokerComboListener(JComboBox<Object> cmb, JComboBox<JMSDestination> destinationCombo,
			boolean isSource) {
		cmb.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					// Read when the event fires, not later inside the queued block.
					Object selectedItem = cmb.getSelectedItem();
					SwingUtilities.invokeLater(() -> {
						log.finest("Clearing destinations combo");
						destinationCombo.removeAllItems();
					});
					
					if (selectedItem instanceof JMSBroker) {
						JMSBroker selectedBroker = (JMSBroker) selectedItem;
						SwingUtilities.invokeLater(() -> {
							connectToBroker(selectedBroker);
							EnumSet<DestinationType> expectedEvents = isSource ? sourceExpectedEvents : targetExpectedEvents;
							expectedEvents.clear();
							// A new load needs a new future; one completed by an earlier load would
							// let a waiting scenario restore run before this load is done.
							resetFuture(isSource);
							if (domain.isFeatureSupported(JMSFeature.DESTINATION_TYPE_TOPIC)
									&& (!isSource || hasTopicSubscriberTab)) {
								expectedEvents.add(DestinationType.TOPIC);
								enumerateTopics(selectedBroker);
							}
							if (domain.isFeatureSupported(JMSFeature.DESTINATION_TYPE_QUEUE)) {
								expectedEvents.add(DestinationType.QUEUE);
								enumerateQueues(selectedBroker);
							}
						});
					}
				}
			}
		});
	}

	/**
	 * Seeds the broker's set with the topic publisher names from the configuration, so those
	 * topics are listed whether or not enumeration returns them.
	 */
	private void enumerateTopics(JMSBroker broker) {
		Set<JMSDestination> destinations = Optional
				.ofNullable(brokerDestinations.get(broker))
				.orElseGet(() -> ConcurrentHashMap.<JMSDestination>newKeySet());
		
		destinations.addAll(this.getConfiguredTopics(broker));
		brokerDestinations.putIfAbsent(broker, destinations);
		worker.execute(taskFactory.enumerateTopics(broker, null));
	}

	/**
	 * Queues the queue enumeration task; its QUEUES_ENUMERATED event fills the combos later.
	 */
	private void enumerateQueues(JMSBroker broker) {
		worker.execute(taskFactory.enumerateQueues(broker, null));
	}

	/**
	 * Builds a topic object for each configured publisher name; no names gives an empty list.
	 */
	private List<JMSTopic> getConfiguredTopics(JMSBroker broker) {
		List<String> topicNames = config.getTopicPublisherNames(broker);
		List<JMSTopic> topics = CollectionFactory.newArrayList();
		for (String name : topicNames) {
			topics.add(domain.createTopic(broker, name));
		}
		return topics;
	}
	
	/**
	 * Builds a new model sorted case-insensitively by toString. It keeps the previous selection
	 * when an equal destination is still present, and otherwise selects the first item. When the
	 * side expects nothing more, its future completes. Expected {TOPIC, QUEUE}: the topic event
	 * leaves {QUEUE}, so there is no notify yet; the queue event empties the set and notifies.
	 */
	private void updateDestinationCombo(JComboBox<JMSDestination> combo, Set<JMSDestination> destinations, boolean isSource) {
		SwingUtilities.invokeLater(() -> {
			JMSDestination selectedDestination = (JMSDestination) combo.getSelectedItem();
			DefaultComboBoxModel<JMSDestination> newModel = new DefaultComboBoxModel<>();
			// AtomicInteger gives the lambda mutable counters while the local variables stay
			// effectively final.
			AtomicInteger indexToSelect = new AtomicInteger(-1);
			AtomicInteger index = new AtomicInteger(0);
			destinations.stream()
					.sorted(Comparator.comparing(JMSDestination::toString, String.CASE_INSENSITIVE_ORDER))
					.forEach(destination -> {
						newModel.addElement(destination);
						if (selectedDestination != null && selectedDestination.equals(destination)) {
							indexToSelect.set(index.get());
						}
						index.incrementAndGet();
					});

			// Swapping in the whole model replaces the contents in one step.
			combo.setModel(newModel);
			if (indexToSelect.get() != -1) {
				combo.setSelectedIndex(indexToSelect.get());
			} else if (combo.getItemCount() > 0) {
				combo.setSelectedIndex(0);
			}
			
			EnumSet<DestinationType> expectedEvents = isSource ? sourceExpectedEvents : targetExpectedEvents;
			if (expectedEvents.isEmpty()) {
				notifyDestinationsLoaded(isSource);
			}
		});
	}

	private void connectToBroker(JMSBroker broker) {
		worker.execute(taskFactory.connectToBroker(broker));
	}
	
	public Path getCurrentFilePath() {
		return currentFilePath;
	}
	
	/**
	 * Kinds of enumeration event a side can be waiting for.
	 */
	private enum DestinationType {
		TOPIC,
		QUEUE
	}
	
	/**
	 * Writer that appends its output to a text area on the event thread. flush and close do
	 * nothing, because each write is already posted.
	 */
	private static class SwingTextAreaWriter extends Writer {
		private final JTextArea textArea;

		public SwingTextAreaWriter(JTextArea textArea) {
			this.textArea = textArea;
		}

		@Override
		public void write(char[] cbuf, int off, int len) {
			// Copied into a String before posting, because the caller may reuse the buffer once
			// write returns.
			String str = new String(cbuf, off, len);
			SwingUtilities.invokeLater(() -> textArea.append(str));
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	}
}
