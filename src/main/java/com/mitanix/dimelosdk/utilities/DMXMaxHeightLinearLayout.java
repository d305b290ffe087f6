/*
 * A LinearLayout that tightens the height spec it is measured with while a positive max height is
 * set. The tightening happens before LinearLayout measures its children, so they are laid out
 * within the cap.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout whose measured height never exceeds a maximum set in px.
 */
public class DMXMaxHeightLinearLayout extends LinearLayout {
    /**
     * 0 or less means no maximum.
     */
    private int mMaxHeightPx = 0;

    public DMXMaxHeightLinearLayout(Context context) {
        super(context);
    }

    public DMXMaxHeightLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxHeightPx(int maxHeightPx) {
        // Skips the relayout when the value is unchanged.
        if (mMaxHeightPx != maxHeightPx) {
            mMaxHeightPx = maxHeightPx;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMaxHeightPx > 0) {
            final int mode = MeasureSpec.getMode(heightMeasureSpec);
            final int size = MeasureSpec.getSize(heightMeasureSpec);
            // Only specs that could exceed the max are replaced. EXACTLY 900 with a 600 max
            // becomes AT_MOST 600, so the content decides up to 600 px. EXACTLY 400 or AT_MOST 500
            // stay as given.
            if (mode == MeasureSpec.UNSPECIFIED || size > mMaxHeightPx) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(mMaxHeightPx, MeasureSpec.AT_MOST);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
