/*
 * Applies a fixed Typeface to the text it spans, both when the text is drawn and when it is
 * measured.
 */
package com.mitanix.dimelosdk.utilities;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Span drawing and measuring its text with the given Typeface.
 */
public class DMXCustomTypefaceSpan extends MetricAffectingSpan {
    private final Typeface mTypeface;

    public DMXCustomTypefaceSpan(Typeface typeface) {
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }

    /**
     * Measuring with the same typeface keeps line widths in step with the glyphs drawn; otherwise
     * the text would wrap by the wrong widths.
     */
    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(mTypeface);
    }
}
