/*
 * Shows a list of bus stops in one of several modes (nearby, bookmarks, recent, search or scan),
 * chosen through the search panel. currentView records the active mode, and the refresh,
 * back-button and location handlers all branch on it. onCreateView builds the adapter and wires
 * the panel callbacks, and each callback sets the visibility of the list, buttons and empty-state
 * views for its mode. onViewCreated then obtains the shared AppViewModel and observes its
 * LiveData, and onResume picks the starting mode from the activity's home screen setting.
 * viewModel is assigned only in onViewCreated, so the click callbacks created earlier depend on it
 * being set before they fire.
 */
package com.lorvavex.mybuskaki.ui.arrival.busstoplist;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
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
import com.lorvavex.mybuskaki.ui.dialogs.BookmarkDialog;
import com.lorvavex.mybuskaki.ui.views.ArrivalSearchPanelView;
import com.lorvavex.mybuskaki.ui.views.NoLocationServicesView;
import com.lorvavex.mybuskaki.ui.views.StartupScreenSetterView;
import com.lorvavex.mybuskaki.util.LocationHelper;
import com.lorvavex.mybuskaki.util.LocationManager;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;

import java.util.List;
import java.util.UUID;

public class BusStopListFragment extends Fragment {

	/**
	 * Mode codes held in currentView and passed to adapter.setBusStopList and adapter.clear.
	 */
	public static final int VIEW_NONE = 0;
	public static final int VIEW_NEARBY = 1;
	public static final int VIEW_BOOKMARKS = 2;
	public static final int VIEW_RECENT = 3;
	public static final int VIEW_SEARCH = 4;
	/**
	 * VIEW_SCAN has the same value as VIEW_SEARCH (4), so currentView reads the same in scan and
	 * search mode, and each back-button observer's mode test passes in either mode.
	 */
	public static final int VIEW_SCAN = VIEW_SEARCH;
	private BusStopListAdapter adapter;
	private StartupScreenSetterView homeScreen;
	private ArrivalSearchPanelView searchPanel;
	private ImageView refreshButton;
	private ImageView locateButton;
	private ListView busStopList;
	private TextView rightAction;
	private View noResult;
	private View noBookmark;
	private NoLocationServicesView noLocationServices;
	private SwipeRefreshLayout refreshLayout;
	private AppViewModel viewModel;
	/**
	 * VIEW_NONE means no mode has been chosen yet; onResume treats it as a first display and loads
	 * the home screen mode.
	 */
	private int currentView = VIEW_NONE;
	/**
	 * Registered as a field initializer so the launcher exists before the fragment is created, as
	 * the Activity Result API requires; a denied permission leaves the scanner stopped.
	 */
	private final ActivityResultLauncher<String> requestCameraPermissionLauncher = registerForActivityResult(
			new ActivityResultContracts.RequestPermission(),
			isGranted -> {
				if (isGranted) searchPanel.startScanner();
			});
	/**
	 * Holds the formatted label when setRightActionLabel runs while there is no view; onCreateView
	 * copies it onto the new TextView.
	 */
	private String rightActionLabel = "";

	public static BusStopListFragment newInstance() {
		BusStopListFragment page = new BusStopListFragment();
		Bundle args = new Bundle();
		page.setArguments(args);
		return page;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(null);
		getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_arrival_bus_stop_list, container, false);

		// Read once per view creation: when true, arrivals open in a separate screen, so the
		// refresh button is hidden and pull-to-refresh is disabled outside nearby mode.
		boolean showArrivalInSeparateView = Preferences.isShowArrivalInSeparateView(getContext());

