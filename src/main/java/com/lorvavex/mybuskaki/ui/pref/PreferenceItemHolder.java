/*
 * Caches the child views of one preference row. They are looked up once when the row is inflated,
 * so rebinding a recycled row skips repeated findViewById searches. Each row layout has only some
 * of these ids, and findViewById returns null for the rest. PreferenceItem.setView reads only the
 * fields its type's layout provides.
 */
package com.lorvavex.mybuskaki.ui.pref;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.ui.views.GridView;

public class PreferenceItemHolder {
    public final View panel;
    public final TextView label;
    public final TextView subText;
    public final CheckBox checkBox;
    public final Spinner spinner;
    public final View updateContainer;
    public final Button updateButton;
    public final Button importButton;
    public final Button exportButton;
    public final ImageView arrow;
    public final GridView themes;

    /**
     * Called once for each inflated row by PreferenceListAdapter, which stores the holder as the
     * view's tag.
     */
    public PreferenceItemHolder(View view) {
        panel = view.findViewById(R.id.panel);
        label = view.findViewById(R.id.label);
        subText = view.findViewById(R.id.sub_text);
        checkBox = view.findViewById(R.id.checkbox);
        spinner = view.findViewById(R.id.spinner);
        updateContainer = view.findViewById(R.id.update_container);
        updateButton = view.findViewById(R.id.update_button);
        importButton = view.findViewById(R.id.import_button);
        exportButton = view.findViewById(R.id.export_button);
        arrow = view.findViewById(R.id.arrow);
        themes = view.findViewById(R.id.themes);
    }
}
