/*
 * A ListView that, when its height is wrap_content, measures as tall as all of its rows instead of
 * being limited by the height its parent offers.
 */
package com.lorvavex.mybuskaki.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public final class ListView extends android.widget.ListView {

    public ListView(Context context) {
        super(context);
    }

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Integer.MAX_VALUE >> 2 fits in the size bits of a MeasureSpec, whose top two bits hold the
     * mode; fixed or match_parent heights keep the parent's spec.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // with wrap_content, measure all rows so the list takes its full height
        heightMeasureSpec = getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT ? MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST) : heightMeasureSpec;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
