/*
 * Lets the user edit the name/value properties of a PropertiesConnectionDescriptor in a table,
 * with buttons to add, delete, clear and paste entries. The panel keeps its own Properties object
 * as a working copy. Button actions change that copy and then call refreshTable to push it into
 * the PropertiesTable. Edits made in the table come back through tableChanged, which rebuilds the
 * copy from the table rows. displayItem replaces the copy from a descriptor, and updateItem hands
 * back a clone, so the descriptor and the panel never share one Properties object.
 */
package at.syvafen.common.ui;

import at.syvafen.common.util.PropertiesConnectionDescriptor;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.StringReader;
import java.util.Properties;
import java.util.Set;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SpringLayout;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import nl.queuemanager.core.util.EnumerationIterator;
import nl.queuemanager.ui.util.SpringUtilities;

public class InlineEditablePropertiesPanel extends JPanel implements DataPanel<PropertiesConnectionDescriptor>, TableModelListener {
    /**
     * Offered as the choices of the name column's combo box; read only once, when the constructor
     * builds that combo.
     */
    private final Set<String> predefinedPropertyNames;

    private final PropertiesTable propertiesTable;

    /**
     * Working copy of the edited properties, kept in step with the table both ways: refreshTable
     * pushes it into the table and tableChanged pulls the table back into it.
     */
    private final Properties properties;

    public InlineEditablePropertiesPanel(Set<String> predefinedPropertyNames) {
        super();
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        this.predefinedPropertyNames = predefinedPropertyNames;

        properties = new Properties();

        propertiesTable = new PropertiesTable();
        // Without this listener, edits typed into the table cells would never reach the properties
        // field.
        propertiesTable.getModel().addTableModelListener(this);
        // Edit the name column with an editable combo box offering the predefined property names.
        JComboBox propNameCombo = createPropNameCombo();
        propNameCombo.setMaximumSize(new Dimension(Integer.MAX_VALUE, propNameCombo.getPreferredSize().height));

        DefaultCellEditor cellEditor = new DefaultCellEditor(propNameCombo);
        cellEditor.setClickCountToStart(2); // Switch into editor on double click
        propertiesTable.getColumnModel().getColumn(0).setCellEditor(cellEditor);
        // Loads the still empty map, so the table starts with no rows.
        refreshTable();

        JScrollPane propertiesTableScrollPane = new JScrollPane(propertiesTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        propertiesTableScrollPane.setPreferredSize(new Dimension(450, 150));
        propertiesTableScrollPane.setMinimumSize(new Dimension(450, 150));
        propertiesTableScrollPane.setViewportView(propertiesTable);

        // Little workaround to force compact layout of table panel
        JPanel propertiesTablePanel = new JPanel();
        propertiesTablePanel.setLayout(new SpringLayout());
        propertiesTablePanel.add(propertiesTableScrollPane);

        JPanel buttonPanel = createButtonPanel(properties);
        // A one-row, one-column grid with 5-pixel padding sizes the cell to the scroll pane's
        // preferred size instead of stretching it.
        SpringUtilities.makeCompactGrid(propertiesTablePanel, 1, 1, 0, 0, 5, 5);
        this.add(propertiesTablePanel);
        this.add(buttonPanel);
        this.add(new Box.Filler(new Dimension(5, 5), new Dimension(5, 5), new Dimension(5, 5)));
    }

    private JPanel createButtonPanel(Properties properties) {
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new SpringLayout());

        JButton addButton = new JButton();
        addButton.setText("Add");
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Adds a placeholder key with an empty value; if an unrenamed placeholder already
                // exists, put overwrites it, so repeated clicks still give a single placeholder
                // row.
                properties.put("<new property>", "");
                refreshTable();
                // Selects the first row, starts editing its name cell and then focuses the editor
                // component, which exists only once editCellAt has started editing, so the user
                // can type the new name at once.
                propertiesTable.setRowSelectionInterval(0, 0);
                propertiesTable.editCellAt(0, 0);
                propertiesTable.requestFocusInWindow();
                propertiesTable.getEditorComponent().requestFocusInWindow();
            }
        });
        buttonPanel.add(addButton);

        JButton deleteButton = new JButton();
        deleteButton.setText("Delete");
        deleteButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int rowIndex = propertiesTable.getSelectedRow();
                // getSelectedRow returns -1 when nothing is selected, so Delete then does nothing.
                if (rowIndex >= 0) {
                    String key = (String) propertiesTable.getModel().getValueAt(rowIndex, 0);
                    properties.remove(key);
                    refreshTable();
                }
            }
        });
        buttonPanel.add(deleteButton);

        JButton clearButton = new JButton();
        clearButton.setText("Clear");
        clearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                properties.clear();
                refreshTable();
            }
        });
        buttonPanel.add(clearButton);

        JButton fromClipboardButton = new JButton();
        fromClipboardButton.setText("From Clipboard");
        fromClipboardButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                loadPropertiesFromClipboard();
            }
        });
        buttonPanel.add(fromClipboardButton);

        // Lays out the four buttons in a single row with 5-pixel gaps.
        SpringUtilities.makeCompactGrid(buttonPanel, 1, 4, 0, 0, 5, 5);
        return buttonPanel;
    }

    private void loadPropertiesFromClipboard() {
        try {
            // Throws if the clipboard holds no text; the catch below handles it.
            String data = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            Properties tmpprops = new Properties();
            tmpprops.load(new StringReader(data));
            // Merges rather than replaces: with a=1 in the panel and clipboard text "a=2" and
            // "b=3" on two lines, the result is a=2 and b=3, and other existing keys stay.
            for (String name : EnumerationIterator.of(tmpprops.propertyNames())) {
                properties.put(name, tmpprops.getProperty(name));
            }
            refreshTable();
        } catch (Exception e) {
            // A failure while reading or parsing is only printed; nothing has been merged at that
            // point.
            System.out.println(e);
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds every table row from the working copy; call it after any direct change to
     * properties.
     */
    public void refreshTable() {
        this.propertiesTable.setProperties(properties);
    }

    private JComboBox createPropNameCombo() {
        JComboBox cmb = new JComboBox(predefinedPropertyNames.toArray(new String[0]));
        cmb.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        // -1 leaves no predefined name preselected.
        cmb.setSelectedIndex(-1);
        cmb.setEditable(true);
        cmb.putClientProperty("JComboBox.isPopDown", Boolean.TRUE);
        return cmb;
    }

    @Override
    public void displayItem(PropertiesConnectionDescriptor d) {
        if (d == null) {
            properties.clear();
        } else {
            // Clearing first drops keys the new descriptor does not have.
            properties.clear();
            properties.putAll(d.getProperties());
        }
        refreshTable();
    }

    @Override
    public void updateItem(PropertiesConnectionDescriptor d) {
        if (d != null) {
            // A null descriptor is ignored.
            d.setProperties((Properties) properties.clone());
        }
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        // Rebuilds the whole map from the rows, so a renamed row's old key disappears, and two
        // rows with the same name collapse into one key holding the later row's value.
        properties.clear();
        properties.putAll(propertiesTable.getProperties());
    }

    public PropertiesTable getPropertiesTable() {
        return propertiesTable;
    }

}
