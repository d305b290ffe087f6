package com.mitanix.dimelosdk.utilities.DMXZoomageView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView showing its image fitted and centered, which the user can zoom with a pinch (up to
 * MAX_SCALE times) and pan with one finger. A double tap restores the fitted image.
 */
public class DMXZoomageView extends ImageView {
    private static final float MAX_SCALE = 4f;

    /**
     * Fits the drawable in the view.
     */
    private final Matrix mBaseMatrix = new Matrix();
    /**
     * User zoom and pan, applied after mBaseMatrix.
     */
    private final Matrix mZoomMatrix = new Matrix();
    private final Matrix mDrawMatrix = new Matrix();
    private final RectF mImageRect = new RectF();
    private final float[] mMatrixValues = new float[9];
    private final ScaleGestureDetector mScaleDetector;
    private final GestureDetector mGestureDetector;

    public DMXZoomageView(Context context) {
        this(context, null);
    }

    public DMXZoomageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                final float currentScale = getZoomScale();
                final float targetScale = Math.max(1f, Math.min(MAX_SCALE, currentScale * detector.getScaleFactor()));
                final float factor = targetScale / currentScale;
                // The image is drawn inside the padding, so the focus is moved into that space.
                mZoomMatrix.postScale(factor, factor,
                        detector.getFocusX() - getPaddingLeft(),
                        detector.getFocusY() - getPaddingTop());
                applyMatrix();
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                mZoomMatrix.postTranslate(-distanceX, -distanceY);
                applyMatrix();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                resetZoom();
                return true;
            }
        });
        resetZoom();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(event);
        }
        if (getParent() != null) {
            // While zoomed in, the parent must not steal the pan gesture.
            getParent().requestDisallowInterceptTouchEvent(getZoomScale() > 1f);
        }
        return true;
    }

    /**
     * Shows the whole image again, fitted and centered.
     */
    private void resetZoom() {
        // Called by the ImageView constructor before the fields are initialized.
        if (mZoomMatrix == null) return;
        mZoomMatrix.reset();
        mBaseMatrix.reset();
        final Drawable drawable = getDrawable();
        final int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        final int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            mBaseMatrix.setRectToRect(
                    new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight),
                    Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private float getZoomScale() {
        mZoomMatrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }

    /**
     * Keeps the image inside the view (centered along an axis where it is smaller than the view)
     * and shows it with the resulting matrix.
     */
    private void applyMatrix() {
        mDrawMatrix.set(mBaseMatrix);
        mDrawMatrix.postConcat(mZoomMatrix);
        final Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            mImageRect.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            mDrawMatrix.mapRect(mImageRect);
            final float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            final float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            final float dx = getCorrection(mImageRect.left, mImageRect.right, viewWidth);
            final float dy = getCorrection(mImageRect.top, mImageRect.bottom, viewHeight);
            if (dx != 0 || dy != 0) {
                mZoomMatrix.postTranslate(dx, dy);
                mDrawMatrix.postTranslate(dx, dy);
            }
        }
        setImageMatrix(mDrawMatrix);
    }

    /**
     * Offset to apply along one axis so the image [start, end] stays within [0, size].
     */
    private static float getCorrection(float start, float end, float size) {
        final float length = end - start;
        if (length <= size) {
            return (size - length) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < size) {
            return size - end;
        }
        return 0;
    }
}
