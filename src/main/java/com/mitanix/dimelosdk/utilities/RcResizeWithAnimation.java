package com.mitanix.dimelosdk.utilities;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Animates the left margin of a view in a LinearLayout from its current value to a target value.
 */
public class RcResizeWithAnimation extends Animation {
    private final LinearLayout.LayoutParams mParams;
    private final int mStartLeftMargin;
    private final int mTargetLeftMargin;
    private final View mView;

    /**
     * @param params           Layout params of the animated view, updated on every frame.
     * @param targetLeftMargin Left margin at the end of the animation, in px.
     * @param view             The view laid out again on every frame.
     */
    public RcResizeWithAnimation(LinearLayout.LayoutParams params, int targetLeftMargin, View view) {
        mParams = params;
        mStartLeftMargin = params.leftMargin;
        mTargetLeftMargin = targetLeftMargin;
        mView = view;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        mParams.leftMargin = mStartLeftMargin + (int) ((mTargetLeftMargin - mStartLeftMargin) * interpolatedTime);
        mView.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
