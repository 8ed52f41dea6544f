package at.syvafen.common.ui;

/**
 * A simple interface for panels which display an item and can write their data back
 * to that item.
 *
 * @param <T> the item type
 */
public interface DataPanel<T> {
    /**
     * Displays the provided item in the panel.
     *
     * @param item The item to display in the panel
     */
    public void displayItem(T item);

    /**
     * Updates the provided item with the data from the panel.
     *
     * @param item The item which should be updated with data from the panel.
     */
    public void updateItem(T item);
}
