/*
 * Holds the subviews of one bus stop list row, each found once by id from the row view, so the row
 * can be filled again without repeated lookups.
 */
package com.lorvavex.mybuskaki.ui.arrival.busstoplist;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavex.mybuskaki.R;

/**
 * All fields except distance are final and set only by the constructor.
 */
public class BusStopListHolder {

	public final RelativeLayout panel;
	public final TextView title;
	public final TextView busStopId;
	/**
	 * The constructor never assigns distance, so it starts as null.
	 */
	public TextView distance;
	public final TextView road;
	public final ImageView moreButton;
	public final ImageView bookmark;
	public final ImageView arrow;
	public final ImageView viewButton;
	public final ImageView filterButton;
	public final ListView arrivalList;
	public final SwipeRefreshLayout refreshLayout;
	public final View networkNotAvailable;
	public final View refreshingMessage;
	public final View note;

	/**
	 * The row view must contain these ids; findViewById returns null for any id it lacks, and the
	 * field keeps that null.
	 */
	public BusStopListHolder(View view) {
		panel = view.findViewById(R.id.row);
		title = view.findViewById(R.id.bus_stop_title);
		busStopId = view.findViewById(R.id.bus_stop_id);
		road = view.findViewById(R.id.road);
		bookmark = view.findViewById(R.id.bookmark);
		arrow = view.findViewById(R.id.arrow);
		viewButton = view.findViewById(R.id.view_button);
		filterButton = view.findViewById(R.id.filter_button);
		moreButton = view.findViewById(R.id.more_button);
		arrivalList = view.findViewById(R.id.arrival_list);
		refreshLayout = view.findViewById(R.id.arrival_list_refresh);
		networkNotAvailable = view.findViewById(R.id.network_not_available);
		refreshingMessage = view.findViewById(R.id.refreshing_message);
		note = view.findViewById(R.id.note);
	}

}
