/*
 * A dialog fragment that lists the given notices through NoticesAdapter, with a close button, no
 * title bar and a fixed-size window. The data comes only from the two-argument constructor and is
 * not saved to the fragment's arguments or state.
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
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.Notice;
import com.lorvavex.mybuskaki.ui.notices.NoticesAdapter;
import com.lorvavex.mybuskaki.util.MetricHelper;

import java.util.List;

/**
 * Pops up the new notices. The caller makes it non-cancelable, so it is closed only through its
 * close button.
 */
@SuppressLint("ValidFragment")
public class NoticesDialog extends DialogFragment {

    /**
     * Both are null when built with the no-argument constructor; the list is then left empty.
     */
    private AppCompatActivity activity;
    private List<Notice> notices;

    /**
     * Android recreates fragments through this constructor, for example after a configuration
     * change, and then the dialog shows an empty list.
     */
    public NoticesDialog() {
    }

    public NoticesDialog(AppCompatActivity activity, List<Notice> notices) {
        this.activity = activity;
        this.notices = notices;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.dialog_notices, container, false);
        // The adapter is set only when both values are present; otherwise the list view has no
        // adapter and shows no rows.
        if (activity != null && notices != null) {
            final ListView noticeList = view.findViewById(R.id.notices);
            noticeList.setAdapter(new NoticesAdapter(activity, notices));
        }
        final Button closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener((view1) -> dismiss());

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must precede the content view, so the title bar is removed while the
        // dialog is being built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        // The window can only be sized once the dialog exists; it is null when the fragment is not
        // shown as a dialog.
        if (dialog != null) {

            // Full width, 500 dp tall converted to pixels.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, MetricHelper.dipToPixel(getContext(), 500));
            dialog.getWindow().setBackgroundDrawable(null);
        }
    }
}
