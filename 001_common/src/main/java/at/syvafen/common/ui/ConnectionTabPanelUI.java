/*
 * Builds a connections tab as a horizontal split pane. The left side is a scroll pane holding the
 * connections table above a row with the Add and Remove buttons, and the right side is the
 * descriptor panel in its own scroll pane. The class only lays these out and hands them out
 * through getters, attaching no listeners or table model itself. Through the UITab methods it
 * offers itself to the host as a tab under the name passed to the constructor.
 */
package at.syvafen.common.ui;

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
 * Layout of a plug-in's connections tab: the connections table with Add and Remove buttons on the
 * left, the connection descriptor panel it is given on the right. The tab is enabled in every
 * connection state.
 *
 * @param <P> the descriptor panel's type
 */
public class ConnectionTabPanelUI<P extends JComponent> extends JPanel implements UITab {
    private final String tabName;
    private final JTable table = new MMJTable();
    private final JButton btnAddConnection = new JButton("Add connection");
    private final JButton btnRemoveConnection = new JButton("Remove Connection");
    private final P connectionDescriptorPanel;

    public ConnectionTabPanelUI(String tabName, P connectionDescriptorPanel) {
        super(new BorderLayout());
        this.tabName = tabName;
        this.connectionDescriptorPanel = connectionDescriptorPanel;
        // At most one row can be selected, so a selected row index names a single connection.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttons.add(btnAddConnection);
        buttons.add(btnRemoveConnection);
        JPanel connections = new JPanel(new BorderLayout());
        connections.add(new JScrollPane(table), BorderLayout.CENTER);
        connections.add(buttons, BorderLayout.SOUTH);

        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, connections,
                new JScrollPane(connectionDescriptorPanel));
        // A resize weight of 0.4 gives the left side 40% of any extra width when the split pane
        // grows, and the right side 60%.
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

    public P getConnectionDescriptorPanel() {
        return connectionDescriptorPanel;
    }

    @Override
    public String getUITabName() {
        return tabName;
    }

    /**
     * The panel itself is the tab's content.
     */
    @Override
    public JComponent getUITabComponent() {
        return this;
    }

    /**
     * Returning every ConnectionState value keeps the tab enabled whatever the connection state.
     */
    @Override
    public ConnectionState[] getUITabEnabledStates() {
        return ConnectionState.values();
    }
}
