/*
 * Sets the gap around each RecyclerView item: half the space on the left and right, a full space
 * below, and a full space on top only at layout positions 0 and 1.
 */
package com.fenteno.androidapp.views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        // Integer division drops odd remainders: space 10 gives 5 per side, space 7 gives 3.
        outRect.left = space/2;
        outRect.right = space/2;
        outRect.bottom = space;

        // Add top margin only for the first two items to avoid double space between items
        if(parent.getChildLayoutPosition(view) == 0 || parent.getChildLayoutPosition(view) == 1)
            outRect.top = space;
        else
            outRect.top = 0;
    }
}
