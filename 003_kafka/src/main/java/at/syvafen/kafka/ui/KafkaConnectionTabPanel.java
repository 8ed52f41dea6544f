/*
 * Lists the Kafka connections stored in the connections configuration section, shows the selected
 * one in the descriptor panel, and starts a connection task for it. Each descriptor lives under
 * the sub-section named by its key. Adding, removing and editing a description write to that
 * section at once. Changing the row selection first copies the panel's edits back into the
 * descriptor it was showing, then displays the newly selected one. Connecting copies the panel
 * fields into the selected descriptor, saves it and hands a task from the task factory to the
 * worker.
 */
package at.syvafen.kafka.ui;

import at.syvafen.kafka.KafkaConfiguration;
import at.syvafen.kafka.TaskFactory;
import at.syvafen.kafka.delegate.KafkaConnectionDescriptor;

import jakarta.inject.Inject;

import java.awt.event.ActionEvent;
import java.net.URI;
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

public class KafkaConnectionTabPanel extends KafkaConnectionTabPanelUI
{
    private final KafkaConfiguration config;
    private final KafkaConnectionDescriptorPanel connectionDescriptorPanel;
    private final TaskExecutor worker;
    private final TaskFactory taskFactory;

    @Inject
    public KafkaConnectionTabPanel(TaskExecutor worker,
                                   KafkaConnectionDescriptorPanel connectionDescriptorPanel,
                                   KafkaConfiguration config,
                                   TaskFactory taskFactory)
    {
        super(connectionDescriptorPanel);
        this.worker = worker;
        this.connectionDescriptorPanel = connectionDescriptorPanel;
        this.config = config;
        this.taskFactory = taskFactory;
        // The model is built from the configuration, so the rows reflect what was saved before the
        // panel existed.
        getTable().setModel(new ConnectionTableModel(config.getConnectionsConfigSection()));
        getTable().getSelectionModel().addListSelectionListener(tableSelectionListener);
        getBtnAddConnection().setAction(addConnectionAction);
        getBtnRemoveConnection().setAction(removeConnectionAction);
        getConnectionDescriptorPanel().connectButton.setAction(connectAction);
        // Select the first row to kick off data initialization
        if (getTable().getRowCount() > 0)
        {
            getTable().getSelectionModel().setSelectionInterval(0, 0);
        }
        // Called directly so the descriptor panel is filled even when the table is empty and no
        // selection event fires; the listener ignores its event argument, so null is accepted.
        tableSelectionListener.valueChanged(null);
    }

    /**
     * Passing null clears the panel to its empty state; the earlier descriptor is flushed first so
     * edits made in the panel are kept when the selection moves away.
     */
    private void displayFields(final KafkaConnectionDescriptor descriptor)
    {
        if (getConnectionDescriptorPanel().getDescriptor() != null)
        {
            getConnectionDescriptorPanel().updateItem(getConnectionDescriptorPanel().getDescriptor());
        }
        getConnectionDescriptorPanel().displayItem(descriptor);
    }

    private final ListSelectionListener tableSelectionListener = new ListSelectionListener()
    {
        @Override
        public void valueChanged(ListSelectionEvent e)
        {
            // A row index of -1 means no selection and is treated like an empty table.
            int selectedRow = getTable().getSelectedRow();
            if (selectedRow >= 0)
            {
                displayFields(getTableModel().getRowItem(selectedRow));
            }
            else
            {
                displayFields(null);
            }
        }
    };

    private ConnectionTableModel getTableModel()
    {
        return (ConnectionTableModel) getTable().getModel();
    }

