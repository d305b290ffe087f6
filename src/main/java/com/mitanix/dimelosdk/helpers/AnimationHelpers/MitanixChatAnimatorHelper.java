package com.mitanix.dimelosdk.helpers.AnimationHelpers;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * Animations of the chat screen. The attachment footer counts as shown exactly when its
 * translationY is 0, and as hidden when it is translated down by its own height.
 */
public class MitanixChatAnimatorHelper {

    private static final long FOOTER_DURATION_MS = 200;
    private static final long SCALE_DURATION_MS = 100;

    /**
     * Slides the view up to translationY 0.
     *
     * @param view The footer to show.
     */
    public static void show(View view) {
        view.animate().cancel();
        view.animate()
                .translationY(0)
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(FOOTER_DURATION_MS)
                .start();
    }

    /**
     * Slides the view down by its height, so it ends below its normal position.
     *
     * @param view The footer to hide.
     */
    public static void hide(View view) {
        view.animate().cancel();
        view.animate()
                .translationY(view.getHeight())
                .setInterpolator(new AccelerateInterpolator())
                .setDuration(FOOTER_DURATION_MS)
                .start();
    }

    /**
     * Scales the view down to nothing, runs the given action (while the view is invisible) and
     * scales it back to its full size.
     *
     * @param view     The view to animate.
     * @param onHidden Run once the view is fully scaled down, may be null.
     */
    public static void scaleHideAndShow(final View view, final Runnable onHidden) {
        view.animate().cancel();
        view.animate()
                .scaleX(0f)
                .scaleY(0f)
                .setDuration(SCALE_DURATION_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        if (onHidden != null) {
                            onHidden.run();
                        }
                        view.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(SCALE_DURATION_MS)
                                .start();
                    }
                })
                .start();
    }
}
