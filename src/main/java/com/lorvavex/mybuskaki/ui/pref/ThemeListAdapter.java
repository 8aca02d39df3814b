/*
 * Lists theme names taken from a ThemeSelectListener, drawing each row as a sample of its theme
 * and passing the tapped name back to the listener's setTheme.
 */
package com.lorvavex.mybuskaki.ui.pref;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.ThemeManager;

import java.util.ArrayList;
import java.util.List;

public class ThemeListAdapter extends BaseAdapter {
    private final Context context;
    private final List<String> list;
    private final PreferenceItem.ThemeSelectListener listener;

    public ThemeListAdapter(Context context, PreferenceItem.ThemeSelectListener listener) {
        this.context = context;
        list = new ArrayList<>();

        this.listener = listener;
        // With a null listener the list stays empty and taps do nothing.
        if (listener != null) {
            list.addAll(listener.getThemes());
        }
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        var theme = list.get(position);
        // Recycled rows are reused, so the sample and click handler are set again on every call; a
        // reused row never keeps its previous theme.
        if (convertView == null) {
            var inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_pref_theme_picker_item, parent, false);
        }

        ThemeManager.setThemeSampleView(convertView, theme);

        convertView.findViewById(R.id.clickable).setOnClickListener(view -> {
            if (listener != null) {
                listener.setTheme(theme);
            }
        });

        return convertView;
    }
}