		busStopList = view.findViewById(R.id.bus_stop_list);
		// Only selectBusStop and editBookmark act; the other listener methods are left empty.
		adapter = new BusStopListAdapter(this, new BusStopListAdapter.BusStopListAdapterListener() {
							@Override
							public void onRefreshArrivalTimings() {
							}

							@Override
							public void selectBusStop(BusStop busStop) {
								// A navigation failure is logged and swallowed, so the list stays
								// on screen.
								try {
									viewModel.navigateToBusStop(getContext(), busStop.getBusStopId());
								}
								catch (Exception e) {
									Logger.error(e);
								}
							}

							@Override
							public void selectBusService(BusService busService) {
							}

							@Override
							public void selectJourney(String journeyId) {
							}

							@Override
							public void editBookmark(BusStop busStop) {
								// After the dialog closes, the bookmark list is reloaded only if
								// it is the one showing. A fresh random UUID is then published so
								// the bookmarks-state value always changes and its observer runs
								// adapter.updateBookmarks.
								new BookmarkDialog(busStop.getBusStopId(), () -> {
									if (currentView == VIEW_BOOKMARKS) {
										adapter.setBusStopList(currentView, Bookmark.getAll(getContext()), "");
										noBookmark.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
									}
									viewModel.setBookmarksState(UUID.randomUUID().toString());
								}).show(getChildFragmentManager(), "bookmarkDialog");
							}
						},
						true,
						!showArrivalInSeparateView);
		busStopList.setAdapter(adapter);

		TextView leftAction = view.findViewById(R.id.left_action);
		leftAction.setText("< " + getString(R.string.label_map));
		rightAction = view.findViewById(R.id.right_action);
		homeScreen = view.findViewById(R.id.home_screen);
		searchPanel = view.findViewById(R.id.search_panel);
		refreshButton = view.findViewById(R.id.refresh_button);
		locateButton = view.findViewById(R.id.locate_button);
		noResult = view.findViewById(R.id.no_result);
		noBookmark = view.findViewById(R.id.no_bookmark);
		noLocationServices = view.findViewById(R.id.no_location_services);
		// Applies any label saved by setRightActionLabel before this view existed.
		rightAction.setText(rightActionLabel);

		leftAction.setOnClickListener(v -> viewModel.navigateToMap());

		rightAction.setOnClickListener(v -> viewModel.navigateToBusStop());

		// Hidden when arrivals show in a separate screen, since the list then has no inline
		// timings to refresh.
		refreshButton.setVisibility(showArrivalInSeparateView ? View.GONE : View.VISIBLE);
		refreshButton.setOnClickListener(v -> refreshTimings());
		locateButton.setOnClickListener(v -> fetchNearestBusStops());

		refreshLayout = view.findViewById(R.id.bus_stop_list_refresh);
		refreshLayout.setColorSchemeColors(ThemeManager.getColor(getContext(), com.google.android.material.R.attr.colorOnPrimary));
		refreshLayout.setProgressBackgroundColorSchemeColor(ThemeManager.getColor(getContext(), androidx.constraintlayout.widget.R.attr.colorPrimary));
		// In nearby mode a pull reloads the stops from the location and then their timings; in
		// every other mode it refreshes timings only.
		refreshLayout.setOnRefreshListener(() -> {
			if (currentView == VIEW_NEARBY) fetchNearestBusStops();
			else refreshTimings();
		});

		// All empty-state views start hidden; each mode callback decides which one to show.
		noResult.setVisibility(View.GONE);
		noBookmark.setVisibility(View.GONE);
		noLocationServices.setVisibility(View.GONE);

		searchPanel.onNearbyLinkClicked(() -> {
			setupNearbyView(LocationHelper.isLocationServiceAvailable(getContext()));
		});

		// Every link callback follows the same order: set the mode (loading data), set the
		// visibility of each view, then record the mode as a startup-screen candidate. showView
		// runs first so the adapter.getCount() check below sees the freshly loaded bookmarks.
		searchPanel.onBookmarksLinkClicked(() -> {
			showView(VIEW_BOOKMARKS);
			busStopList.setVisibility(View.VISIBLE);
			locateButton.setVisibility(View.GONE);
			refreshButton.setVisibility(showArrivalInSeparateView ? View.GONE : View.VISIBLE);
			refreshLayout.setEnabled(!showArrivalInSeparateView);
			noResult.setVisibility(View.GONE);
			noBookmark.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
			noLocationServices.setVisibility(View.GONE);
			homeScreen.setScreen("bookmarks", getString(R.string.msg_show_bookmarks_on_startup), viewModel);
			busStopList.smoothScrollToPosition(0);
		});

