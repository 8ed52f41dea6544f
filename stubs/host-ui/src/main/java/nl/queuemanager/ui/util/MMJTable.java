package nl.queuemanager.ui.util;

import javax.swing.JTable;

/**
 * Stand-in for the host's table; it adds nothing the plug-ins use to JTable.
 */
public class MMJTable extends JTable {
}
