/*
 * Lets the user tick bus services at one stop. The services come from DataMall for the given stop
 * code, and the selection is held as a list of item keys. getView draws selected keys with a
 * visible checkmark and a plain plate, and draws the rest with a plate call that has an extra true
 * flag. A tap toggles the key and notifyDataSetChanged redraws all rows. selectAll, clearAll and
 * invertSelection rewrite the same key list, which getSelectedBusServiceNumbers hands back.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.ui.guide.busservice.BusServiceDisplayInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Displays a selectable list of bus services.
 */
public class BusServiceSelectionListAdapter extends BaseAdapter {

    private final Context context;
    private final List<BusServiceDisplayInfo> list;
    /**
     * Not final because invertSelection swaps in a new list object.
     */
    private List<String> selectedBusServiceNumbers;

    public BusServiceSelectionListAdapter(Context context, String busStopCode, List<String> selectedBusServiceNumbers) {

        this.context = context;
        this.list = BusServiceDisplayInfo.generateBusServiceDisplayInfo(DataMall.getBusServicesAtBusStopOrTerminal(context, busStopCode));
        // The keys are copied into a new ArrayList, so toggles never change the caller's list; a
        // null argument throws here.
        this.selectedBusServiceNumbers = new ArrayList<>(selectedBusServiceNumbers);
    }

    public int getCount() {

        return list.size();
    }

    public Object getItem(int position) {

        return list.get(position);
    }

    public long getItemId(int position) {

        return position;
    }

    public View getView(int position, View view, ViewGroup parent) {

        final BusServiceDisplayInfo item = list.get(position);
        if (view == null) {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.list_bus_service_selection, parent, false);
            // The holder is stored as the tag only when a row is inflated, so any recycled view
            // already carries one for the cast below.
            view.setTag(new BusServiceSelectionListHolder(view));
        }
        final BusServiceSelectionListHolder holder = (BusServiceSelectionListHolder) view.getTag();
        // contains is a linear scan by key; an item is drawn as selected whenever its key appears
        // anywhere in the list.
        if (selectedBusServiceNumbers.contains(item.getKey())) {
            holder.serviceNumberPlate.setBusService(item.getBusService(), item.isShowDestination(), item.isShowVisit());
            holder.selection.setVisibility(View.VISIBLE);
        } else {
            // This is the same call as the selected branch plus a trailing true, used only for
            // unselected services.
            holder.serviceNumberPlate.setBusService(item.getBusService(), item.isShowDestination(), item.isShowVisit(), true);
            holder.selection.setVisibility(View.GONE);
        }
        holder.serviceNumberPlate.setOnClickListener(view2 -> {

            // Example: with [A] selected, tapping A leaves [] and tapping B gives [A, B].
            if (selectedBusServiceNumbers.contains(item.getKey())) {
                selectedBusServiceNumbers.remove(item.getKey());
            } else {
                selectedBusServiceNumbers.add(item.getKey());
            }
            // Redraws every row so the checkmark and plate style match the new selection.
            notifyDataSetChanged();
        });

        return view;
    }

    public List<String> getSelectedBusServiceNumbers() {
        // Returns the live list, not a copy, so the caller sees later toggles. After
        // invertSelection this field points at a different list object.
        return selectedBusServiceNumbers;
    }

    public void selectAll() {

        // Clearing first keeps keys that were already selected from being added twice.
        selectedBusServiceNumbers.clear();
        for (BusServiceDisplayInfo item : list) {
            selectedBusServiceNumbers.add(item.getKey());
        }
        notifyDataSetChanged();
    }

    public void clearAll() {
        selectedBusServiceNumbers.clear();
        notifyDataSetChanged();
    }

    public void invertSelection() {

        // Builds a fresh list of each service key not currently selected, so selected keys that
        // match no service at this stop are dropped. Example: with services A, B and C and [A]
        // selected, the result is [B, C].
        List<String> inverted = new ArrayList<>();
        for (BusServiceDisplayInfo item : list) {
            if (!selectedBusServiceNumbers.contains(item.getKey())) {
                inverted.add(item.getKey());
            }
        }
        // Replacing the field means a list obtained earlier from getSelectedBusServiceNumbers no
        // longer follows the adapter.
        selectedBusServiceNumbers = inverted;
        notifyDataSetChanged();
    }
}