    private final Action connectAction = new AbstractAction()
    {
        {
            putValue(Action.NAME, "Connect to Kafka");
            putValue(Action.SHORT_DESCRIPTION, "Connect to Kafka");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            int selectedRow = getTable().getSelectedRow();
            if (selectedRow >= 0)
            {
                // The row item is the same object the table shows, so updating it also changes
                // what the table displays.
                KafkaConnectionDescriptor descriptor = getTableModel().getRowItem(selectedRow);
                // Update the descriptor from the UI
                getConnectionDescriptorPanel().updateItem(descriptor);
                if (descriptor.isValid())
                {
                    // Saved before the task is queued, so the settings used for the attempt are
                    // persisted whether or not the connection succeeds.
                    descriptor.saveTo(config.getConnectionsConfigSection().sub(descriptor.getKey()));
                    worker.execute(taskFactory.connectToKafkaCluster(descriptor));
                }
                else
                {
                    System.out.println("Invalid connection descriptor");
                    // Disables the button only, which the descriptor panel enables again once the
                    // fields are valid; a disabled action would stay disabled.
                    getConnectionDescriptorPanel().connectButton.setEnabled(false);
                }
            }
        }
    };

    private final Action addConnectionAction = new AbstractAction()
    {
        {
            putValue(Action.SMALL_ICON, new ImageIcon(KafkaConnectionTabPanelUI.class.getResource("/icons/16x16/Create.png")));
            putValue(Action.NAME, "Add connection");
            putValue(Action.SHORT_DESCRIPTION, "Add a new connection");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            KafkaConnectionDescriptor d = new KafkaConnectionDescriptor();
            // A random UUID makes each new key distinct, for example "c" followed by a
            // 36-character UUID string, so a new entry never overwrites an existing sub-section.
            d.setKey("c" + UUID.randomUUID().toString());
            d.setDescription("New connection");
            // The overridden addRow also writes the descriptor to the configuration.
            getTableModel().addRow(d);
        }
    };

    private final Action removeConnectionAction = new AbstractAction()
    {
        {
            putValue(Action.SMALL_ICON, new ImageIcon(KafkaConnectionTabPanelUI.class.getResource("/icons/16x16/Delete.png")));
            putValue(Action.NAME, "Remove Connection");
            putValue(Action.SHORT_DESCRIPTION, "Remove an existing connection");
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            int selectedRow = getTable().getSelectedRow();
            if (selectedRow >= 0)
            {
                KafkaConnectionDescriptor d = getTableModel().getRowItem(selectedRow);
                // The overridden removeRow deletes the configuration entry before dropping the
                // row.
                getTableModel().removeRow(d);
            }
        }
    };

    /**
     * Keeps the row list and the configuration section in step: every add, remove and description
     * edit goes to both.
     */
    private static class ConnectionTableModel extends ListTableModel<KafkaConnectionDescriptor>
    {
        final Configuration connectionsSection;

        private ConnectionTableModel(Configuration section)
        {
            setColumnNames(new String[]{"Description", "URI"});
            setColumnTypes(new Class[]{String.class, URI.class});
            connectionsSection = section;
            List<KafkaConnectionDescriptor> connectionDescriptors = new ArrayList<>();
            for (String key : connectionsSection.listKeys())
            {
                // Each key under the section becomes one row, in the order listKeys returns.
                connectionDescriptors.add(new KafkaConnectionDescriptor().loadFrom(connectionsSection.sub(key)));
            }
            setData(connectionDescriptors);
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            // Only the description can be edited in the table; the URI column is shown but changed
            // only through the descriptor panel.
            return columnIndex == 0;
        }

        @Override
        public Object getColumnValue(KafkaConnectionDescriptor d, int columnIndex)
        {
            switch (columnIndex)
            {
                case 0:
                    return d.getDescription();
                case 1:
                    return d.getDisplayName();
                default:
                    return "";
            }
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            KafkaConnectionDescriptor d = this.getRowItem(rowIndex);
            switch (columnIndex)
            {
                case 0:
                    d.setDescription((String) aValue);
                    // Persisted on every edit, so a renamed connection survives even if the user
                    // never connects.
                    d.saveTo(connectionsSection.sub(d.getKey()));
                    break;
                // Edits to any other column are dropped without effect.
                default:
                    break;
            }
        }

        @Override
        public void addRow(KafkaConnectionDescriptor conn)
        {
            super.addRow(conn);
            conn.saveTo(connectionsSection.sub(conn.getKey()));
        }

        @Override
        public void removeRow(KafkaConnectionDescriptor conn)
        {
            // Deleting by key removes the whole sub-section for that connection.
            connectionsSection.del(conn.getKey());
            super.removeRow(conn);
        }
    }
}
