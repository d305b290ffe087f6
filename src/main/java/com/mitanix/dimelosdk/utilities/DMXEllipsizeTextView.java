/*
 * A TextView that recomputes maxLines on each measure from the height its parent offers. The text
 * thus fills the box, and the END ellipsis set at construction marks where it was cut. A height
 * spec without a limit leaves maxLines as it was.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Multi-line TextView that shows as many lines as fit in the height it is given and ellipsizes
 * the last of them at the end.
 */
public class DMXEllipsizeTextView extends TextView {

    public DMXEllipsizeTextView(Context context) {
        this(context, null);
    }

    public DMXEllipsizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEllipsize(TextUtils.TruncateAt.END);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The line limit depends only on the height offered by the parent, so it does not change
        // between two measures with the same spec.
        if (View.MeasureSpec.getMode(heightMeasureSpec) != View.MeasureSpec.UNSPECIFIED && getLineHeight() > 0) {
            // Only the content box counts: a 200 px spec with 20 px of compound padding and 50 px
            // lines gives 180 / 50 = 3 lines.
            final int availableHeight = View.MeasureSpec.getSize(heightMeasureSpec)
                    - getCompoundPaddingTop() - getCompoundPaddingBottom();
            // At least one line, so a box shorter than one line still shows an ellipsized first
            // line.
            final int fittingLines = Math.max(1, availableHeight / getLineHeight());
            // setMaxLines requests a new layout, so it is only called when the value changes.
            if (getMaxLines() != fittingLines) {
                setMaxLines(fittingLines);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
