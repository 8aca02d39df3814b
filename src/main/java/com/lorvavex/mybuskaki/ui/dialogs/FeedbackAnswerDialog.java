/*
 * Shows one Feedback entry's question and answer, with buttons chosen from its actions. The close
 * button is always shown. The action button is added when the entry has both an action name and a
 * Runnable, and the second button only when that primary action exists and the more-action pair is
 * also complete. Either action dismisses the dialog before it runs. onCreateDialog drops the title
 * bar and onStart sizes the window to full width and 500 dp high.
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
 * Displays feedback with an answer.
 */
@SuppressLint("ValidFragment")
public class FeedbackAnswerDialog extends DialogFragment {

    private Feedback feedback;

    /**
     * Leaves feedback null, but onCreateView reads it with no null check, so the Feedback
     * constructor is the one that supplies what the view needs.
     */
    public FeedbackAnswerDialog() {
    }

    public FeedbackAnswerDialog(Feedback feedback) {
        this.feedback = feedback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.dialog_feedback_answer, container, false);
        final TextView question = view.findViewById(R.id.feedback_question);
        question.setText(feedback.getQuestion());
        final TextView answer = view.findViewById(R.id.feedback_answer);
        answer.setText(feedback.getAnswer());

        final Button closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener((view1) -> dismiss());

        final Button actionButton = view.findViewById(R.id.action_button);
        final Button moreActionButton = view.findViewById(R.id.more_action_button);
        // Both the name and the Runnable must be non-null; either one alone counts as no action.
        if (feedback.getActionName() != null && feedback.getAction() != null) {
            actionButton.setOnClickListener((view1) -> {
                // Dismisses first and then runs the action, so the action starts while this dialog
                // is closing.
                dismiss();
                feedback.getAction().run();
            });
            // When an action is offered, the close button is labelled as cancel.
            closeButton.setText(getString(R.string.action_cancel));
            actionButton.setText(feedback.getActionName());
            actionButton.setVisibility(View.VISIBLE);

            // This check sits only inside the primary branch, so a more-action without a primary
            // action is never shown.
            if (feedback.getMoreActionName() != null && feedback.getMoreAction() != null) {
                moreActionButton.setOnClickListener((view1) -> {
                    dismiss();
                    feedback.getMoreAction().run();
                });
                moreActionButton.setText(feedback.getMoreActionName());
                moreActionButton.setVisibility(View.VISIBLE);
            } else {
                moreActionButton.setVisibility(View.GONE);
            }
        } else {
            // With no action, the single button is labelled close and both action buttons are
            // hidden.
            closeButton.setText(getString(R.string.action_close));
            actionButton.setVisibility(View.GONE);
            moreActionButton.setVisibility(View.GONE);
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

            // Full width and 500 dp high, converted to pixels through MetricHelper.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, MetricHelper.dipToPixel(getContext(), 500));
            dialog.getWindow().setBackgroundDrawable(null);
        }
    }
}
