package com.evvelia.goons.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts the same space on every side of each item, so neighbours in a grid sit 2 * space apart.
 */
public class EqualItemSpacingDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    /**
     * space is in pixels.
     */
    public EqualItemSpacingDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(space, space, space, space);
    }
}
