/*
 * Backs an expandable, multi-level list shown in a dialog. The list starts with one region row per
 * entry that DataMall.getRoadIndexRegions returns for the given stop. Each row's
 * RoadIndexDisplayInfo binds its own views and reports taps through RoadIndexAdapterListener. The
 * adapter answers by inserting rows right after the tapped row, or by removing a given number of
 * rows after it, and then refreshes the list. Schedule views open a BusArrivalDialog over the
 * hosting dialog, and navigation goes through an AppViewModel that must be supplied with
 * setViewModel.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.DialogFragment;

import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

import java.util.ArrayList;
import java.util.List;

public class RoadIndexAdapter extends BaseAdapter {
    private final DialogFragment dialogFragment;
    private List<RoadIndexDisplayInfo> list;
    private final Context context;
    private final String busStopId;
    /**
     * Null until setViewModel is called; navigating to a stop does nothing while it is null.
     */
    private AppViewModel viewModel;

    public RoadIndexAdapter(DialogFragment dialogFragment, String busStopId) {
        this.dialogFragment = dialogFragment;
        // The context is taken once at construction, so the fragment must already be attached or
        // this is null.
        this.context = dialogFragment.getContext();
        this.busStopId = busStopId;
        this.list = generateRouteDisplayInfo(busStopId);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int i) {
        return this.list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        // Each row reports its own view type, so ListView only recycles a view into a row with the
        // same layout; getViewTypeCount must cover every value returned here.
        return list.get(position).getItemViewType();
    }

    @Override
    public int getViewTypeCount() {
        return RoadIndexDisplayInfo.getTotalItemViewTypes();
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        RoadIndexDisplayInfo item = this.list.get(position);
        // A view is inflated only when none is recycled; its RoadIndexHolder is kept in the tag,
        // so a recycled view reuses it.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(item.getViewResourceId(), viewGroup, false);
            RoadIndexHolder holder = new RoadIndexHolder(view);
            view.setTag(holder);
        }
        // A new listener is handed to the row on every bind; the positions it reports are adapter
        // positions in the current list.
        item.setView((RoadIndexHolder) view.getTag(), position, this.busStopId, new RoadIndexAdapterListener() {
            @Override
            public void showRoad(int position, List<RoadIndexDisplayInfo> infos) {
                // Inserts the child rows right below the tapped row, e.g. position 2 with three
                // infos places them at indexes 3 to 5.
                RoadIndexAdapter.this.list.addAll(position + 1, infos);
                RoadIndexAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void hideRoad(int position, int displayRecord) {
                // Removes the displayRecord rows after position, e.g. position 2 and displayRecord
                // 3 in a list of eight keep rows 0 to 2 and 6 to 7, leaving five; the count must
                // equal what was inserted, or other rows go too.
                List<RoadIndexDisplayInfo> temp = RoadIndexAdapter.this.list.subList(position + 1 + displayRecord, RoadIndexAdapter.this.list.size());
                RoadIndexAdapter.this.list = RoadIndexAdapter.this.list.subList(0, position + 1);
                RoadIndexAdapter.this.list.addAll(temp);
                RoadIndexAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void showBusStop(int position, List<RoadIndexDisplayInfo> infos) {
                // Same insertion as showRoad, for the rows of the next level down.
                RoadIndexAdapter.this.list.addAll(position + 1, infos);
                RoadIndexAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void hideBusStop(int position, int displayRecord) {
                // Same removal as hideRoad, for the next level down.
                List<RoadIndexDisplayInfo> temp = RoadIndexAdapter.this.list.subList(position + 1 + displayRecord, RoadIndexAdapter.this.list.size());
                RoadIndexAdapter.this.list = RoadIndexAdapter.this.list.subList(0, position + 1);
                RoadIndexAdapter.this.list.addAll(temp);
                RoadIndexAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void showBusStopInfo(int position, List<RoadIndexDisplayInfo> infos) {
                RoadIndexAdapter.this.list.addAll(position + 1, infos);
                RoadIndexAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void hideBusStopInfo(int position, int displayRecord) {
                // Same removal as hideRoad, for the innermost rows.
                List<RoadIndexDisplayInfo> temp = RoadIndexAdapter.this.list.subList(position + 1 + displayRecord, RoadIndexAdapter.this.list.size());
                RoadIndexAdapter.this.list = RoadIndexAdapter.this.list.subList(0, position + 1);
                RoadIndexAdapter.this.list.addAll(temp);
                RoadIndexAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void viewScheduleAndRoute(BusStop busStop, BusService busService) {
                // Opens the arrival dialog in schedule-and-route mode; picking a service there
                // navigates to that service through the view model.
                BusArrivalDialog busArrivalDialog = new BusArrivalDialog(busStop, busService, BusArrivalDialog.MODE_SCHEDULE_AND_ROUTE, new BusArrivalDialog.BusArrivalDialogListener() {
                    @Override
                    public void onBusServiceSelect(BusService busService) {
                        viewModel.navigateToBusService(busService.getServiceNumber());
                    }

                    @Override
                    public void onDismiss() {

                    }
                });
                // Uses the hosting dialog's child fragment manager, so the new dialog belongs to
                // it and shows above it.
                busArrivalDialog.show(RoadIndexAdapter.this.dialogFragment.getChildFragmentManager(), "busArrivalDialog");
            }

            @Override
            public void navigateToBusStop(String busStopId) {
                // The hosting dialog closes before navigating, and only when a view model is set.
                if (viewModel != null) {
                    dialogFragment.dismiss();
                    viewModel.navigateToBusStop(context, busStopId);
                }
            }
        });
        return view;
    }

    public void setViewModel(AppViewModel viewModel) {
        this.viewModel = viewModel;
    }

    private List<RoadIndexDisplayInfo> generateRouteDisplayInfo(String busStopId) {
        List<RoadIndexDisplayInfo> total = new ArrayList<>();
        // Only region rows exist at first; deeper rows are added later through the listener
        // callbacks.
        for (String element : DataMall.getRoadIndexRegions(this.context, busStopId)) {
            total.add(RoadIndexDisplayInfo.newRegion(element));
        }
        return total;
    }

    /**
     * Callbacks a row uses to ask the adapter to expand or collapse the rows below it, or to move
     * away from the list.
     */
    public interface RoadIndexAdapterListener {
        void showRoad(int position, List<RoadIndexDisplayInfo> infos);

        void hideRoad(int position, int displayRecord);

        void showBusStop(int position, List<RoadIndexDisplayInfo> infos);

        void hideBusStop(int position, int displayRecord);

        void showBusStopInfo(int position, List<RoadIndexDisplayInfo> infos);

        void hideBusStopInfo(int position, int displayRecord);

        void viewScheduleAndRoute(BusStop busStop, BusService busService);

        void navigateToBusStop(String busStopId);
    }
}
