/*
 * A CoordinatorLayout behavior that makes any view except the footer depend on the view with id
 * footer. It moves that view up by as much of the footer as is showing. The start of a nested
 * scroll and each pre-scroll step are passed to CloseKeyboardDelegateBehavior.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.mitanix.dimelosdk.R;

public class ReactToFooterBehavior extends CoordinatorLayout.Behavior<View> {
    public ReactToFooterBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static class FooterType {
        static final int OVERLAY = 0;
        static final int PUSH = 1;

        static final int footerType = FooterType.PUSH;
    }

    boolean isScrollingUp(int dyConsumed) {
        return dyConsumed > 0;
    }

    boolean isScrollingDown(int dyConsumed) {
        return dyConsumed < 0;
    }

    boolean hasReachedTop(View footer) {
        return footer.getTranslationY() == 0;
    }

    boolean hasReachedBottom(View footer) {
        return footer.getTranslationY() == footer.getHeight();
    }

    boolean hasReachedMinimalSize(View footer) {
        // height / 2 uses integer division, so a 101-pixel footer compares its translation against
        // 50.
        return footer.getTranslationY() > footer.getHeight() / 2;
    }

    private boolean shouldReactToFooterScroll(View child, View footer) {
        return shouldReactToFooterTranslation(child, footer)
                && !hasReachedTop(footer);
    }

    /**
     * The footer itself is excluded, so it never depends on itself.
     */
    private boolean shouldReactToFooterTranslation(View child, View footer) {
        return child.getId() != R.id.footer &&
                footer.getId() == R.id.footer;
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View footer) {
        return shouldReactToFooterTranslation(child, footer) || super.layoutDependsOn(parent, child, footer);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View footer) {
        if (shouldReactToFooterTranslation(child, footer)) {
            // Example with a footer height of 100: a translation of 0 (fully shown) gives -100,
            // lifting the child by the whole footer. A translation of 100 (hidden) gives 0. A
            // translation of 150 gives min(0, 50) = 0, so the child is never pushed down.
            final float translationY = Math.min(0, footer.getTranslationY() - footer.getHeight());

            child.setTranslationY(translationY);
        }

        return super.onDependentViewChanged(parent, child, footer);
    }

    @Override
    public boolean onStartNestedScroll(
            CoordinatorLayout coordinatorLayout,
            View child,
            View directTargetChild,
            View target,
            int nestedScrollAxes) {
        return CloseKeyboardDelegateBehavior.onStartNestedScroll(coordinatorLayout, child, directTargetChild, target, nestedScrollAxes);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed) {
        CloseKeyboardDelegateBehavior.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed);
    }

}
