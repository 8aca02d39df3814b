/*
 * Extends the platform grid so that, when its layout height is wrap_content, it measures tall
 * enough to lay out every row instead of limiting the height; other heights measure as usual.
 */
package com.lorvavex.mybuskaki.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public final class GridView extends android.widget.GridView {
    public GridView(Context context) {
        super(context);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mSpec = heightMeasureSpec;

        // with wrap_content height, measure tall enough to show every row
        if (getLayoutParams().height == RelativeLayout.LayoutParams.WRAP_CONTENT) {
            // The top two bits of a MeasureSpec hold the mode, so shifting right by two keeps this
            // very large size within the bits reserved for the size.
            mSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthMeasureSpec, mSpec);
    }
}
