/*
 * Adds even gaps around grid items, taking each item's column as its adapter position modulo
 * spanCount. With includeEdge, the outer edges also get the full spacing.
 */
package com.nortavo.game.cache;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration{
    private int spacing;
    private boolean includeEdge;
    private int spanCount;

    public GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        int column = position % spanCount; // item column

        if (includeEdge) {
            // Splitting spacing by column keeps cells equal. With spanCount 3 and spacing 30,
            // columns 0, 1 and 2 get left 30, 20, 10 and right 10, 20, 30, so each inner gap is
            // 30.
            outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
            outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

            if (position < spanCount) { // top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing; // item bottom
            if (position == state.getItemCount() - 1 && !(parent.getLayoutManager() instanceof GridLayoutManager)) {
                outRect.bottom = 2;
            }
        } else {
            // Without edges the outer sides are zero: with spanCount 3 and spacing 30, left is 0,
            // 10, 20 and right is 20, 10, 0.
            outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
            outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f / spanCount) * spacing)
            if (position >= spanCount) {
                outRect.top = spacing; // item top
            }
        }
    }
}
