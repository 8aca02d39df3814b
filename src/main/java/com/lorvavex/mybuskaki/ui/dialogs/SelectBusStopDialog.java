/*
 * A dialog lets the user pick a bus stop from nearby, bookmarked, recent, searched or QR-scanned
 * stops, passes the choice to an optional listener and then dismisses itself. onCreateView wires
 * the search panel's tab callbacks; each one records currentView and toggles the refresh layout,
 * locate button, placeholder views and list. onResume chooses a default tab only while currentView
 * is still VIEW_NONE. Nearby results come from the host MainActivity's location request and go
 * into one shared BusStopListAdapter, keyed by the view constant. A view-model observer reruns the
 * nearby setup when location availability changes while that tab is shown.
 */
package com.lorvavex.mybuskaki.ui.dialogs;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.Bookmark;
import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.Configurations;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.domain.RecentBusStop;
import com.lorvavex.mybuskaki.domain.ThemeManager;
import com.lorvavex.mybuskaki.ui.arrival.busstoplist.BusStopListAdapter;
import com.lorvavex.mybuskaki.ui.views.ArrivalSearchPanelView;
import com.lorvavex.mybuskaki.ui.views.NoLocationServicesView;
import com.lorvavex.mybuskaki.util.LocationHelper;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.MetricHelper;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

public class SelectBusStopDialog extends DialogFragment {
    public interface OnBusStopSelectListener {
        void onBusStopSelect(BusStop busStop);
    }

