/*
 * Shows the saved journey tracker history as list rows and lets the user pin, unpin or pick an
 * entry. The constructor fills the row cache from JourneyTrackerHistory through reload. getView
 * builds each row from that cache: it looks up the bus service and stops through DataMall to write
 * one or two text lines, and it sets the pin icon. The pin and row click handlers first write to
 * the history store, then notify the listener, then call reload. reload refetches every entry and
 * asks the list view to redraw, so each row is rebuilt from stored data after a change.
 */
package com.lorvavex.mybuskaki.ui.track.tracklist;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.ThemeManager;
import com.lorvavex.mybuskaki.track.JourneyTrackerHistory;
import com.lorvavex.mybuskaki.track.JourneyTrackerInfo;
import com.lorvavex.mybuskaki.ui.views.BusPlateView;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.SnackbarHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * TrackHistoryListAdapter
 *
 * Support class for implementation of list adapter for Journey tracker history, providing support for setting pin, or
 * triggering selection of selected item for tracking.
 */
public class TrackHistoryListAdapter extends BaseAdapter {

    /**
     * Callbacks into the hosting screen. onHistorySelect runs after a tapped entry has been
     * touched in the store. onHistoryChange runs after its pin state has been flipped.
     */
    public interface OnHistorySelectListener {
        void onHistorySelect(JourneyTrackerHistory history);
        void onHistoryChange(JourneyTrackerHistory changedHistory);
    }

    private final Context context;
    /**
     * Local copy of the stored history that getCount, getItem and getView read. It is as current
     * as the last reload, which replaces its whole contents.
     */
    private final List<JourneyTrackerHistory> histories;
    private final OnHistorySelectListener onHistorySelectListener;

    /**
     * reload runs here, so the adapter already has rows when it is attached to a list view.
     */
    public TrackHistoryListAdapter(Context context, OnHistorySelectListener onHistorySelectListener) {
        this.context = context;
        this.onHistorySelectListener = onHistorySelectListener;
        histories = new ArrayList<>(10);
        reload();
    }

    @Override
    public int getCount() {
        return histories.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id names a different entry after a reload changes the
        // order.
        return position;
    }

    @Override
    public Object getItem(int position) {
        return histories.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JourneyTrackerHistory item = (JourneyTrackerHistory) getItem(position);
        JourneyTrackerInfo journeyTrackerInfo = item.getJourneyTrackerInfo();

        // A recycled row view is reused as is; a new one is inflated only when none is handed in.
        if (convertView == null) {
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(
                            Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.list_track_history, parent, false);
        }

        View row = convertView.findViewById(R.id.row);
        BusPlateView busPlate = convertView.findViewById(R.id.bus_plate);
        TextView line1 = convertView.findViewById(R.id.line1);
        TextView line2 = convertView.findViewById(R.id.line2);
        ImageView pin = convertView.findViewById(R.id.pin);

        // Any exception from the lookups or text formatting is logged and swallowed. The text
        // lines are left untouched, but the pin and click handlers below are still bound.
        try {
            BusService busService = DataMall.getBusService(context, journeyTrackerInfo.getServiceNumber());

            // sourceBusStop: may be null, if no source bus stop was defined.
            BusStop sourceBusStop =
                    journeyTrackerInfo.getSourceBusStopId() != null ?
                            DataMall.getBusStopOrNull(context, journeyTrackerInfo.getSourceBusStopId()) :
                            null;
            BusStop destinationBusStop =
                    journeyTrackerInfo.getDestinationBusStopId() != null ?
                            DataMall.getBusStopOrNull(context, journeyTrackerInfo.getDestinationBusStopId()) :
                            null;

            // Looked up without a null check on the id. It may be null, and the "towards" line
            // then falls back to the route's end stop name.
            BusStop busStopVisited =
                    DataMall.getBusStopOrNull(context, journeyTrackerInfo.getToBusStopId());

            // With no bus service found, neither line is set. With source and destination, the row
            // reads "from source" and "to destination". With destination only, the first line
            // reads "towards" the visited stop, or the route end for this direction. With no
            // destination, a single "towards" line is shown and line2 is hidden.
            if (busService != null) {
                busPlate.setBusService(busService, false, false);

                if (destinationBusStop != null) {
                    if (sourceBusStop != null) {
                        line1.setText(String.format(context.getString(R.string.label_from_n), sourceBusStop.getTitle()));
                        line2.setText(String.format(context.getString(R.string.label_to_n), destinationBusStop.getTitle()));
                    }
                    else {
                        line1.setText(String.format(context.getString(R.string.label_towards_n), busStopVisited != null ?
                                busStopVisited.getTitle() :
                                busService.getEndBusStopName(context, journeyTrackerInfo.getDirection())));
                        line2.setText(String.format(context.getString(R.string.label_to_n), destinationBusStop.getTitle()));
                    }
                    line1.setVisibility(View.VISIBLE);
                    line2.setVisibility(View.VISIBLE);
                }
                else {
                    String busStopVisitedTitle = busStopVisited != null ?
                            busStopVisited.getTitle() :
                            busService.getEndBusStopName(context, journeyTrackerInfo.getDirection());

                    line1.setText(String.format(context.getString(R.string.label_towards_n), busStopVisitedTitle));
                    line1.setVisibility(View.VISIBLE);
                    line2.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e) {
            Logger.error(e);
        }

        // The icon comes from a theme attribute, so it follows the current theme. Tooltips need
        // API 26 (O), so older devices get only the content description, which is always set for
        // accessibility.
        if (item.isPinned()) {
            pin.setImageResource(ThemeManager.resolveResourceId(convertView.getContext(), R.attr.icon_pin));
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pin.setTooltipText(context.getString(R.string.hint_tap_to_unpin_item));
            }
            pin.setContentDescription(context.getString(R.string.hint_tap_to_unpin_item));
        }
        else {
            pin.setImageResource(ThemeManager.resolveResourceId(convertView.getContext(), R.attr.icon_unpin));
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                pin.setTooltipText(context.getString(R.string.hint_tap_to_pin_item));
            }
            pin.setContentDescription(context.getString(R.string.hint_tap_to_pin_item));
        }
        // The toggle decides by the pinned flag this item had when the row was bound. reload then
        // refetches the store, so the next bind shows the new state.
        pin.setOnClickListener(v -> {
            if (item.isPinned()) {
                JourneyTrackerHistory.unpin(context, item.getId());
                SnackbarHelper.show(v, R.string.msg_item_unpinned);
            }
            else {
                JourneyTrackerHistory.pin(context, item.getId());
                SnackbarHelper.show(v, R.string.msg_item_pinned);
            }

            if(onHistorySelectListener != null) {
                onHistorySelectListener.onHistoryChange(item);
            }
            reload();
        });

        // A tap does nothing without a listener. With one, the entry is touched in the store,
        // passed to the listener, and the list reloaded to reflect the stored change.
        row.setOnClickListener(v -> {
            if (onHistorySelectListener != null) {
                JourneyTrackerHistory.touch(context, item.getId());
                onHistorySelectListener.onHistorySelect(item);
                reload();
            }
        });

        // Returning false leaves the long press unconsumed.
        row.setOnLongClickListener(v -> false);

        return convertView;
    }

    /**
     * Clears first, so entries removed from the store disappear rather than linger. It is called
     * from the constructor, from both click handlers and by the hosting fragment.
     */
    public void reload() {
        histories.clear();
        histories.addAll(JourneyTrackerHistory.getAll(context));
        notifyDataSetChanged();
    }
}
