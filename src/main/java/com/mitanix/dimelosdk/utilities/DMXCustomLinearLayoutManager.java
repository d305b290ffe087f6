/*
 * Measures a RecyclerView to the height of its tallest item and then writes that height into the
 * RecyclerView's layout params, so the list takes a fixed height. The layout manager keeps the
 * RecyclerView it was built for, because onMeasure compares that view's child count with the
 * adapter's item count and resizes it.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class DMXCustomLinearLayoutManager extends LinearLayoutManager {
    private RecyclerView recyclerView;

    public DMXCustomLinearLayoutManager(Context context, RecyclerView recyclerView, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.recyclerView = recyclerView;
        // Before Android 8.1 auto-measure is also switched off through the setter.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            this.setAutoMeasureEnabled(false);
        }
    }

    /**
     * Always false, so RecyclerView calls the onMeasure override below instead of its own
     * auto-measure pass.
     */
    @Override
    public boolean isAutoMeasureEnabled() {
        return false;
    }

    @Override
    public void onMeasure(final RecyclerView.Recycler tmpRecycler, final RecyclerView.State state, int widthSpec, int heightSpec) {
        int itemCount = state.getItemCount();
        // When every item already has a child view, the standard measure is used.
        if (itemCount == recyclerView.getChildCount()) {
            super.onMeasure(tmpRecycler, state, widthSpec, heightSpec);
            return;
        }
        if (itemCount > 0) {
            int height = 0;
            // Each position is bound, measured and recycled in turn. Heights are not summed: items
            // of 40, 60 and 50 px give 60.
            for (int i = 0; i < itemCount; i++) {
                try {
                    View v = tmpRecycler.getViewForPosition(i);
                    if (v != null) {
                        // keep the tallest item height
                        height = Math.max(height, measureViewHeight(v));

                        tmpRecycler.recycleView(v);
                    }
                } catch (Exception e) {
                    // skip items that cannot be measured
                }
            }

            // A zero height means every item failed or measured empty.
            if (height == 0) {
                // failed measuring other values, so do standard measuring
                super.onMeasure(tmpRecycler, state, widthSpec, heightSpec);
                return;
            }

            // The height sits in an array so the posted runnable can write to it.
            final int[] measuredHeight = {height};
            final ViewGroup.LayoutParams lParams = recyclerView.getLayoutParams();
            //Update RecyclerView height
            if (lParams.height != measuredHeight[0]) {
                // The layout-param change is posted rather than done inside the measure pass.
                // setMeasuredDimension below still reads the full height, because the runnable
                // only runs later.
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        lParams.height = measuredHeight[0];
                        DMXCustomLinearLayoutManager.this.recyclerView.setLayoutParams(lParams);
                        measuredHeight[0] = 0;
                    }
                });
            }

            setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), measuredHeight[0]);
        }
    }

    private int measureViewHeight(View view) {
        ViewGroup.LayoutParams p = view.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        // Width is unconstrained unless the item gives a fixed width, which then becomes exact.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        int childHeightSpec;
        // A fixed positive height is kept exactly. Otherwise the height is unspecified, so the
        // view reports its natural height.
        if (p.height > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(p.height, View.MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        view.measure(childWidthSpec, childHeightSpec);
        return view.getMeasuredHeight();
    }
}
