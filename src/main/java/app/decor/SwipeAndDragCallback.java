/*
 * Turns fixed drag and swipe direction flags into ItemTouchHelper behaviour: long-press drag is on
 * only when drag flags are non-zero, and swipe only when swipe flags are non-zero. A move succeeds
 * only between holders of the same view type and only if the subclass's canMoveTo agrees. While
 * swiping, alpha falls as the item moves sideways; clearView restores it and refreshes the whole
 * adapter.
 */
package app.decor;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemTouchHelper callback that fades items out while they are swiped
 * and leaves swipe handling and move checks to subclasses.
 */
public abstract class SwipeAndDragCallback extends ItemTouchHelper.Callback {
    private int dragFlags;
    private int swipeFlags;

    public SwipeAndDragCallback(int dragFlags, int swipeFlags) {
        this.dragFlags = dragFlags;
        this.swipeFlags = swipeFlags;
    }

    public abstract void handleSwipe(RecyclerView.ViewHolder viewHolder);

    public abstract boolean canMoveTo(RecyclerView.ViewHolder current, RecyclerView.ViewHolder to);

    private void resetViewAlpha(RecyclerView.ViewHolder viewHolder) {
        viewHolder.itemView.setAlpha(1.0f);
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // When a drag or swipe starts, any focused child inside the item loses focus, so focus
        // does not stay on a view that is moving.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            View view = viewHolder.itemView.findFocus();
            if (view != null) view.clearFocus();
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return swipeFlags != 0;
    }


    @Override
    public boolean isLongPressDragEnabled() {
        return dragFlags != 0;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        handleSwipe(viewHolder);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return viewHolder.getItemViewType() == target.getItemViewType() && canMoveTo(viewHolder, target);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Alpha is linear in horizontal distance; for example, a width of 1000 and dX of -250
            // give 1 - 250/1000 = 0.75, and a full-width swipe gives 0.
            float alpha = 1 - Math.abs(dX) / (viewHolder.itemView.getWidth());
            viewHolder.itemView.setAlpha(alpha);
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }


    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Alpha is restored before super runs, so an item swiped partway and released is fully
        // visible again.
        resetViewAlpha(viewHolder);
        super.clearView(recyclerView, viewHolder);
        // RecyclerView throws if the adapter is notified while it computes layout, so the refresh
        // is skipped then; it assumes an adapter is set.
        if (!recyclerView.isComputingLayout()) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }
}
