/*
 * An ImageView that masks its drawn image with the alpha of a shape drawable. The mask is rendered
 * once into an alpha-only bitmap at the view's size and then cached. Setting a new shape or a size
 * change drops the cache, and the next onDraw rebuilds it. Each draw combines the ImageView's own
 * drawing with the mask in an offscreen layer.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView whose content is clipped to a shape drawable (e.g. a rounded rectangle). The shape is
 * stretched to the view bounds and its alpha is used as a mask.
 */
public class DMXShapesImage extends ImageView {
    /**
     * DST_IN keeps the pixels already drawn only where the mask is opaque, scaling their alpha by
     * the mask's alpha.
     */
    private final Paint mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private Drawable mShapeDrawable;
    private Bitmap mMaskBitmap;

    public DMXShapesImage(Context context) {
        this(context, null);
    }

    public DMXShapesImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    /**
     * Sets the shape the image is clipped to, null to draw the image unclipped.
     */
    public void setShapeDrawable(Drawable shapeDrawable) {
        mShapeDrawable = shapeDrawable;
        // Drops the cached mask so that onDraw renders the new shape.
        mMaskBitmap = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The cached mask matches the old size, so it is rebuilt on the next draw.
        mMaskBitmap = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int width = getWidth();
        final int height = getHeight();
        // With no shape, or no area to allocate a bitmap for, plain ImageView drawing is used.
        if (mShapeDrawable == null || width == 0 || height == 0) {
            super.onDraw(canvas);
            return;
        }
        if (mMaskBitmap == null) {
            // The mask needs only alpha, which takes one byte per pixel.
            mMaskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
            final Canvas maskCanvas = new Canvas(mMaskBitmap);
            mShapeDrawable.setBounds(0, 0, width, height);
            mShapeDrawable.draw(maskCanvas);
        }
        // The image is drawn into an offscreen layer, then only the pixels covered by the shape
        // are kept.
        final int saveCount = canvas.saveLayer(0, 0, width, height, null);
        super.onDraw(canvas);
        // Outside the shape the mask alpha is 0, so those image pixels turn transparent;
        // anti-aliased shape edges give partial alpha.
        canvas.drawBitmap(mMaskBitmap, 0, 0, mMaskPaint);
        // Restoring composites the masked layer onto the view's canvas.
        canvas.restoreToCount(saveCount);
    }
}
