/*
 * Ties a table of saved AWS connections to the descriptor panel that edits the selected one. Rows
 * are loaded from the connections configuration section, one sub-section per descriptor key, and
 * adding, removing or renaming a row writes to that section at once. Selecting a row first flushes
 * the panel's widgets into the previously shown descriptor, then shows the new one. Connect
 * flushes the widgets into the selected descriptor, saves it when valid and hands a connect task
 * to the task executor.
 */
package at.syvafen.aws.ui;

import at.syvafen.aws.AwsConfiguration;
import at.syvafen.aws.TaskFactory;
import at.syvafen.aws.delegate.AwsConnectionDescriptor;

import jakarta.inject.Inject;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import nl.queuemanager.core.configuration.Configuration;
import nl.queuemanager.core.task.TaskExecutor;
import nl.queuemanager.ui.util.ListTableModel;

public class AwsConnectionTabPanel extends AwsConnectionTabPanelUI {

    private final AwsConfiguration config;

    private final AwsConnectionDescriptorPanel connectionDescriptorPanel;

    private final TaskExecutor worker;
    private final TaskFactory taskFactory;
    
    @Inject
    public AwsConnectionTabPanel(TaskExecutor worker,
            AwsConnectionDescriptorPanel connectionDescriptorPanel,
            AwsConfiguration config, TaskFactory taskFactory) {
        super(connectionDescriptorPanel);
        
        this.worker = worker;
        this.connectionDescriptorPanel = connectionDescriptorPanel;
        this.config = config;
        this.taskFactory = taskFactory;
        
        // The model reads every stored connection once, here; later changes go through the model
        // rather than a reload.
        getTable().setModel(
                new ConnectionTableModel(config.getConnectionsConfigSection()));

        // table row-selection listener
        getTable().getSelectionModel().addListSelectionListener(
                tableSelectionListener);
        
        getBtnAddConnection().setAction(addConnectionAction);
        getBtnRemoveConnection().setAction(removeConnectionAction);

        // Setting the action replaces the button's text with the action's name and makes clicks
        // run connectAction.
        getConnectionDescriptorPanel().connectButton.setAction(connectAction);

        // Selecting the first row fires the selection listener, which shows that connection.
        if (getTable().getRowCount() > 0) {
            getTable().getSelectionModel().setSelectionInterval(0, 0);
        }
        // valueChanged ignores its event, so calling it with null reruns the selection logic; with
        // an empty table this still puts the panel into its no-descriptor state.
        tableSelectionListener.valueChanged(null);
    }

    private void displayFields(AwsConnectionDescriptor descriptor) {
        // The panel's current descriptor is the table's row object itself, so updateItem keeps
        // edits made before switching rows in memory; this method writes nothing to the
        // configuration.
        if (getConnectionDescriptorPanel().getDescriptor() != null) {
            getConnectionDescriptorPanel().updateItem(
                    getConnectionDescriptorPanel().getDescriptor());
        }
        getConnectionDescriptorPanel().displayItem(descriptor);
    }

    private final ListSelectionListener tableSelectionListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            final int selectedRow = getTable().getSelectedRow();

