/*
 * Gives every RecyclerView item the same four offsets, read from one stored Rect on each layout
 * pass.
 */
package app.decor;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class RectItemDecoration extends RecyclerView.ItemDecoration {
    private Rect offsets;

    public RectItemDecoration(Rect offsets) {
        this.offsets = offsets;
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The Rect reference is kept, not copied, so changing it later changes spacing on the next
        // layout pass.
        outRect.set(offsets.left, offsets.top, offsets.right, offsets.bottom);
    }
}
