/*
 * Describes one row of the preferences list as a tagged value. A type constant chooses the layout,
 * which fields are used, and how setView binds them into a PreferenceItemHolder. Items are created
 * only through the static factories, and each factory sets the type plus the fields that type
 * reads. The nested interfaces let the settings screen supply current values and receive changes.
 * PreferenceAdapterListener lets an item ask the list adapter to redraw, or to insert and remove
 * the theme-details row beneath a theme picker.
 */
package com.lorvavex.mybuskaki.ui.pref;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.domain.ThemeManager;
import com.lorvavex.mybuskaki.ui.dialogs.UpdateDatabaseDialog;
import com.lorvavex.mybuskaki.util.PackageHelper;

import java.util.List;

public class PreferenceItem {
    /**
     * The types run from 1 to 10. getItemViewType maps them to 0 to 9, and getTotalItemViewTypes
     * must equal how many there are.
     */
    public final static int HEADER = 1;
    public final static int LABEL = 2;
    public final static int ACTION = 3;
    public final static int CHECKBOX = 4;
    public final static int SPINNER = 5;
    public final static int THEME_PICKER = 6;
    public final static int THEME_PICKER_DETAILS = 7;
    public final static int APP = 8;
    public final static int DATABASE = 9;
    public final static int IMPORT_EXPORT = 10;

    private int type;
    private String label;
    private String subText;
    private Runnable action;
    private CheckBoxListener checkBoxListener;
    private SpinnerListener spinnerListener;
    /**
     * Kept on the item rather than the view, so the picker's open or closed state survives row
     * recycling; only the THEME_PICKER click handler flips it.
     */
    private boolean expanded;
    private ThemeSelectListener themeSelectListener;
    /**
     * Read only for APP and DATABASE rows, where it decides whether the update button is shown.
     */
    private boolean updateAvailable;
    private Runnable importAction;
    private Runnable exportAction;

    public interface PreferenceAdapterListener {
        void refresh();
        void onExpandItem();
        void onCollapseItem();
    }

    public interface ThemeSelectListener {
        void setTheme(String themeName);
        List<String> getThemes();
    }

    /**
     * When setPosition returns true, setView asks the adapter to refresh, so every visible row is
     * rebound with fresh values.
     */
    public interface SpinnerListener {
        List<String> getOptions();
        boolean setPosition(int position);
        int getPosition();
    }

    /**
     * setValue's result works the same way: true triggers a refresh of the whole list.
     */
    public interface CheckBoxListener {
        boolean getValue();
        boolean setValue(boolean value);
    }

    public int getItemViewType() {
        // Example: HEADER (1) maps to view type 0 and IMPORT_EXPORT (10) maps to 9, inside the 0
        // to getViewTypeCount()-1 range the list requires.
        return type - 1;
    }

    public static int getTotalItemViewTypes() {
        // This must match the number of type constants; a new type needs this raised, or its view
        // type would fall outside the allowed range.
        return 10;
    }

    public int getViewResourceId() {
        switch(type) {
            case HEADER:
                return R.layout.list_pref_header;
            case LABEL:
                return R.layout.list_pref_label;
            case ACTION:
                return R.layout.list_pref_action;
            case CHECKBOX:
                return R.layout.list_pref_checkbox;
            case SPINNER:
                return R.layout.list_pref_spinner;
            case THEME_PICKER:
                return R.layout.list_pref_theme_picker;
            case THEME_PICKER_DETAILS:
                return R.layout.list_pref_theme_picker_details;
            case APP:
                return R.layout.list_pref_app;
            case DATABASE:
                return R.layout.list_pref_database;
            case IMPORT_EXPORT:
                return R.layout.list_pref_import_export;
            default:
                // Never reached through the factories, because each one sets one of the listed
                // types.
                return 0;
        }
    }

    /**
     * Private, so every item comes from a factory with its type set; an unset type of 0 would give
     * view type -1.
     */
    private PreferenceItem() {
    }

    public static PreferenceItem newHeader(String label) {
        PreferenceItem item = new PreferenceItem();
        item.type = HEADER;
        item.label = label;
        return item;
    }

    public static PreferenceItem newLabel(String label) {
        PreferenceItem item = new PreferenceItem();
        item.type = LABEL;
        item.label = label;
        return item;
    }

    public static PreferenceItem newAction(String label, Runnable action) {
        PreferenceItem item = new PreferenceItem();
        item.type = ACTION;
        item.label = label;
        item.action = action;
        return item;
    }

    public static PreferenceItem newCheckbox(String label, String sub, CheckBoxListener listener) {
        PreferenceItem item = new PreferenceItem();
        item.type = CHECKBOX;
        item.label = label;
        item.subText = sub;
        item.checkBoxListener = listener;
        return item;
    }

    public static PreferenceItem newSpinner(String label, SpinnerListener listener) {
        PreferenceItem item = new PreferenceItem();
        item.type = SPINNER;
        item.label = label;
        item.spinnerListener = listener;
        return item;
    }

    public static PreferenceItem newThemePicker(String label, ThemeSelectListener listener) {
        PreferenceItem item = new PreferenceItem();
        item.type = THEME_PICKER;
        item.label = label;
        item.expanded = false;
        item.themeSelectListener = listener;
        return item;
    }

