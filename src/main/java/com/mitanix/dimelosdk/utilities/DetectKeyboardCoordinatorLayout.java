package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.mitanix.dimelosdk.main.Mitanix;

/**
 * Notifies Mitanix whether the keyboard is open, judged by the layout being
 * measured smaller than its current height.
 */
public class DetectKeyboardCoordinatorLayout extends CoordinatorLayout {


    public DetectKeyboardCoordinatorLayout(Context context) {
        super(context);
    }

    public DetectKeyboardCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetectKeyboardCoordinatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int proposedheight = View.MeasureSpec.getSize(heightMeasureSpec);
        final int actualHeight = getHeight();

        // A proposed height smaller than the current one is taken as the keyboard being open. On
        // the first measure getHeight() is 0, so it reports closed. Mitanix is notified on every
        // measure pass.
        if (actualHeight > proposedheight) {
            //Keyboard Opened
            Mitanix.getInstance().notifyKeyboardOpen(true);
        } else {
            //Keyboard Closed
            Mitanix.getInstance().notifyKeyboardOpen(false);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }


}
