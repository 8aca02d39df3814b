/*
 * Renames a journey in a dialog: the text field starts with the current name, and the Rename
 * button is enabled only while the trimmed text differs from it. On Rename the dialog closes, the
 * Journey saves the name through setName with the context, and the listener gets the name the
 * journey then holds.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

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

public class RenameJourneyDialog extends DialogFragment {
    private Journey journey;
    private OnJourneyRenameListener listener;

    /**
     * No-argument constructor for framework re-creation; journey and listener are left null.
     */
    public RenameJourneyDialog() {
    }

    public RenameJourneyDialog(Journey journey, OnJourneyRenameListener listener) {
        this.listener = listener;
        this.journey = journey;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.dialog_rename_journey, container, false);

        EditText title = view.findViewById(R.id.title);
        Button renameButton = view.findViewById(R.id.rename_button);
        Button cancelButton = view.findViewById(R.id.cancel_button);

        title.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Leading and trailing whitespace is ignored, so adding only spaces around the
                // name does not enable Rename.
                String name = title.getText().toString().trim();
                renameButton.setEnabled(!name.equals(journey.getName()));
            }
        });
        // Setting the first text fires the watcher, which keeps Rename disabled because the text
        // equals the current name.
        title.setText(journey.getName());

        renameButton.setOnClickListener(v -> {
            dismiss();
            journey.setName(getContext(), title.getText().toString().trim());
            // Reads the name back after setName, so the listener gets what the journey stored
            // rather than the raw field text.
            listener.onJourneyRename(journey.getName());
        });
        renameButton.setEnabled(false);
        cancelButton.setOnClickListener(v -> dismiss());

        return view;
    }

    public interface OnJourneyRenameListener {
        void onJourneyRename(String title);
    }
}