    /**
     * These constants are the adapter's list keys as well as the values of currentView. VIEW_NONE
     * means no tab has been chosen yet.
     */
    static final int VIEW_NONE = 0;
    static final int VIEW_NEARBY = 1;
    static final int VIEW_BOOKMARKS = 2;
    static final int VIEW_RECENT = 3;
    static final int VIEW_SEARCH = 4;
    static final int VIEW_SCAN = 5;
    private ListView busStopList;
    private BusStopListAdapter adapter;
    private View noResult;
    private NoLocationServicesView noLocationServices;
    private AppCompatImageView locateButton;
    private ArrivalSearchPanelView searchPanel;
    /**
     * onResume picks a default tab only while this is VIEW_NONE, so coming back from the
     * background keeps the user's tab. The location observer acts only while this is VIEW_NEARBY.
     */
    private int currentView = VIEW_NONE;
    private SwipeRefreshLayout refreshLayout;
    /**
     * The launcher is registered during field initialisation because registerForActivityResult
     * must run before the fragment is created. On a grant it starts the scanner. On a denial
     * nothing happens, and the scan tab stays with the list hidden.
     */
    private final ActivityResultLauncher<String> requestCameraPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        if (isGranted) {
                            searchPanel.startScanner();
                        }
                    }
            );
    private OnBusStopSelectListener listener;
    private AppViewModel viewModel;

    /**
     * The framework uses this constructor when it recreates the fragment. On that path listener
     * stays null, so a selection only dismisses the dialog.
     */
    public SelectBusStopDialog() {
    }

    public SelectBusStopDialog(OnBusStopSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_select_bus_stop, container, false);
        this.busStopList = view.findViewById(R.id.bus_stop_list);
        // Of the adapter's callbacks, only selectBusStop does anything here. The rest are no-ops
        // because this dialog only selects.
        adapter = new BusStopListAdapter(this, new BusStopListAdapter.BusStopListAdapterListener() {
            @Override
            public void selectBusStop(BusStop busStop) {
                // The null check covers the no-argument constructor. The dialog is dismissed
                // whether or not a listener exists.
                if (SelectBusStopDialog.this.listener != null)
                    listener.onBusStopSelect(busStop);
                SelectBusStopDialog.this.dismiss();
            }

            @Override
            public void onRefreshArrivalTimings() {
                // not required
            }

            @Override
            public void selectJourney(String journeyId) {
                // not required
            }

            @Override
            public void editBookmark(BusStop busStop) {
                // not required
            }

            @Override
            public void selectBusService(BusService busService) {
                // not required
            }
        }, false, false);
        this.busStopList.setAdapter(adapter);

        this.locateButton = view.findViewById(R.id.locate_button);
        // The locate button uses the public refresh, which keeps the spinner up for a minimum
        // time.
        this.locateButton.setOnClickListener((View v) -> this.fetchNearestBusStops());
        this.noResult = view.findViewById(R.id.no_result);
        this.noLocationServices = view.findViewById(R.id.no_location_services);
        this.noResult.setVisibility(View.GONE);
        this.noLocationServices.setVisibility(View.GONE);

        this.searchPanel = view.findViewById(R.id.search_panel);
        // Location availability is checked again at click time through LocationHelper, not taken
        // from the view model.
        this.searchPanel.onNearbyLinkClicked(() -> this.setupNearbyView(LocationHelper.isLocationServiceAvailable(getContext())));
        // Pull-to-refresh always fetches nearest stops, so it is disabled on every tab except
        // nearby.
        this.searchPanel.onBookmarksLinkClicked(() -> {
            this.showView(VIEW_BOOKMARKS);
            this.refreshLayout.setEnabled(false);
            this.locateButton.setVisibility(View.GONE);
            this.noLocationServices.setVisibility(View.GONE);
            this.noResult.setVisibility(View.GONE);
            this.busStopList.setVisibility(View.VISIBLE);
        });
        this.searchPanel.onRecentLinkClicked(() -> {
            this.showView(VIEW_RECENT);
            this.refreshLayout.setEnabled(false);
            this.locateButton.setVisibility(View.GONE);
            this.noLocationServices.setVisibility(View.GONE);
            this.noResult.setVisibility(View.GONE);
            this.busStopList.setVisibility(View.VISIBLE);
        });
        // Search does not go through showView, because its results arrive only through the keyword
        // callback below.
        this.searchPanel.onSearchButtonClicked(() -> {
            this.currentView = VIEW_SEARCH;
            this.refreshLayout.setEnabled(false);
            this.locateButton.setVisibility(View.GONE);
            this.noResult.setVisibility(View.GONE);
            this.noLocationServices.setVisibility(View.GONE);
            this.busStopList.setVisibility(View.VISIBLE);
        });
        // Empty keywords clear the search list instead of searching. noResult follows the adapter
        // count, so it also shows right after a clear.
        this.searchPanel.onSearchKeywordsEntered(keywords -> {
            if (keywords.equals("")) {
                adapter.clear(VIEW_SEARCH);
            } else {
                adapter.setBusStopList(VIEW_SEARCH, DataMall.searchBusStops(getContext(), keywords, null), keywords);
            }
            noResult.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        });
        // The list is hidden because the panel shows the scanner instead. Camera permission is
        // requested only when it is missing, and the launcher starts the scanner on a grant.
        this.searchPanel.onScanButtonClicked(() -> {
            this.currentView = VIEW_SCAN;
            this.refreshLayout.setEnabled(false);
            this.locateButton.setVisibility(View.GONE);
            this.noResult.setVisibility(View.GONE);
            this.noLocationServices.setVisibility(View.GONE);
            this.busStopList.setVisibility(View.GONE);

            if (ContextCompat.checkSelfPermission(this.getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
            }
        });
        // The scanned ID is resolved through DataMall.getBusStop before it goes to the listener,
        // and the dialog closes either way.
        this.searchPanel.onScanBusStopIdDetected(busStopId -> {
            if (this.listener != null) {
                this.listener.onBusStopSelect(DataMall.getBusStop(this.getContext(), busStopId));
            }
            this.dismiss();
        });

        // These checks match onResume's defaults: with tracking disabled there is no nearby tab,
        // and with no bookmarks there is no bookmarks tab.
        if (!Preferences.isLocationTrackingEnabled(getContext())) {
            this.searchPanel.hideNearby();
        }

        if (Bookmark.getAll(getContext()).size() == 0) {
            this.searchPanel.hideBookmarks();
        }

        this.searchPanel.initializeScanner(this.getActivity());

        // The search-panel lambdas above use refreshLayout, which is assigned only here. None of
        // those callbacks may fire before this line.
        this.refreshLayout = view.findViewById(R.id.bus_stop_list_refresh);
        this.refreshLayout.setColorSchemeColors(ThemeManager.getColor(this.getContext(), com.google.android.material.R.attr.colorOnPrimary));
        this.refreshLayout.setProgressBackgroundColorSchemeColor(ThemeManager.getColor(this.getContext(), androidx.constraintlayout.widget.R.attr.colorPrimary));
        this.refreshLayout.setOnRefreshListener(this::fetchNearestBusStops);

        Button cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener((View v) -> dismiss());
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The observer is tied to the view lifecycle, so it stops when the view is destroyed.
        this.viewModel = AppViewModel.get(requireActivity());
        this.viewModel.getLocationServiceState().observe(getViewLifecycleOwner(), locationServiceAvailable -> {
            if (currentView == VIEW_NEARBY)
                this.setupNearbyView(locationServiceAvailable);
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * The window is full width and a fixed 500 dp tall, converted by MetricHelper. Setting a null
     * background leaves only the layout's own background.
     */
    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = this.getDialog();
        if (dialog != null) {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = MetricHelper.dipToPixel(this.getContext(), 500);
            dialog.getWindow().setLayout(width, height);
            dialog.getWindow().setBackgroundDrawable(null);
        }
    }

    /**
     * Pause and resume are forwarded so the search panel can stop and restart its scanner along
     * with the fragment.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.searchPanel.onPause();
    }

    /**
     * The default tab is nearby if tracking is enabled, otherwise bookmarks, otherwise search.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.searchPanel.onResume();
        if (currentView == VIEW_NONE) {
            if (Preferences.isLocationTrackingEnabled(getContext())) {
                this.searchPanel.selectNearby();
            } else {
                // when location tracking is not enabled, default to bookmarks, or to search when there are none
                if (Bookmark.getAll(getContext()).size() > 0)
                    this.searchPanel.selectBookmarks();
                else
                    this.searchPanel.selectSearch();
            }
        }
    }

    /**
     * showView records currentView even when there is no view yet. Only nearby, bookmarks and
     * recent load data here. Nearby stops when the location service is unavailable and leaves the
     * list unchanged.
     */
    private void showView(int view) {
        this.currentView = view;
        if (this.getView() != null) {
            switch (view) {
                case VIEW_NEARBY:
                    if (!LocationHelper.isLocationServiceAvailable(this.getContext())) break;
                    this.refreshLayout.setRefreshing(true);
                    this.fetchNearestBusStops(() -> this.refreshLayout.setRefreshing(false));
                    break;
                case VIEW_BOOKMARKS:
                    adapter.setBusStopList(view, Bookmark.getAll(getContext()), "");
                    break;
                case VIEW_RECENT:
                    adapter.setBusStopList(view, RecentBusStop.getRecentBusStops(getContext()), null);
                    break;
            }
        }
    }

    /**
     * This cast requires the host activity to be MainActivity. The results are stored under
     * whatever currentView holds when the location arrives. The list is then scrolled to the top,
     * and the optional callback runs after that.
     */
    private void fetchNearestBusStops(Runnable callback) {
        MainActivity activity = (MainActivity) this.getActivity();
        Logger.debug("#: requesting latest location ..");
        activity.requestCurrentLocation((location) -> {
            adapter.setBusStopList(this.currentView, DataMall.findNearestBusStops(this.getContext(), location, true), null);
            this.busStopList.smoothScrollToPosition(0);
            if (callback != null) {
                callback.run();
            }
        });
    }

    /**
     * The spinner stays up for at least the refresh animation interval. With an interval of 1000
     * ms, a fetch taking 300 ms waits another 700 ms, and a fetch taking 1500 ms gives a negative
     * delay clamped to 0. Exceptions raised while starting the request are only logged.
     */
    public void fetchNearestBusStops() {
        try {
            this.refreshLayout.setRefreshing(true);
            long start = System.currentTimeMillis();
            this.fetchNearestBusStops(() -> {
                long durationToDelay = (start - System.currentTimeMillis()) + Configurations.getRefreshAnimationInterval();
                this.refreshLayout.postDelayed(() -> this.refreshLayout.setRefreshing(false), Math.max(durationToDelay, 0));
            });
        } catch (Exception ex) {
            Logger.error(ex);
        }
    }

    /**
     * When location is available, showView starts the fetch and the locate button and refresh are
     * enabled. Otherwise the nearby list is cleared and the location-services notice is shown.
     * Either way the list is visible and noResult is hidden.
     */
    private void setupNearbyView(boolean locationServiceAvailable) {
        if (locationServiceAvailable) {
            this.showView(SelectBusStopDialog.VIEW_NEARBY);
            this.refreshLayout.setEnabled(true);
            this.noLocationServices.setVisibility(View.GONE);
            this.locateButton.setVisibility(View.VISIBLE);
        } else {
            this.adapter.clear(VIEW_NEARBY);
            this.refreshLayout.setEnabled(false);
            this.noLocationServices.setActivity(getActivity());
            this.noLocationServices.setMessage(getString(R.string.msg_location_services_required_for_nearby_bus_stops));
            this.noLocationServices.setVisibility(View.VISIBLE);
            this.locateButton.setVisibility(View.GONE);
        }
        this.busStopList.setVisibility(View.VISIBLE);
        this.noResult.setVisibility(View.GONE);
    }
}
