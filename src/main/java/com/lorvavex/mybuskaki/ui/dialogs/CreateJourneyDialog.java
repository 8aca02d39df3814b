/*
 * Collects a title and creates a journey from it. The create button is enabled only while the
 * trimmed title is non-empty. Pressing create dismisses the dialog, creates the journey through
 * Journey.createJourney and hands the new id to the listener, and cancel only dismisses.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.Journey;

/**
 * Dialog to create a new journey and return the journey id.
 */
@SuppressLint("ValidFragment")
public class CreateJourneyDialog extends DialogFragment {

    private OnJourneyCreateListener listener;

    /**
     * Leaves listener null; the listener constructor is the one that receives created ids.
     */
    public CreateJourneyDialog() {

    }

    public CreateJourneyDialog(OnJourneyCreateListener listener) {

        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        final View view = inflater.inflate(R.layout.dialog_create_journey, container, false);
        final EditText title = view.findViewById(R.id.title);
        final Button createButton = view.findViewById(R.id.create_button);
        final Button cancelButton = view.findViewById(R.id.cancel_button);

        title.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checked after every edit, so text of spaces only, such as "   ", trims to empty
                // and keeps the button disabled.
                createButton.setEnabled(!title.getText().toString().trim().equals(""));
            }
        });
        createButton.setOnClickListener((view1) -> {

            dismiss();
            // The title is trimmed again here, so the created journey's title has no spaces at
            // either end.
            final Journey journey = Journey.createJourney(getContext(), title.getText().toString().trim());
            listener.onJourneyCreate(journey.getId());
        });
        // Starts disabled because the title begins empty and the watcher only runs after the text
        // changes.
        createButton.setEnabled(false);
        cancelButton.setOnClickListener((view1) -> {
            dismiss();
        });

        return view;
    }

    /**
     * Journey create listener.
     */
    public interface OnJourneyCreateListener {

        /**
         * Receives the id of the journey just created.
         */
        void onJourneyCreate(String journeyId);
    }
}
