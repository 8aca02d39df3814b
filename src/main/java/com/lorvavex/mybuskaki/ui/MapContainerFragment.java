/*
 * A FrameLayout that, on every touch event it dispatches, asks its parents not to intercept the
 * touch stream and then hands the event on to its children, so drags inside it reach the map and
 * are not taken by an enclosing scrolling container.
 */
package com.lorvavex.mybuskaki.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapContainerFragment extends FrameLayout {

    public MapContainerFragment(Context context) {
        super(context);
    }

    public MapContainerFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapContainerFragment(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MapContainerFragment(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Set on every dispatch rather than once, because a ViewGroup clears the disallow flag
     * whenever a new gesture starts.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Enables touch on map
        requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(event);
    }
}
