/*
 * A static legend dialog fragment with no state: it inflates its layout, wires the close button to
 * dismiss, removes the title bar and sizes the window when it starts.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.util.MetricHelper;

/**
 * Explains the symbols and colours of the bus arrival timings. The legend itself is static and
 * lives entirely in the layout.
 */
@SuppressLint("ValidFragment")
public class LegendDialog extends DialogFragment {

    public LegendDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.dialog_legend, container, false);
        final Button closeButton = view.findViewById(R.id.close_button);
        // The close button is the only control wired in code; other ways of closing follow
        // DialogFragment's defaults.
        closeButton.setOnClickListener((view1) -> dismiss());

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the content view is added, so it is done as
        // the dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        // No dialog exists when the fragment is not shown as one, and then there is no window to
        // size.
        if (dialog != null) {

            // Full width, 500 dp tall converted to pixels; the legend scrolls inside.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, MetricHelper.dipToPixel(getContext(), 500));
            dialog.getWindow().setBackgroundDrawable(null);
        }
    }
}
