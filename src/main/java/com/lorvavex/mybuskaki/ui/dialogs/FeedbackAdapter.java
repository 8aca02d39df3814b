/*
 * Lists feedback questions as rows, and tapping a row's panel opens a FeedbackAnswerDialog for
 * that entry. The hosting fragment supplies the context used to inflate rows and the child
 * fragment manager used to show the answer dialog.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorvavex.mybuskaki.R;

import java.util.List;

/**
 * Displays a list of feedback in the feedback dialog.
 */
public class FeedbackAdapter extends BaseAdapter {

    private final Fragment fragment;
    private final Context context;
    private final List<Feedback> feedbacks;

    public FeedbackAdapter(Fragment fragment, List<Feedback> feedbacks) {

        this.fragment = fragment;
        // The context is read once at construction, so the fragment must already be attached; a
        // detached fragment gives null here.
        context = fragment.getContext();
        this.feedbacks = feedbacks;
    }

    public int getCount() {

        return feedbacks.size();
    }

    public Object getItem(int position) {

        return feedbacks.get(position);
    }

    public long getItemId(int position) {

        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {

        final Feedback item = feedbacks.get(position);
        if (view == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_feedback, parent, false);
        }
        final TextView question = view.findViewById(R.id.text);
        question.setText(item.getQuestion());
        final View panel = view.findViewById(R.id.panel);
        // The listener is reset on every bind, so a recycled row opens the answer for the item it
        // now shows.
        panel.setOnClickListener((view2) -> {

            FeedbackAnswerDialog feedbackAnswerDialog = new FeedbackAnswerDialog(item);
            // Shown through the child fragment manager, so the answer dialog belongs to the
            // hosting fragment; every entry uses the same tag.
            feedbackAnswerDialog.show(fragment.getChildFragmentManager(), "feedbackDialog");
        });
        return view;
    }
}
