package nl.queuemanager.ui.util;

import nl.queuemanager.core.Pair;

/**
 * Stand-in for the host's table model of pairs.
 */
public abstract class PairTableModel<A, B> extends ListTableModel<Pair<A, B>> {
}
