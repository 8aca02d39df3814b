/*
 * Presents a fixed list of feedback questions in a full-width dialog 560 dp high. Tapping an entry
 * in FeedbackAdapter opens its answer in FeedbackAnswerDialog. generateFeedbacks builds eight
 * entries from string resources and attaches actions: sending a feedback email, opening power
 * settings, and sharing or rating the app. emailFeedback fills the email body with a fixed version
 * string, the bus info database date, the OS release and the device name.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.util.DBHelper;
import com.lorvavex.mybuskaki.util.MetricHelper;
import com.lorvavex.mybuskaki.util.PackageHelper;
import com.lorvavex.mybuskaki.util.PowerHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Feedback and Contact Developer.
 */
@SuppressLint("ValidFragment")
public class FeedbackDialog extends DialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.dialog_feedback, container, false);
        final ListView feedbackItems = view.findViewById(R.id.feedback_items);
        // Passing this fragment lets the adapter show answer dialogs through its child fragment
        // manager; the entries are rebuilt each time the view is created.
        feedbackItems.setAdapter(new FeedbackAdapter(this, generateFeedbacks()));
        final Button closeButton = view.findViewById(R.id.close_button);
        closeButton.setOnClickListener((view1) -> dismiss());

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

            // 560 dp is converted to pixels through MetricHelper; the width fills the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, MetricHelper.dipToPixel(getContext(), 560));
            dialog.getWindow().setBackgroundDrawable(null);
        }
    }

    /**
     * The order of adds is the display order. The first three entries have an answer only, so
     * their answer dialog shows just a close button.
     */
    private List<Feedback> generateFeedbacks() {

        ArrayList<Feedback> feedbacks = new ArrayList<>();
        feedbacks.add(new Feedback(getString(R.string.feedback_qn_inaccurate_timing), getString(R.string.feedback_ans_inaccurate_timing)));
        feedbacks.add(new Feedback(getString(R.string.feedback_qn_inaccurate_location), getString(R.string.feedback_ans_inaccurate_location)));
        feedbacks.add(new Feedback(getString(R.string.feedback_qn_inaccurate_nearest_stop), getString(R.string.feedback_ans_inaccurate_nearest_stop)));
        // The incorrect bus info and new feature entries both reach emailFeedback through a method
        // reference.
        feedbacks.add(new Feedback(getString(R.string.feedback_qn_incorrect_bus_info), getString(R.string.feedback_ans_incorrect_bus_info), getString(R.string.action_email), this::emailFeedback));
        // The alert and tracking entries share the same settings action but show different answer
        // messages.
        feedbacks.add(new Feedback(getString(R.string.feedback_qn_alert_not_working), getString(R.string.msg_power_optimizations_alert), getString(R.string.action_settings), () -> PowerHelper.openSettings(getContext())));
        feedbacks.add(new Feedback(getString(R.string.feedback_qn_track_not_working), getString(R.string.msg_power_optimizations_track), getString(R.string.action_settings), () -> PowerHelper.openSettings(getContext())));
        feedbacks.add(new Feedback(getString(R.string.feedback_qn_new_feature_or_bugs), getString(R.string.feedback_ans_new_feature_or_bugs), getString(R.string.action_email), this::emailFeedback));
        // The only entry with two actions: share is the primary button and rate is the second.
        // getActivity is called when a button is tapped, not when the list is built.
        feedbacks.add(new Feedback(getString(R.string.feedback_qn_rating), getString(R.string.feedback_ans_rating), getString(R.string.action_share), () -> PackageHelper.shareApp(getActivity()), getString(R.string.action_rate), () -> PackageHelper.rateApp(getActivity())));

        return feedbacks;
    }

    /**
     * Runs from the answer dialog after it has dismissed itself; getContext is read at that point.
     */
    private void emailFeedback() {

        final Context context = getContext();
        // The body format receives, in order, the fixed version string, the bus info database date
        // formatted as day, short month name and four-digit year, Build.VERSION.RELEASE, and the
        // device name from PackageHelper.
        PackageHelper.sendEmail(
                context,
                context.getString(R.string.feedback_email),
                context.getString(R.string.feedback_subject),
                String.format(context.getString(R.string.feedback_message), "1.3.0", new SimpleDateFormat("d MMM yyyy").format(DBHelper.getBusInfoDatabaseDate(context)), Build.VERSION.RELEASE, PackageHelper.getDeviceName()),
                context.getString(R.string.action_email_via)
        );
    }
}
