/*
 * Asks the user to confirm an action. It shows a message with a confirm button and, when the
 * fragment is cancelable, a cancel button. The constructors set the message, the Runnable to run
 * on confirm, an optional confirm label and an optional height in dp. Confirm runs the Runnable if
 * there is one and then dismisses; cancel only dismisses. onCreateDialog removes the title and
 * onStart sizes the window to full width at the chosen height.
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
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.util.MetricHelper;

/**
 * Dialog to request user to confirm an action.
 */
@SuppressLint("ValidFragment")
public class ConfirmationDialog extends DialogFragment {

    private String message;
    private Runnable onConfirm;
    /**
     * Window height in dp, converted to pixels in onStart; it is 160 unless a constructor sets it.
     */
    private int height = 160;
    /**
     * When null, the confirm button keeps the label from its layout.
     */
    private String actionText;

    /**
     * Leaves message and onConfirm null, which gives an empty message and a confirm button that
     * only dismisses.
     */
    public ConfirmationDialog() {
    }

    public ConfirmationDialog(String message, Runnable onConfirm) {
        this.message = message;
        this.onConfirm = onConfirm;
    }

    public ConfirmationDialog(String message, String actionText, Runnable onConfirm) {
        this.message = message;
        this.onConfirm = onConfirm;
        this.actionText = actionText;
    }

    public ConfirmationDialog(String message, Runnable onConfirm, int height) {
        this.message = message;
        this.onConfirm = onConfirm;
        this.height = height;
    }

    public ConfirmationDialog(String message, String actionText, Runnable onConfirm, int height) {
        this.message = message;
        this.onConfirm = onConfirm;
        this.actionText = actionText;
        this.height = height;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.dialog_confirmation, container, false);
        final TextView messageText = view.findViewById(R.id.message);
        messageText.setText(message);
        final Button confirmButton = view.findViewById(R.id.confirm_button);
        if (actionText != null) {
            confirmButton.setText(actionText);
        }
        confirmButton.setOnClickListener((view1) -> {

            // The action runs before dismiss, while the dialog is still showing.
            if (onConfirm != null) {
                onConfirm.run();
            }
            dismiss();
        });
        final Button cancelButton = view.findViewById(R.id.cancel_button);
        // isCancelable reflects setCancelable on this fragment, so setCancelable(false) before the
        // view is created hides the cancel button.
        if (isCancelable()) {
            cancelButton.setOnClickListener((view1) -> {
                this.dismiss();
            });
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null) {

            // height is in dp; for example, the default 160 dp becomes the window height in pixels
            // on the current screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, MetricHelper.dipToPixel(getContext(), height));
            dialog.getWindow().setBackgroundDrawable(null);
        }
    }
}
