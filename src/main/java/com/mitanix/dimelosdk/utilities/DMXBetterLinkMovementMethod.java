/*
 * Replaces LinkMovementMethod's tap handling for URL links so that a listener can take the URL
 * first. On a finger lift, findUrlSpan maps the touch point to a character offset in the
 * TextView's layout and looks for a URLSpan at that offset. When one is found, the listener is
 * asked first; if it is absent or declines, the span opens itself. Every other event, and any lift
 * outside a URL, goes to LinkMovementMethod unchanged. The listener is read on each lift, so it
 * can be swapped at any time.
 */
package com.mitanix.dimelosdk.utilities;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * LinkMovementMethod that hands taps on URL links to a listener first. Other clickable spans keep
 * the default LinkMovementMethod handling.
 */
public class DMXBetterLinkMovementMethod extends LinkMovementMethod {

    public interface OnLinkClickListener {
        /**
         * @param textView The TextView holding the link.
         * @param url      The URL of the tapped link.
         * @return true if the click was handled, false to let the link open the default way.
         */
        boolean onClick(TextView textView, String url);
    }

    /**
     * May stay null, in which case every URL tap opens through URLSpan.onClick.
     */
    private OnLinkClickListener mOnLinkClickListener;

    public static DMXBetterLinkMovementMethod newInstance() {
        return new DMXBetterLinkMovementMethod();
    }

    /**
     * @return This instance, for chaining.
     */
    public DMXBetterLinkMovementMethod setOnLinkClickListener(OnLinkClickListener onLinkClickListener) {
        mOnLinkClickListener = onLinkClickListener;
        return this;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only the lift is intercepted; the press still reaches super, which highlights the link
        // by selecting its text.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            final URLSpan urlSpan = findUrlSpan(widget, buffer, event);
            if (urlSpan != null) {
                // Clears that highlight, because super never sees this lift and so cannot clear
                // it.
                Selection.removeSelection(buffer);
                if (mOnLinkClickListener == null || !mOnLinkClickListener.onClick(widget, urlSpan.getURL())) {
                    urlSpan.onClick(widget);
                }
                // Consumed in both branches, so super does not click the span a second time.
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    /**
     * The URL span under the touch point, or null if the touch is not on a link.
     */
    private static URLSpan findUrlSpan(TextView widget, Spannable buffer, MotionEvent event) {
        final Layout layout = widget.getLayout();
        if (layout == null) return null;
        // Moves the touch from view coordinates to layout coordinates: x 120 with 16 px left
        // padding and no scroll gives 104.
        final int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        final int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        final int line = layout.getLineForVertical(y);
        // A touch beside the end of a line is not on the text of that line.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return null;
        final int offset = layout.getOffsetForHorizontal(line, x);
        final URLSpan[] spans = buffer.getSpans(offset, offset, URLSpan.class);
        // When URL spans overlap at the offset, the first one returned wins.
        return spans.length > 0 ? spans[0] : null;
    }
}