		searchPanel.onRecentLinkClicked(() -> {
			showView(VIEW_RECENT);
			busStopList.setVisibility(View.VISIBLE);
			locateButton.setVisibility(View.GONE);
			refreshButton.setVisibility(showArrivalInSeparateView ? View.GONE : View.VISIBLE);
			refreshLayout.setEnabled(!showArrivalInSeparateView);
			noResult.setVisibility(View.GONE);
			noBookmark.setVisibility(View.GONE);
			noLocationServices.setVisibility(View.GONE);
			homeScreen.setScreen("recent", getString(R.string.msg_show_recent_stops_on_startup), viewModel);
			busStopList.smoothScrollToPosition(0);
		});

		// Sets currentView directly instead of calling showView, so no data loads here; results
		// arrive through onSearchKeywordsEntered.
		searchPanel.onSearchButtonClicked(() -> {
			currentView = VIEW_SEARCH;
			busStopList.setVisibility(View.VISIBLE);
			locateButton.setVisibility(View.GONE);
			refreshButton.setVisibility(showArrivalInSeparateView ? View.GONE : View.VISIBLE);
			refreshLayout.setEnabled(!showArrivalInSeparateView);
			noResult.setVisibility(View.GONE);
			noBookmark.setVisibility(View.GONE);
			noLocationServices.setVisibility(View.GONE);
			homeScreen.setScreen("search", getString(R.string.msg_show_search_on_startup), viewModel);
		});

