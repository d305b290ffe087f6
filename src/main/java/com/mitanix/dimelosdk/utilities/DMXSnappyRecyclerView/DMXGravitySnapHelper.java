/*
 * Snaps a RecyclerView with a LinearLayoutManager so that one item edge lines up with the list's
 * start or end edge. The edge is chosen once, from the gravity. After a fling,
 * findTargetSnapPosition turns the capped distance from calculateScrollDistance into a whole
 * number of items past the current snap view. When no position results, the list flings freely,
 * and the base SnapHelper later aligns an item from findSnapView using
 * calculateDistanceToFinalSnap. All distances come from getDistanceToSnapEdge, so the gravity and
 * padding settings apply the same way everywhere. attachToRecyclerView must run first, since the
 * cap reads the list size.
 */
package com.mitanix.dimelosdk.utilities.DMXSnappyRecyclerView;

import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;

/**
 * SnapHelper for a LinearLayoutManager that aligns the edge of an item with the same edge of the
 * list: the start edges for Gravity.START (also LEFT and TOP), the end edges for Gravity.END (also
 * RIGHT and BOTTOM). A fling moves by whole items, and its distance can be capped in px and/or as
 * a fraction of the list size.
 */
public class DMXGravitySnapHelper extends SnapHelper {
    /**
     * Marks a cap as unset; it is also compared against the float fraction.
     */
    private static final int NO_LIMIT = -1;

    /**
     * Fixed at construction: any gravity other than END, RIGHT or BOTTOM snaps to the start.
     */
    private final boolean mSnapToEnd;
    private boolean mSnapToPadding = false;
    private int mMaxFlingDistance = NO_LIMIT;
    private float mMaxFlingSizeFraction = NO_LIMIT;
    private RecyclerView mRecyclerView;
    /**
     * Cached by getHelper and recreated when the layout manager changes.
     */
    private OrientationHelper mHorizontalHelper;
    private OrientationHelper mVerticalHelper;

    public DMXGravitySnapHelper(int gravity) {
        mSnapToEnd = gravity == Gravity.END || gravity == Gravity.RIGHT || gravity == Gravity.BOTTOM;
    }

    /**
     * Caps the distance of a fling, in px.
     */
    public void setMaxFlingDistance(int maxFlingDistance) {
        mMaxFlingDistance = maxFlingDistance;
    }

    /**
     * Caps the distance of a fling to this fraction of the list width (or height when vertical).
     */
    public void setMaxFlingSizeFraction(float maxFlingSizeFraction) {
        mMaxFlingSizeFraction = maxFlingSizeFraction;
    }

    /**
     * When true, items snap to the list edge inside its padding instead of the list bounds.
     */
    public void setSnapToPadding(boolean snapToPadding) {
        mSnapToPadding = snapToPadding;
    }

    @Override
    public void attachToRecyclerView(@Nullable RecyclerView recyclerView) throws IllegalStateException {
        // Stored before super attaches, so calculateScrollDistance can read the list's size and
        // orientation.
        mRecyclerView = recyclerView;
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    public int[] calculateScrollDistance(int velocityX, int velocityY) {
        // super derives the distance that a fling at this velocity would travel.
        final int[] distance = super.calculateScrollDistance(velocityX, velocityY);
        if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
            final boolean horizontal = mRecyclerView.getLayoutManager().canScrollHorizontally();
            final int maxDistance = getMaxFlingDistance(horizontal ? mRecyclerView.getWidth() : mRecyclerView.getHeight());
            if (maxDistance != NO_LIMIT) {
                // Clamps both axes to plus or minus the max. With a 1000 px list, a 0.8 fraction
                // and a 600 px cap, the max is 600, and a 1500 px fling becomes 600.
                distance[0] = Math.max(-maxDistance, Math.min(maxDistance, distance[0]));
                distance[1] = Math.max(-maxDistance, Math.min(maxDistance, distance[1]));
            }
        }
        return distance;
    }

