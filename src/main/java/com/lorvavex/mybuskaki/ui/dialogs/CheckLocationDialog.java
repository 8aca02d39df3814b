/*
 * A borderless progress dialog fragment: onCreateView inflates its fixed layout, onCreateDialog
 * drops the title bar and onStart sizes the window. Its dismiss is overridden so that it may be
 * called from any thread.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.util.MetricHelper;

/**
 * Shows progress while the current location is being checked. LocationManager shows it for
 * one-time location requests and dismisses it when a location arrives or the request times out.
 */
@SuppressLint("ValidFragment")
public class CheckLocationDialog extends DialogFragment {

    public CheckLocationDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        return inflater.inflate(R.layout.dialog_check_location, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must come before the dialog's content is set, which is why it is done
        // here rather than after the view is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        // getDialog is null when the fragment is shown embedded instead of as a dialog, so the
        // window is only sized when one exists.
        if (dialog != null) {

            // Full width, 120 dp tall converted to pixels.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, MetricHelper.dipToPixel(getContext(), 120));
            // Removing the background lets the layout's own drawing show, without the default
            // dialog frame.
            dialog.getWindow().setBackgroundDrawable(null);
        }
    }

    /**
     * LocationManager may dismiss from its timer thread, right after show, or after the activity
     * has paused. The dismissal is therefore posted to the main thread, where the show transaction
     * has already run, and allows state loss. A dialog no longer added is left alone.
     */
    @Override
    public void dismiss() {
        // Nothing runs synchronously: the check and the dismissal wait until the main looper
        // reaches the posted task.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isAdded()) {
                dismissAllowingStateLoss();
            }
        });
    }
}