    /**
     * The details row has no label and shares the picker's listener, so a theme chosen in its grid
     * goes to the same handler.
     */
    public static PreferenceItem newThemePickerDetails(PreferenceItem item) {
        PreferenceItem details = new PreferenceItem();
        details.type = THEME_PICKER_DETAILS;
        details.themeSelectListener = item.themeSelectListener;
        return details;
    }

    /**
     * For APP and DATABASE rows, the label field carries the version text shown in the row.
     */
    public static PreferenceItem newApp(String version, boolean updateAvailable) {
        PreferenceItem item = new PreferenceItem();
        item.type = APP;
        item.label = version;
        item.updateAvailable = updateAvailable;
        return item;
    }

    public static PreferenceItem newDatabase(String version, boolean updateAvailable) {
        PreferenceItem item = new PreferenceItem();
        item.type = DATABASE;
        item.label = version;
        item.updateAvailable = updateAvailable;
        return item;
    }

    public static PreferenceItem newImportExport(String hint, Runnable importAction, Runnable exportAction) {
        PreferenceItem item = new PreferenceItem();
        item.type = IMPORT_EXPORT;
        item.label = hint;
        item.importAction = importAction;
        item.exportAction = exportAction;
        return item;
    }

    /**
     * Reads only the holder views that this type's layout contains; the holder's other fields may
     * be null. The holder must therefore come from a view inflated for this item's own type.
     */
    public void setView(AppCompatActivity activity, PreferenceItemHolder holder, PreferenceAdapterListener listener) {
        switch(type) {
            case HEADER:
            case LABEL:
                holder.label.setText(label);
                break;
            case ACTION:
                holder.label.setText(label);
                holder.panel.setOnClickListener(view -> action.run());
                break;
            case CHECKBOX:
                holder.checkBox.setText(label);
                holder.subText.setText(subText);
                // The old listener is removed before setChecked. Otherwise, restoring this item's
                // value on a recycled checkbox would fire the previous item's listener and change
                // its setting.
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.checkBox.setChecked(checkBoxListener.getValue());
                holder.checkBox.setOnCheckedChangeListener((view, isChecked) -> {
                    // Only a real change is passed to setValue; a bind that sets the same value
                    // does not write it back.
                    if(isChecked != checkBoxListener.getValue()) {
                        if(checkBoxListener.setValue(isChecked)) {
                            listener.refresh();
                        }
                    }
                });
                break;
            case SPINNER:
                holder.label.setText(label);
                holder.spinner.setAdapter(new ArrayAdapter<>(holder.panel.getContext(), R.layout.list_pref_spinner_item, spinnerListener.getOptions()));
                // The selection is set before the listener, but a spinner can still report an
                // initial selection later. The check below keeps that from being saved as a
                // change.
                holder.spinner.setSelection(spinnerListener.getPosition());
                holder.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                        // A callback for the position already stored is ignored, so refreshes and
                        // the initial selection do not call setPosition.
                        if(spinnerListener.getPosition() != position) {
                            if(spinnerListener.setPosition(position)) {
                                listener.refresh();
                            }
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                break;
            case THEME_PICKER:
                holder.label.setText(label);
                holder.panel.setOnClickListener(view -> {
                    // Each tap flips the state. The arrow image follows it, and the adapter
                    // inserts or removes the details row directly after this one.
                    expanded = !expanded;
                    if (expanded) {
                        holder.arrow.setImageResource(ThemeManager.resolveResourceId(view.getContext(), R.attr.icon_arrow_up));
                        listener.onExpandItem();
                    } else {
                        holder.arrow.setImageResource(ThemeManager.resolveResourceId(view.getContext(), R.attr.icon_arrow_down));
                        listener.onCollapseItem();
                    }
                });
                // The panel shows a sample of the theme currently saved in preferences.
                ThemeManager.setThemeSampleView(holder.panel, Preferences.getTheme(activity));
                break;
            case THEME_PICKER_DETAILS:
                // A new grid adapter is built on every bind, listing the themes from the shared
                // listener.
                holder.themes.setAdapter(new ThemeListAdapter(holder.panel.getContext(), themeSelectListener));
                break;
            case APP:
                holder.label.setText(label);
                if (updateAvailable) {
                    // The store listener is set only when an update exists. In the other case the
                    // container is hidden, so any old listener on a recycled button cannot be
                    // tapped.
                    holder.updateButton.setOnClickListener(view -> PackageHelper.openStore(activity));
                    holder.updateContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.updateContainer.setVisibility(View.GONE);
                }
                break;
            case DATABASE:
                holder.label.setText(label);
                if (updateAvailable) {
                    holder.updateButton.setOnClickListener(view -> {
                        UpdateDatabaseDialog dialog = new UpdateDatabaseDialog();
                        // Same download dialog as a notice's update_database action, made
                        // non-cancelable in the same way.
                        dialog.setCancelable(false);
                        dialog.beginDownload(activity, activity.getSupportFragmentManager(), "updateDatabaseDialog");
                    });
                    holder.updateContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.updateContainer.setVisibility(View.GONE);
                }
                break;
            case IMPORT_EXPORT:
                holder.label.setText(label);
                // Each button runs its own Runnable, given when the item was created.
                holder.importButton.setOnClickListener(view -> importAction.run());
                holder.exportButton.setOnClickListener(view -> exportAction.run());
                break;
        }
    }
}
