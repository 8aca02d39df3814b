/*
 * Gates ViewPager's touch handling on one flag: when it is false, both intercepting and handling
 * touches return false before ViewPager sees them.
 */
package com.lorvavex.mybuskaki.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A view pager whose swiping can be turned off. Pages can still be changed in code, e.g. by the
 * tabs.
 */
public class CustomViewPager extends ViewPager {

    /**
     * Enabled by default; changing it affects only later touch events.
     */
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // with paging disabled, touches are left to the pages and never start a swipe
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false here before ViewPager runs means a gesture that began on a page is never
        // claimed by the pager.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
