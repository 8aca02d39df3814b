/*
 * Wraps LinkMovementMethod's link handling in a catch, so a tap on a link whose target cannot be
 * started is logged instead of thrown; one shared instance serves every TextView.
 */
package com.lorvavex.mybuskaki.util;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A LinkMovementMethod that does not crash when a tapped link cannot be opened, for example when
 * no app handles its URL.
 */
public class SafeLinkMovementMethod extends LinkMovementMethod {

    private static SafeLinkMovementMethod instance;

    public static SafeLinkMovementMethod getInstance() {
        if (instance == null)
            instance = new SafeLinkMovementMethod();
        return instance;
    }

    @Override
    public boolean onTouchEvent(final TextView widget, final Spannable buffer, final MotionEvent event) {
        try {
            return super.onTouchEvent(widget, buffer, event);
        } catch (Exception e) {
            // e.g. ActivityNotFoundException
            Logger.error("#: error opening link: %s", e.getMessage());
            // True marks the touch as handled, so it is not passed on after the failed start.
            return true;
        }
    }
}
