/*
 * Converts dp sizes into pixels using the display density from the context's resources.
 */
package com.lorvavex.mybuskaki.util;

import android.content.Context;

public final class MetricHelper {

    /**
     * Convert density-independent pixels to pixels of the current screen. For example 250 dp
     * gives 500 px at density 2.0.
     *
     * @param context The context.
     * @param dp The size in dp.
     * @return The size in pixels, rounded.
     */
    public static int dipToPixel(final Context context, final int dp) {
        final float density = context.getResources().getDisplayMetrics().density;
        // Rounds half up: 3 dp at density 1.5 is 4.5, which gives 5 px.
        return Math.round(dp * density);
    }
}
