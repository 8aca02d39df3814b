/*
 * Backs an expandable guide list with a single flat list of BusServiceListDisplayInfo rows.
 * Callers replace the whole list through search, setBusServices, setRegions, setBusStops or clear.
 * After that, a click on a row grows or shrinks the list through the listener created in getView,
 * which inserts children right after the clicked row or cuts them out. Choosing a bus-service row
 * is passed to the OnBusServiceSelectListener given at construction, which may be null.
 */
package com.lorvavex.mybuskaki.ui.guide.busservicelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.DataMall;

import java.util.ArrayList;
import java.util.List;

public class BusServiceListAdapter extends BaseAdapter {

    public interface OnBusServiceSelectListener {
        void onBusServiceSelect(BusService busService);
    }

    /**
     * Not final because the hide callbacks replace it with a sublist view.
     */
    private List<BusServiceListDisplayInfo> list;
    private final Context context;
    private final OnBusServiceSelectListener listener;
    private String searchText;

    public BusServiceListAdapter(Context context, OnBusServiceSelectListener listener) {
        this.context = context;
        this.list = new ArrayList<>();
        this.listener = listener;
    }

    public void search(String searchText) {
        list.clear();
        List<BusService> busServices = DataMall.searchBusServices(context, searchText, false);
        // Search results are top-level rows, with no parent and a margin of 10.
        list.addAll(BusServiceListDisplayInfo.fromBusServices(null,busServices, 10));
        this.searchText = null;
        notifyDataSetChanged();
    }

    public void setBusServices(List<BusService> busServices) {
        list.clear();
        list.addAll(BusServiceListDisplayInfo.fromBusServices(null,busServices, 10));
        this.searchText = null;
        notifyDataSetChanged();
    }

    public void setRegions(List<String> regions) {
        list.clear();
        list.addAll(BusServiceListDisplayInfo.fromRegions(regions));
        this.searchText = null;
        notifyDataSetChanged();
    }

    public void setBusStops(List<BusStop> busStops) {
        list.clear();
        list.addAll(BusServiceListDisplayInfo.fromBusStops(busStops));
        this.searchText = null;
        notifyDataSetChanged();
    }

    public void clear() {
        list.clear();
        searchText = null;
        notifyDataSetChanged();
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
        // Ids are positions, so they shift whenever rows are inserted or removed above.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Types 1 to 4 map to 0 to 3, inside the range 0 to getViewTypeCount()-1 that the list
        // view requires. This lets the list view hand back a recycled view of the same layout, so
        // the holder in its tag matches the row.
        BusServiceListDisplayInfo busServiceInfo = list.get(position);
        return busServiceInfo.getItemViewType();
    }

    @Override
    public int getViewTypeCount() {
        return BusServiceListDisplayInfo.getTotalItemViewTypes();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BusServiceListDisplayInfo busServiceInfo = list.get(position);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(busServiceInfo.getViewResourceId(), parent, false);
            view.setTag(new BusServiceListHolder(view));
            convertView = view;
        }
        // Binds again on every call with a new callback, so a later click uses the position from
        // the latest bind, after any earlier inserts.
        busServiceInfo.setView((BusServiceListHolder) convertView.getTag(), position, new BusServiceListAdapterListener() {
            @Override
            public void showRoad(int position, List<BusServiceListDisplayInfo> busServiceInfos) {
                // Children go directly after the parent row, so nested expansions stay under their
                // parent.
                list.addAll(position + 1, busServiceInfos);
                BusServiceListAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void hideRoad(int position, int expandSize) {
                // Keeps rows 0 to position plus the rows after the expandSize children. Example:
                // with size 10, position 2 and expandSize 3, the tail is rows 6 to 9, the head is
                // rows 0 to 2, and the result has 7 rows.
                List<BusServiceListDisplayInfo> temp = list.subList(position + expandSize + 1, list.size());
                list = list.subList(0, position + 1);
                list.addAll(temp);
                BusServiceListAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void showBusServices(int position, List<BusServiceListDisplayInfo> busServiceInfos) {
                list.addAll(position + 1, busServiceInfos);
                BusServiceListAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void hideBusServices(int position, int expandSize) {
                // Same removal as hideRoad, used for bus services under a bus stop or a road.
                List<BusServiceListDisplayInfo> temp = list.subList(position + expandSize + 1, list.size());
                list = list.subList(0, position + 1);
                list.addAll(temp);
                BusServiceListAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void selectBusService(BusService busService) {
                if (listener != null) {
                    listener.onBusServiceSelect(busService);
                }
            }
        });
        return convertView;
    }

    public interface BusServiceListAdapterListener {
        void showRoad(int position, List<BusServiceListDisplayInfo> busServiceInfos);
        void hideRoad(int position, int expandSize);
        void showBusServices(int position, List<BusServiceListDisplayInfo> busServiceInfos);
        void hideBusServices(int position, int expandSize);
        void selectBusService(BusService busService);
    }
}
