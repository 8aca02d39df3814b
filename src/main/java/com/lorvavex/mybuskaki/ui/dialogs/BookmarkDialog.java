/*
 * Lets the user add, rename or remove a saved bookmark for one bus stop, then tells the caller
 * through OnBookmarkUpdateListener. The constructor loads the stop through Bookmark.get. Whether
 * the result is a Bookmark decides between edit mode, which offers rename and remove, and add
 * mode. onCreateView wires the title field and three buttons, onCreateDialog drops the title bar,
 * and onStart sizes the window once it exists.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.Bookmark;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.util.MetricHelper;

public class BookmarkDialog extends DialogFragment {

    /**
     * Called after a successful add, update or remove, once the dialog has been dismissed; the
     * cancel button never calls it.
     */
    private OnBookmarkUpdateListener listener;
    /**
     * Holds either a plain stop or a Bookmark; the instanceof check in onCreateView depends on
     * which one Bookmark.get returned.
     */
    private BusStop busStop;

    /**
     * Empty constructor for the fragment framework to re-create the dialog; it leaves listener and
     * busStop null.
     */
    public BookmarkDialog() {
    }

    public BookmarkDialog(String busStopId, OnBookmarkUpdateListener listener) {
        busStop = Bookmark.get(getContext(), busStopId);
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.dialog_bookmark, container, false);

        EditText titleEditText = rootView.findViewById(R.id.title);
        TextView busStopIdTextView = rootView.findViewById(R.id.bus_stop_id);
        TextView titleTextView = rootView.findViewById(R.id.message);
        Button updateButton = rootView.findViewById(R.id.update_button);
        Button removeButton = rootView.findViewById(R.id.remove_button);
        Button cancelButton = rootView.findViewById(R.id.cancel_button);

        // An existing bookmark starts with the update button disabled until the title actually
        // changes, while a new bookmark can be added straight away with the prefilled title.
        if (busStop instanceof Bookmark) {
            titleTextView.setText(getString(R.string.title_edit_bookmark));
            updateButton.setText(getString(R.string.action_update));
            updateButton.setEnabled(false);
            removeButton.setVisibility(View.VISIBLE);
        } else {
            titleTextView.setText(getString(R.string.title_add_bookmark));
            updateButton.setText(getString(R.string.action_add));
            removeButton.setVisibility(View.GONE);
        }
        titleEditText.setText(busStop.getTitle());
        busStopIdTextView.setText(busStop.getBusStopId());

        titleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // ignore
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // ignore
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The trimmed title must be non-empty and differ from the current one, so "  Home
                // " against a stored "Home" keeps the button disabled.
                String title = titleEditText.getText().toString().trim();
                updateButton.setEnabled(!title.isEmpty() && !title.equals(busStop.getTitle()));
            }
        });

        updateButton.setOnClickListener(v -> {
            // Saves a new Bookmark built from the stop and the trimmed title; addOrUpdate covers
            // both modes, so this one handler serves add and update.
            Bookmark.addOrUpdate(getContext(), new Bookmark(busStop,
                    titleEditText.getText().toString().trim()));
            // The dialog is dismissed before the listener runs, so the listener reacts with the
            // dialog already gone.
            dismiss();
            listener.onBookmarkUpdate();
        });

        removeButton.setOnClickListener(v -> {
            // Removes by stop id only; this button is visible only in edit mode.
            Bookmark.remove(getContext(), busStop.getBusStopId());
            dismiss();
            listener.onBookmarkUpdate();
        });

        cancelButton.setOnClickListener(v ->
                dismiss()
        );

        return rootView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the window content is set, which is why it happens here
        // before the view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();

        // During onStart() can set the layout params to match parent for the dialog.
        if (dialog != null) {
            // Full screen width and a fixed height of 220 dp converted to pixels; the window is
            // only sized in onStart, and the null check covers a missing dialog.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, MetricHelper.dipToPixel(getContext(), 220));
            // Clears the window's own background drawable, so only the inflated layout provides
            // the visible background.
            dialog.getWindow().setBackgroundDrawable(null);
        }
    }

    public interface OnBookmarkUpdateListener {
        void onBookmarkUpdate();
    }

}
