package dk.torrodex.android.babymonitor.service;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemTouchHelper callback that forwards gestures to an ItemTouchHelperAdapter: a long-press drag
 * up or down asks the adapter to move the item, a swipe left or right dismisses it.
 */
public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperAdapter mAdapter;

    public SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
        // Every move and dismiss is forwarded to this adapter.
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Drags go only up or down; swipes go either way horizontally.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source,
                          @NonNull RecyclerView.ViewHolder target) {
        // Only rows of the same kind can change places
        if (source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // A position is NO_POSITION while the adapter is being updated; such a move is refused.
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
            return false;
        }
        // The adapter's answer tells ItemTouchHelper whether the item moved; false keeps it in
        // place.
        return mAdapter.onItemMove(from, to);
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // Both swipe directions dismiss; direction is not read.
        int position = viewHolder.getAdapterPosition();
        // A row that is already being removed or rebound has no position to dismiss
        if (position != RecyclerView.NO_POSITION) {
            mAdapter.onItemDismiss(position);
        }
    }
}
