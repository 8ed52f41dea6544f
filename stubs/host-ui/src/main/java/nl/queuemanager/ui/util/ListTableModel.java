package nl.queuemanager.ui.util;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Stand-in for the host's table model of one item per row; subclasses give each column's value.
 */
public abstract class ListTableModel<T> extends AbstractTableModel {
    private String[] columnNames = new String[0];
    private Class<?>[] columnTypes = new Class<?>[0];
    private List<T> data = new ArrayList<>();

    public void setColumnNames(String[] columnNames) {
        this.columnNames = columnNames;
        fireTableStructureChanged();
    }

    public void setColumnTypes(Class<?>[] columnTypes) {
        this.columnTypes = columnTypes;
    }

    public void setData(List<T> data) {
        this.data = new ArrayList<>(data);
        fireTableDataChanged();
    }

    public List<T> getData() {
        return data;
    }

    public T getRowItem(int row) {
        return data.get(row);
    }

    public void setRowItem(int row, T item) {
        data.set(row, item);
        fireTableRowsUpdated(row, row);
    }

    public void addRow(T item) {
        data.add(item);
        fireTableRowsInserted(data.size() - 1, data.size() - 1);
    }

    public void removeRow(T item) {
        int row = data.indexOf(item);
        if (row >= 0) {
            data.remove(row);
            fireTableRowsDeleted(row, row);
        }
    }

    public abstract Object getColumnValue(T item, int columnIndex);

    @Override
    public int getRowCount() {
        return data.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return column < columnTypes.length ? columnTypes[column] : Object.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        return getColumnValue(getRowItem(row), column);
    }
}
