/*
 * Inflates the bookmark layout into itself as a compound view with no behaviour of its own.
 */
package com.lorvavex.mybuskaki.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.lorvavex.mybuskaki.R;

public class BookmarkView extends RelativeLayout {
    /**
     * Assigned in every constructor before createView runs, because createView reads it to get the
     * inflater.
     */
    private final Context context;

    public BookmarkView(Context context) {
        super(context);

        this.context = context;

        createView();
    }

    public BookmarkView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        createView();
    }

    public BookmarkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        createView();
    }

    public void createView() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.view_bookmark, this);
    }
}
