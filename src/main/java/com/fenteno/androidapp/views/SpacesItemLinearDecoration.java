/*
 * Sets the gap around every RecyclerView item: half the space on the left and right, and a full
 * space above and below.
 */
package com.fenteno.androidapp.views;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemLinearDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public SpacesItemLinearDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        // With space 8, each side gets 4, and two stacked items sit 16 apart.
        outRect.left = space/2;
        outRect.right = space/2;
        outRect.bottom = space;

        outRect.top = space;
    }
}
