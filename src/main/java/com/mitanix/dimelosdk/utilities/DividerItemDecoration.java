package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a gap between the thumbnails of the horizontal gallery list: every item but the first
 * one is offset from its predecessor.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private static final float SPACE_DP = 4f;

    private final int mSpacePx;

    public DividerItemDecoration(Context context) {
        mSpacePx = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, SPACE_DP, context.getResources().getDisplayMetrics()));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        if (position > 0) {
            outRect.set(mSpacePx, 0, 0, 0);
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }
}