            if (selectedRow >= 0) {
                displayFields(getTableModel().getRowItem(selectedRow));
            } else {
                displayFields(null);
            }
        }
    };

    private ConnectionTableModel getTableModel() {
        return (ConnectionTableModel) getTable().getModel();
    }
    
    private final Action connectAction = new AbstractAction() {
        {
            putValue(Action.NAME, "Connect to AWS");
            putValue(Action.SHORT_DESCRIPTION, "Connect to AWS");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            final int selectedRow = getTable().getSelectedRow();

            // With no selected row the click does nothing.
            if (selectedRow >= 0) {
                final AwsConnectionDescriptor descriptor = getTableModel().getRowItem(selectedRow);
                // Pulls unsaved widget values into the descriptor so validation and saving see
                // what is on screen.
                getConnectionDescriptorPanel().updateItem(descriptor);

                if (descriptor.isValid()) {
                    // The descriptor is written under its own key before the connect task is
                    // handed to the executor.
                    descriptor.saveTo(config.getConnectionsConfigSection().sub(descriptor.getKey()));
                    worker.execute(taskFactory.connectAws(descriptor));
                } else {
                    System.out.println("Invalid connection descriptor");
                    // Disables the button only, which the descriptor panel enables again once
                    // the fields are valid; a disabled action would stay disabled.
                    getConnectionDescriptorPanel().connectButton.setEnabled(false);
                }
            }
        }
    };    
    
    private final Action addConnectionAction = new AbstractAction() {
        {
            putValue(Action.SMALL_ICON, new ImageIcon(
                    AwsConnectionTabPanelUI.class
                            .getResource("/icons/16x16/Create.png")));
            putValue(Action.NAME, "Add connection");
            putValue(Action.SHORT_DESCRIPTION, "Add a new connection");
        }

        public void actionPerformed(ActionEvent e) {
            final AwsConnectionDescriptor d = new AwsConnectionDescriptor();
            // A random UUID keeps keys unique among rows, and the c prefix means a key never
            // starts with a digit.
            d.setKey("c" + UUID.randomUUID().toString());
            d.setDescription("New connection");
            // addRow also saves the new descriptor; the new row is not selected, so the panel
            // keeps showing the previous one.
            getTableModel().addRow(d);
        }
    };

    private final Action removeConnectionAction = new AbstractAction() {
        {
            putValue(Action.SMALL_ICON, new ImageIcon(
                    AwsConnectionTabPanelUI.class
                            .getResource("/icons/16x16/Delete.png")));
            putValue(Action.NAME, "Remove Connection");
            putValue(Action.SHORT_DESCRIPTION, "Remove an existing connection");
        }

        public void actionPerformed(ActionEvent e) {
            final int selectedRow = getTable().getSelectedRow();

            // Nothing happens without a selection.
            if (selectedRow >= 0) {
                final AwsConnectionDescriptor d = getTableModel().getRowItem(selectedRow);
                getTableModel().removeRow(d);
            }
        }
    };    

    private static class ConnectionTableModel extends
            ListTableModel<AwsConnectionDescriptor> {

        /**
         * Section holding one sub-section per connection key; the model persists each row change
         * into it.
         */
        final Configuration connectionsSection;

        private ConnectionTableModel(Configuration section) {
            setColumnNames(new String[] { "Description" });
            setColumnTypes(new Class<?>[] { String.class });

            connectionsSection = section;
            List<AwsConnectionDescriptor> connectionDescriptors = new ArrayList<>();
            // Row order follows the order listKeys returns.
            for (String key : connectionsSection.listKeys()) {
                connectionDescriptors.add(new AwsConnectionDescriptor()
                        .loadFrom(connectionsSection.sub(key)));
            }
            setData(connectionDescriptors);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Description is the only column, so every shown cell is editable and edits arrive in
            // setValueAt.
            return columnIndex == 0;
        }

        @Override
        public Object getColumnValue(AwsConnectionDescriptor d,
                int columnIndex) {
            switch (columnIndex) {
            case 0:
                return d.getDescription();
            default:
                return "";
            }
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            final AwsConnectionDescriptor d = getRowItem(rowIndex);
            switch (columnIndex) {
            case 0:
                // The edited description is saved at once by writing the descriptor to its key's
                // sub-section.
                d.setDescription((String) aValue);
                d.saveTo(connectionsSection.sub(d.getKey()));
                break;
            }
        }
        
        @Override
        public void addRow(AwsConnectionDescriptor conn) {
            super.addRow(conn);
            // The row is added to the list before it is written to the configuration.
            conn.saveTo(connectionsSection.sub(conn.getKey()));
        }
        
        @Override
        public void removeRow(AwsConnectionDescriptor conn) {
            // The stored sub-section is deleted first, then the row; the descriptor key is what
            // links the two.
            connectionsSection.del(conn.getKey());
            super.removeRow(conn);
        }
    }
}