		// The list and refresh are disabled because the scanner replaces the list. Camera
		// permission is requested only when it is missing, and the launcher callback starts the
		// scanner once it is granted.
		searchPanel.onScanButtonClicked(() -> {
			currentView = VIEW_SCAN;
			busStopList.setVisibility(View.GONE);
			locateButton.setVisibility(View.GONE);
			refreshButton.setVisibility(View.GONE);
			refreshLayout.setEnabled(false);
			noResult.setVisibility(View.GONE);
			noBookmark.setVisibility(View.GONE);
			noLocationServices.setVisibility(View.GONE);
			homeScreen.setScreen("scan", getString(R.string.msg_show_scan_on_startup), viewModel);
			if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA);
			}
		});

		searchPanel.onSearchKeywordsEntered(searchKeywords -> {
			// Empty keywords clear the search results instead of running a search; noResult is
			// then set from whatever count the adapter reports.
			if (searchKeywords.equals("")) adapter.clear(VIEW_SEARCH);
			else {
				List<BusStop> searchResults = DataMall.searchBusStops(getContext(), searchKeywords, null);
				adapter.setBusStopList(VIEW_SEARCH, searchResults, searchKeywords);
				// With inline arrivals and exactly one match, the row is expanded. The call is
				// posted so it runs after this callback returns, once the list has taken the new
				// data.
				if (!showArrivalInSeparateView && searchResults.size() == 1) {
					busStopList.post(() -> adapter.expandToShowTimings());
				}
			}
			noResult.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
		});

		searchPanel.onScanBusStopIdDetected(busStopId -> viewModel.navigateToBusStop(getContext(), busStopId));

		// With location tracking off, both the nearby link and the map link are hidden.
		if (!Preferences.isLocationTrackingEnabled(getContext())) {
			searchPanel.hideNearby();
			leftAction.setVisibility(View.GONE);
		}

		searchPanel.initializeScanner(getActivity());

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Each observer is bound to the view lifecycle, so it stops when the view is destroyed and
		// is registered again on the next onViewCreated.
		viewModel = AppViewModel.get(requireActivity());

		viewModel.getBusStopId().observe(getViewLifecycleOwner(), busStopId -> {
			// A null stop id gives an empty right-action label.
			if (busStopId != null) setRightActionLabel(String.format(getString(R.string.label_bus_stop_n), busStopId));
			else setRightActionLabel(null);
		});

		viewModel.getLocationServiceState().observe(getViewLifecycleOwner(), isAvailable -> {
			// Re-renders nearby mode when it is active, or when no mode is chosen yet and the home
			// screen is nearby_stops; otherwise the change is ignored.
			if (currentView == VIEW_NEARBY) setupNearbyView(isAvailable);
			else if (currentView == VIEW_NONE && "nearby_stops".equals(((MainActivity) getActivity()).getHomeScreen()))
				setupNearbyView(isAvailable);
		});

		viewModel.getRecentBusStopId().observe(getViewLifecycleOwner(), observer -> {
			if (currentView == VIEW_RECENT) searchPanel.selectRecent();
		});

		viewModel.getBookmarksState().observe(getViewLifecycleOwner(), state -> adapter.updateBookmarks());
		viewModel.getHomeScreen().observe(getViewLifecycleOwner(), screen -> homeScreen.showIfNotHomeScreen());

		viewModel.getBusStopSearchKeywords().observe(getViewLifecycleOwner(), keywords -> {
			Logger.debug("#: bus stop search keywords changed: %s", keywords);
			// Null or blank keywords are ignored, so clearing them in the view model leaves the
			// current results in place.
			if (keywords != null && !keywords.isBlank()) {
				Logger.debug("#: performing search: %s", keywords);
				searchPanel.performSearch(keywords);
			}
		});

		viewModel.getArrivalSearchBackButtonLevel().observe(getViewLifecycleOwner(), level -> {
			// Back level 0 closes search only while this fragment is visible and in search mode.
			if (level == 0 && currentView == VIEW_SEARCH && isVisible()) {
				searchPanel.closeSearch();
			}
		});

		viewModel.getArrivalScanBackButtonLevel().observe(getViewLifecycleOwner(), level -> {
			if (level == 0 && currentView == VIEW_SCAN && isVisible()) {
				searchPanel.closeScan();
			}
		});

		// The panel and the adapter get the view model only here, after onCreateView has built
		// them.
		searchPanel.setViewModel(viewModel);
		adapter.setViewModel(viewModel);
	}

	@Override
	public void onPause() {
		super.onPause();
		adapter.onPause();
		searchPanel.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		MainActivity activity = ((MainActivity) getActivity());
		Logger.debug("#:on resume: currentView: %s, needToLoadHomeScreen: %s", currentView, activity.isNewSession());
		// The home screen mode is applied on the first display or a new session. For example, home
		// screen "nearby_stops" with tracking off selects bookmarks if any exist, and search
		// otherwise; an unknown value takes the same fallback.
		if (currentView == VIEW_NONE || activity.isNewSession()) {
			String homeScreen = activity.getHomeScreen();
			switch (homeScreen) {
				case "bookmarks":
					searchPanel.selectBookmarks();
					break;
				case "recent":
					searchPanel.selectRecent();
					break;
				case "search":
					searchPanel.selectSearch();
					break;
				case "scan":
					searchPanel.selectScan();
					break;
				case "nearby_stops":
					if (Preferences.isLocationTrackingEnabled(getContext())) searchPanel.selectNearby();
					else if (Bookmark.getAll(getContext()).size() > 0) searchPanel.selectBookmarks();
					else searchPanel.selectSearch();
					break;
				default: {
					if (Preferences.isLocationTrackingEnabled(getContext())) searchPanel.selectNearby();
					else if (Bookmark.getAll(getContext()).size() > 0) searchPanel.selectBookmarks();
					else searchPanel.selectSearch();
				}
			}
		}
		else if (currentView == VIEW_NEARBY) {
			// On a later resume in nearby mode, location availability is checked again and the
			// stops are refetched only when it is available.
			boolean isAvailable = LocationHelper.isLocationServiceAvailable(getContext());
			setupNearbyView(isAvailable);
			if (isAvailable) fetchNearestBusStops();
		}
		homeScreen.check();
		adapter.onResume();
		searchPanel.onResume();
	}

	/**
	 * Appends " >" to the label, so "X" becomes "X >", and null becomes "". Without a view, the
	 * result is stored in rightActionLabel for onCreateView.
	 */
	public void setRightActionLabel(String label) {
		View view = getView();
		if (view != null) {
			rightAction.setText(label != null ? (label + " >") : "");
		}
		else {
			rightActionLabel = label != null ? (label + " >") : "";
		}
	}

	/**
	 * currentView is updated even when there is no view, but data is loaded only when the view
	 * exists. Bookmarks pass "" as keywords and recent passes null.
	 */
	private void showView(int view) {
		currentView = view;
		if (getView() == null) return;
		switch (view) {
			case VIEW_NEARBY:
				if (LocationHelper.isLocationServiceAvailable(getContext())) fetchNearestBusStops();
				break;
			case VIEW_BOOKMARKS:
				adapter.setBusStopList(view, Bookmark.getAll(getContext()), "");
				break;
			case VIEW_RECENT:
				adapter.setBusStopList(view, RecentBusStop.getRecentBusStops(getContext()), null);
				break;
		}
	}

	/**
	 * Keeps the spinner up for at least the refresh animation interval. With an interval of 1000
	 * ms, a 300 ms refresh hides it after 700 ms more, and a 1500 ms refresh gives -500, which is
	 * clamped to 0, so it hides at once.
	 */
	private void refreshTimings() {
		refreshLayout.setRefreshing(true);
		long startTime = System.currentTimeMillis();
		adapter.refreshTimings(() -> {
			long delay = startTime - System.currentTimeMillis() + Configurations.getRefreshAnimationInterval();
			refreshLayout.postDelayed(() -> refreshLayout.setRefreshing(false), Math.max(delay, 0));
		});
	}

	/**
	 * Loads the stops, scrolls to the top, and then refreshes their timings, using the same
	 * minimum spinner time as refreshTimings.
	 */
	private void fetchNearestBusStops() {
		refreshLayout.setRefreshing(true);
		long startTime = System.currentTimeMillis();
		fetchNearestBusStops(() -> {
			busStopList.smoothScrollToPosition(0);
			adapter.refreshTimings(() -> {
				long delay = startTime - System.currentTimeMillis() + Configurations.getRefreshAnimationInterval();
				refreshLayout.postDelayed(() -> refreshLayout.setRefreshing(false), Math.max(delay, 0));
			});
		});
	}

	private void fetchNearestBusStops(Runnable callback) {
		MainActivity activity = (MainActivity) getActivity();
		// force getting current location when app firstly opened
		if ("nearby_stops".equals(activity.getHomeScreen()) && activity.isNewSession()) {
			Logger.debug("#: requesting latest location ..");
			// The list is filled and the callback runs only when the activity delivers a location,
			// not on return from this method.
			activity.requestCurrentLocation(location -> {
				adapter.setBusStopList(currentView, DataMall.findNearestBusStops(getContext(), location, true), null);
				if (callback != null) callback.run();
			});
		}
		else {
			Logger.debug("#: requesting cached location ..");
			// Otherwise the cached latest location is used synchronously, and the callback runs
			// before this method returns.
			adapter.setBusStopList(currentView, DataMall.findNearestBusStops(getContext(), LocationManager.getCachedLatestLocation(getContext()), true), null);
			if (callback != null) callback.run();
		}
	}

	/**
	 * When location is available, showView fetches the stops. Otherwise the nearby results are
	 * cleared and the location-services message replaces the list.
	 */
	private void setupNearbyView(boolean isAvailable) {
		if (isAvailable) {
			showView(VIEW_NEARBY);
			refreshLayout.setEnabled(true);
			noLocationServices.setVisibility(View.GONE);
			locateButton.setVisibility(View.VISIBLE);
			boolean showArrivalInSeparateView = Preferences.isShowArrivalInSeparateView(getContext());
			refreshButton.setVisibility(showArrivalInSeparateView ? View.GONE : View.VISIBLE);
			busStopList.setVisibility(View.VISIBLE);
		}
		else {
			adapter.clear(VIEW_NEARBY);
			refreshLayout.setEnabled(false);
			noLocationServices.setActivity(getActivity());
			noLocationServices.setMessage(getString(R.string.msg_location_services_required_for_nearby_bus_stops));
			noLocationServices.setVisibility(View.VISIBLE);
			locateButton.setVisibility(View.GONE);
			refreshButton.setVisibility(View.GONE);
			busStopList.setVisibility(View.GONE);
		}
		noResult.setVisibility(View.GONE);
		noBookmark.setVisibility(View.GONE);
		// Recorded as the startup-screen candidate in both branches, even when location is
		// unavailable.
		homeScreen.setScreen("nearby_stops", getString(R.string.msg_show_nearby_stops_on_startup), viewModel);
	}

}
