/*
 * Replaces a TextView's default link handling. When a finger lifts over a URLSpan, it reports the
 * span's text and URL to the listener and consumes the event. Every other touch goes to
 * LinkMovementMethod as usual.
 */
package my.ajax.com.utils;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Hands a tapped link to the listener, with the link's text and URL, instead of opening it.
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {

    public interface OnLinkClickListener {
        void onLinkClick(String title, String url);
    }

    private final OnLinkClickListener mListener;

    public CustomLinkMovementMethod(OnLinkClickListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Touch coordinates are made relative to the laid-out text by removing padding and
            // adding scroll. They are then mapped to a line and to a character offset within it.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                // When spans overlap at that offset, only the first one returned is reported.
                URLSpan link = links[0];
                mListener.onLinkClick(buffer.subSequence(buffer.getSpanStart(link), buffer.getSpanEnd(link)).toString(), link.getURL());
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
