/*
 * Feeds PreferenceItem rows into a list view, inflating each row from the item's own layout and
 * leaving all binding to PreferenceItem.setView. Each item reports its own view type, so a
 * recycled row is only reused for an item with the same layout. The adapter works on its own
 * mutable copy of the list. The callback it passes to setView inserts or removes the theme-details
 * row after the picker, then notifies the list.
 */
package com.lorvavex.mybuskaki.ui.pref;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class PreferenceListAdapter extends BaseAdapter {

    private final List<PreferenceItem> list;
    private final AppCompatActivity activity;

    public PreferenceListAdapter(AppCompatActivity activity, List<PreferenceItem> list) {
        this.activity = activity;
        this.list = new ArrayList<>(list);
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
    public int getItemViewType(int position) {
        // This makes any convertView passed to getView come from the same layout as the item, so
        // the holder in its tag has the views the item needs.
        return list.get(position).getItemViewType();
    }

    @Override
    public int getViewTypeCount() {
        return PreferenceItem.getTotalItemViewTypes();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PreferenceItem item = list.get(position);

        if(convertView == null) {
            LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(item.getViewResourceId(), parent, false);
            // The holder is created only when a row is inflated, and is found again through the
            // tag when the row is recycled.
            convertView.setTag(new PreferenceItemHolder(convertView));
        }

        PreferenceItemHolder holder = (PreferenceItemHolder)convertView.getTag();
        item.setView(activity, holder, new PreferenceItem.PreferenceAdapterListener() {
            @Override
            public void refresh() {
                // Rebinds all visible rows, so a setting changed in one row shows up in any other
                // rows that depend on it.
                notifyDataSetChanged();
            }

            @Override
            public void onExpandItem() {
                // The details row goes directly below the picker at position + 1, and later rows
                // move down by one.
                list.add(position + 1, PreferenceItem.newThemePickerDetails(item));
                notifyDataSetChanged();
            }

            @Override
            public void onCollapseItem() {
                // Removes whatever row is at position + 1. That is the details row added on
                // expand, as long as no row was inserted or removed between them in the meantime.
                list.remove(position + 1);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }
}
