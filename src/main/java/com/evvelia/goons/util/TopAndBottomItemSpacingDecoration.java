/*
 * Pads only the first and last items of a list, so its content keeps clear of the list's top and
 * bottom edges.
 */
package com.evvelia.goons.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves 8dp above the first item and below the last one.
 */
public class TopAndBottomItemSpacingDecoration extends RecyclerView.ItemDecoration {

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int space = (int) Misc.getCorrectDimension(parent.getContext(), 8);
        int position = parent.getChildAdapterPosition(view);
        // A one-item list gets the space both above and below, because position 0 is also the last
        // position.
        outRect.set(0, (position == 0) ? space : 0, 0, (position == state.getItemCount() - 1) ? space : 0);
    }
}
