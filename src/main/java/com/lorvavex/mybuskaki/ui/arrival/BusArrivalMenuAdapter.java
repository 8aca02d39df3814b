/*
 * Feeds a fixed list of label-and-action rows to a popup's list view, reusing row views as the
 * list recycles them; the list is held as given and never changed here.
 */
package com.lorvavex.mybuskaki.ui.arrival;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvavex.mybuskaki.R;

import java.util.List;

/**
 * Displays the items of a popup menu. Tapping a row runs its item's action; the action itself
 * dismisses the popup.
 */
public class BusArrivalMenuAdapter extends BaseAdapter {

    private final Context context;
    private final List<PopupMenuItem> items;

    public BusArrivalMenuAdapter(Context context, List<PopupMenuItem> items) {

        this.context = context;
        this.items = items;
    }

    public int getCount() {

        return items.size();
    }

    public Object getItem(int position) {

        return items.get(position);
    }

    public long getItemId(int position) {

        // The position doubles as the id, since rows carry no id of their own.
        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {

        // The item is final, so the click lambda below captures this row's item rather than
        // whatever the position later holds.
        final PopupMenuItem item = items.get(position);
        // A row is inflated only when there is no recycled view to reuse; attaching to the parent
        // is left to the list.
        if (view == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_arrival_menu_item, parent, false);
        }
        final TextView label = view.findViewById(R.id.text);
        label.setText(item.getLabel());
        // The whole row responds to taps; recycled rows get the listener of their new item.
        view.setOnClickListener((view2) -> item.getAction().run());
        return view;
    }

    /**
     * One row of the popup menu: its label and the action run when it is tapped.
     */
    public static class PopupMenuItem {

        private final String label;
        private final Runnable action;

        /**
         * Neither label nor action is checked for null; a null action fails only when its row is
         * tapped.
         */
        public PopupMenuItem(String label, Runnable action) {

            this.label = label;
            this.action = action;
        }

        public String getLabel() {
            return label;
        }

        public Runnable getAction() {
            return action;
        }
    }
}
