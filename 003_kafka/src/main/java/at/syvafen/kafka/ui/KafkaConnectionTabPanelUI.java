package at.syvafen.kafka.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import nl.queuemanager.ui.UITab;
import nl.queuemanager.ui.util.MMJTable;

/**
 * Layout of the Kafka connections tab: the connections table with Add and Remove buttons on the
 * left, the descriptor panel it is given on the right.
 */
class KafkaConnectionTabPanelUI extends JPanel implements UITab {
    private final JTable table = new MMJTable();
    private final JButton btnAddConnection = new JButton("Add connection");
    private final JButton btnRemoveConnection = new JButton("Remove Connection");
    private final KafkaConnectionDescriptorPanel connectionDescriptorPanel;

    KafkaConnectionTabPanelUI(KafkaConnectionDescriptorPanel connectionDescriptorPanel) {
        super(new BorderLayout());
        this.connectionDescriptorPanel = connectionDescriptorPanel;
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(btnAddConnection);
        buttons.add(btnRemoveConnection);
        JPanel connections = new JPanel(new BorderLayout());
        connections.add(new JScrollPane(table), BorderLayout.CENTER);
        connections.add(buttons, BorderLayout.SOUTH);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, connections,
                new JScrollPane(connectionDescriptorPanel));
        splitPane.setResizeWeight(0.4);
        add(splitPane, BorderLayout.CENTER);
    }

    public JTable getTable() {
        return table;
    }

    public JButton getBtnAddConnection() {
        return btnAddConnection;
    }

    public JButton getBtnRemoveConnection() {
        return btnRemoveConnection;
    }

    public KafkaConnectionDescriptorPanel getConnectionDescriptorPanel() {
        return connectionDescriptorPanel;
    }

    @Override
    public String getUITabName() {
        return "Kafka";
    }

    @Override
    public JComponent getUITabComponent() {
        return this;
    }

    @Override
    public ConnectionState[] getUITabEnabledStates() {
        return ConnectionState.values();
    }
}
