/*
 * Shows long snackbar messages. String ids are resolved first, and every overload ends in the view
 * version. The activity overloads hop to the UI thread and use the activity's content view as the
 * anchor, so they can be called from background work. The view overloads must already run on the
 * main thread.
 */
package com.lorvavex.mybuskaki.util;

import android.app.Activity;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public final class SnackbarHelper {

    /**
     * Show a message at the bottom of the activity. It may be called from any thread; a null
     * activity shows nothing.
     *
     * @param activity The activity.
     * @param resId The string resource id of the message.
     */
    public static void show(final Activity activity, final int resId) {
        if (activity == null)
            return;
        // The string is read on the calling thread, before the hop to the UI thread.
        show(activity, activity.getString(resId));
    }

    /**
     * Show a message at the bottom of the activity. It may be called from any thread; a null
     * activity shows nothing.
     *
     * @param activity The activity.
     * @param message The message.
     */
    public static void show(final Activity activity, final String message) {
        if (activity == null)
            return;
        activity.runOnUiThread(() -> {
            // android.R.id.content is the root of the activity's layout; if it is not found, the
            // view overload receives null and does nothing.
            final View content = activity.findViewById(android.R.id.content);
            show(content, message);
        });
    }

    /**
     * Show a message at the bottom of the screen holding the view. Call it on the main thread; a
     * null view shows nothing.
     *
     * @param view Any view of the screen.
     * @param resId The string resource id of the message.
     */
    public static void show(final View view, final int resId) {
        if (view == null)
            return;
        show(view, view.getContext().getString(resId));
    }

    /**
     * Show a message at the bottom of the screen holding the view. Call it on the main thread; a
     * null view shows nothing.
     *
     * @param view Any view of the screen.
     * @param message The message.
     */
    public static void show(final View view, final String message) {
        if (view == null)
            return;
        try {
            // Snackbar.make walks up from the view to a suitable parent, so any view on the screen
            // works as the anchor.
            Snackbar.make(view, message, Snackbar.LENGTH_LONG).show();
        } catch (Exception e) {
            // e.g. the view is not attached to a window
            Logger.error("#: error showing message '%s': %s", message, e.getMessage());
        }
    }
}
