/*
 * Static helpers that a CoordinatorLayout behavior can delegate to. At the start of a nested
 * scroll they claim it only if it is vertical. Then, on every pre-scroll with vertical movement,
 * they ask the input method manager to hide the keyboard from the layout's window.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

/**
 * Nested-scroll handling shared by the chat behaviors: when the user scrolls the content
 * vertically, the soft keyboard is closed.
 */
public class CloseKeyboardDelegateBehavior {

    /**
     * Accepts vertical nested scrolls only.
     */
    public static boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int nestedScrollAxes) {
        return (nestedScrollAxes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    /**
     * Closes the soft keyboard as soon as the content moves vertically. Nothing is consumed.
     */
    public static void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed) {
        // Pre-scrolls with no vertical movement leave the keyboard open.
        if (dy == 0) {
            return;
        }
        final InputMethodManager inputMethodManager = (InputMethodManager) coordinatorLayout.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // hideSoftInputFromWindow is called only while an input method is active. consumed is
        // never written, so the scroll itself goes ahead in full.
        if (inputMethodManager != null && inputMethodManager.isActive()) {
            inputMethodManager.hideSoftInputFromWindow(coordinatorLayout.getWindowToken(), 0);
        }
    }
}
