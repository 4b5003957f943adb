package dk.torrodex.android.babymonitor.service;

/**
 * Implemented by a RecyclerView adapter that reacts to the gestures of
 * SimpleItemTouchHelperCallback: an item dragged to a new position, or an item swiped away.
 */
public interface ItemTouchHelperAdapter {

    /**
     * Called while an item is dragged over another one. Returns true if the adapter moved the
     * item from fromPosition to toPosition, false to refuse the move.
     */
    boolean onItemMove(int fromPosition, int toPosition);

    /**
     * Called when the item at position has been swiped away and is to be removed.
     */
    void onItemDismiss(int position);
}
