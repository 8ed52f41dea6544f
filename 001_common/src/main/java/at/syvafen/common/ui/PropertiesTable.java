/*
 * A two-column Name/Value Swing table that shows a Properties map as rows and reads the rows back
 * into a new Properties. setProperties turns map entries into string pairs, which the nested model
 * sorts by name, ignoring case, before storing. getProperties rebuilds a fresh Properties from the
 * rows in their current order. Every cell is editable, and edited text is trimmed before it
 * replaces the row's pair.
 */
package at.syvafen.common.ui;

import java.awt.Dimension;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.ListSelectionModel;
import javax.swing.table.TableColumn;

import nl.queuemanager.core.Pair;
import nl.queuemanager.core.util.CollectionFactory;
import nl.queuemanager.ui.util.MMJTable;
import nl.queuemanager.ui.util.PairTableModel;

public class PropertiesTable extends MMJTable {
    public PropertiesTable() {
        PropertyTableModel model = new PropertyTableModel();
        setModel(model);
        setMinimumSize(new Dimension(200, 200));
        // One selected row at a time, so a caller reading getSelectedRow acts on a single entry.
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        TableColumn col = getColumnModel().getColumn(0);
        col.setMinWidth(100);
        col.setPreferredWidth(120);

        // Keeps view column 0 as the name column, where InlineEditablePropertiesPanel installs its
        // combo editor.
        getTableHeader().setReorderingAllowed(false);
    }

    public void setProperties(Properties props) {
        List<Pair<String, String>> data = CollectionFactory.newArrayList();
        if (props != null) {
            // Assumes every key and value is a String; any other type fails with
            // ClassCastException.
            props.forEach((key, value) -> data.add(Pair.create((String)key, (String)value)));
        }
        ((PropertyTableModel) getModel()).setData(data);
    }

    public Properties getProperties() {
        Properties props = new Properties();
        List<Pair<String, String>> data = ((PropertyTableModel) getModel()).getData();
        // If two rows share a name, the later row's value wins.
        data.forEach(pair -> props.put(pair.first(), pair.second()));
        return props;
    }

    static class PropertyTableModel extends PairTableModel<String, String> {
        public PropertyTableModel() {
            setColumnNames(new String[]{"Name", "Value"});
            setColumnTypes(new Class[]{String.class, String.class});
        }

        public void setData(List<Pair<String, String>> data) {
            // Sorts the caller's list in place: names beta, Alpha and gamma end up as Alpha, beta,
            // gamma.
            Collections.sort(data, Pair.compareFirst(String.CASE_INSENSITIVE_ORDER));
            super.setData(data);
        }

        @Override
        public Object getColumnValue(Pair<String, String> item, int columnIndex) {
            switch (columnIndex) {
                case 0:
                    return item.first();
                case 1:
                    return item.second();
                default:
                    return null;
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            return true;
        }

        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            Pair<String, String> item = getRowItem(rowIndex);
            // Trims whitespace, so "  host " is stored as "host"; a non-String value fails the
            // cast.
            String valueString = ((String) value).trim();
            switch (columnIndex) {
                case 0:
                    // Builds a new pair that keeps the other half of the row unchanged.
                    setRowItem(rowIndex, Pair.create(valueString, item.second()));
                    break;
                case 1:
                    setRowItem(rowIndex, Pair.create(item.first(), valueString));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown column index: " + columnIndex);
            }
        }
    }
}