    @Nullable
    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        final int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = getDistanceToSnapEdge(targetView, getHelper(layoutManager));
        }
        if (layoutManager.canScrollVertically()) {
            out[1] = getDistanceToSnapEdge(targetView, getHelper(layoutManager));
        }
        // Only the scrolling axis gets a value; the other stays 0.
        return out;
    }

    /**
     * The child whose snapping edge is the closest to the list's snapping edge.
     */
    @Nullable
    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof LinearLayoutManager)) return null;
        final OrientationHelper helper = getHelper(layoutManager);
        View closestChild = null;
        int closestDistance = Integer.MAX_VALUE;
        // Only attached children are compared; with none, the result is null.
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            final View child = layoutManager.getChildAt(i);
            final int distance = Math.abs(getDistanceToSnapEdge(child, helper));
            // The strict comparison keeps the earlier child on a tie.
            if (distance < closestDistance) {
                closestDistance = distance;
                closestChild = child;
            }
        }
        return closestChild;
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        if (!(layoutManager instanceof LinearLayoutManager)) return RecyclerView.NO_POSITION;
        final int itemCount = layoutManager.getItemCount();
        final View snapView = findSnapView(layoutManager);
        if (itemCount == 0 || snapView == null) return RecyclerView.NO_POSITION;

        final OrientationHelper helper = getHelper(layoutManager);
        final int[] distances = calculateScrollDistance(velocityX, velocityY);
        final int flingDistance = layoutManager.canScrollHorizontally() ? distances[0] : distances[1];
        // No position tells SnapHelper not to take the fling; the list then scrolls on its own and
        // snaps once at rest.
        if (flingDistance == 0) return RecyclerView.NO_POSITION;

        // Sizes come from the snap view, so all items are treated as equally sized; the minimum of
        // 1 avoids dividing by zero.
        final int itemSize = Math.max(1, helper.getDecoratedMeasurement(snapView));
        // A fling of any length moves at least one item: 950 px with 300 px items gives
        // round(3.17) = 3.
        final int itemJump = Math.max(1, Math.round(Math.abs(flingDistance) / (float) itemSize));
        final int snapPosition = layoutManager.getPosition(snapView);
        // Positive when the item has not reached the snapping edge yet in the scroll direction.
        final int offset = getDistanceToSnapEdge(snapView, helper);
        int targetPosition;
        if (flingDistance > 0) {
            // A snap view that has not yet reached the edge already counts as one step: snap
            // position 5, jump 3 and offset 40 give 7.
            targetPosition = snapPosition + itemJump - (offset > 0 ? 1 : 0);
        } else {
            // Mirror case: a snap view already past the edge counts as one step backwards.
            targetPosition = snapPosition - itemJump + (offset < 0 ? 1 : 0);
        }
        // Clamped to the adapter range; a target of 12 with 10 items gives 9.
        return Math.max(0, Math.min(itemCount - 1, targetPosition));
    }

    /**
     * Signed distance to scroll so the child's snapping edge lands on the list's snapping edge.
     */
    private int getDistanceToSnapEdge(View child, OrientationHelper helper) {
        // Positive means the child's edge lies after the list's edge. For example, a decorated
        // start of 130 with 16 px of start padding and snapToPadding gives 114. Without padding,
        // the start edge is 0 while the end edge is getEnd().
        if (mSnapToEnd) {
            final int listEnd = mSnapToPadding ? helper.getEndAfterPadding() : helper.getEnd();
            return helper.getDecoratedEnd(child) - listEnd;
        }
        final int listStart = mSnapToPadding ? helper.getStartAfterPadding() : 0;
        return helper.getDecoratedStart(child) - listStart;
    }

    /**
     * The px cap of a fling for a list of the given size, or NO_LIMIT. When both caps are set,
     * the smaller one applies.
     */
    private int getMaxFlingDistance(int listSize) {
        int maxDistance = NO_LIMIT;
        if (mMaxFlingDistance != NO_LIMIT) {
            maxDistance = mMaxFlingDistance;
        }
        if (mMaxFlingSizeFraction != NO_LIMIT && listSize > 0) {
            // The fraction cap applies only once the list has a size, and is truncated: 1000 px ×
            // 0.55 gives 550.
            final int fractionDistance = (int) (listSize * mMaxFlingSizeFraction);
            maxDistance = maxDistance == NO_LIMIT ? fractionDistance : Math.min(maxDistance, fractionDistance);
        }
        return maxDistance;
    }

    private OrientationHelper getHelper(RecyclerView.LayoutManager layoutManager) {
        // A vertically scrolling layout manager gets the vertical helper; any other gets the
        // horizontal one.
        if (layoutManager.canScrollVertically()) {
            if (mVerticalHelper == null || mVerticalHelper.getLayoutManager() != layoutManager) {
                mVerticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
            }
            return mVerticalHelper;
        }
        if (mHorizontalHelper == null || mHorizontalHelper.getLayoutManager() != layoutManager) {
            mHorizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return mHorizontalHelper;
    }
}
