/*
 * Shows a map of nearby bus stops above an embedded arrival-timings panel, or a location-services
 * prompt when location is unavailable. Lifecycle callbacks run setupView to switch visibility and
 * focusMap to get a location: the cached one on a fresh session that starts on this screen,
 * otherwise a fresh one from MainActivity. That location drives setView, which creates or reuses
 * the SupportMapFragment and wires the map's listeners. Markers are drawn farthest first with
 * rising z-index, and they are redrawn whenever the zoom crosses 14, because the marker bitmap
 * differs with and without titles. Tapping a stop loads it into the timings panel and records it
 * as recent, while mapState tracks whether the map panel is expanded or collapsed.
 */
package com.lorvavex.mybuskaki.ui.arrival.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.RecentBusStop;
import com.lorvavex.mybuskaki.domain.ThemeManager;
import com.lorvavex.mybuskaki.ui.MapContainerFragment;
import com.lorvavex.mybuskaki.ui.arrival.BusArrivalTimingsFragment;
import com.lorvavex.mybuskaki.ui.views.NoLocationServicesView;
import com.lorvavex.mybuskaki.ui.views.StartupScreenSetterView;
import com.lorvavex.mybuskaki.util.AnimationHelper;
import com.lorvavex.mybuskaki.util.BitmapHelper;
import com.lorvavex.mybuskaki.util.LocationHelper;
import com.lorvavex.mybuskaki.util.LocationManager;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.OrientationHelper;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.List;

public class MapFragment extends Fragment {

    /**
     * mapState holds one of these three values. expandMap and collapseMap compare against them so
     * that an animation never replays for a state that is already current.
     */
    private static final int MAP_STATE_NORMAL = 1;
    private static final int MAP_STATE_EXPANDED = 2;
    private static final int MAP_STATE_COLLAPSED = 3;

    private StartupScreenSetterView homeScreen;
    private AppViewModel viewModel;

    private int mapState = MAP_STATE_NORMAL;
    /**
     * True when the current markers were drawn for zoom 14 or above. The load callback and both
     * camera listeners share it, so markers are rebuilt only when the zoom crosses that threshold.
     */
    private boolean isMarkerShowingTitle;

    public static MapFragment newInstance() {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();

        // The timings panel is added as a child fragment in bus_arrival_timings. Later code finds
        // it by that id and casts it, so every other method relies on this transaction having run.
        FragmentManager fragmentManager = getChildFragmentManager();
        Bundle args = new Bundle();
        fragmentManager.beginTransaction()
                .replace(R.id.bus_arrival_timings, BusArrivalTimingsFragment.class, args).commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_arrival_map, container, false);

        TextView rightAction = view.findViewById(R.id.right_action);
        homeScreen = view.findViewById(R.id.home_screen);
        // viewModel is assigned in onViewCreated, which runs before the user can tap this action.
        rightAction.setText(getString(R.string.label_search) + " >");

        rightAction.setOnClickListener(view1 -> viewModel.navigateToBusStopListing());

        // Runs once here so that the first frame already matches the current location-service
        // state.
        setupView(view);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewModel = AppViewModel.get(requireActivity());
        // Each change in location availability rebuilds the visibility. When location becomes
        // available, the map is also re-centred on a new position.
        viewModel.getLocationServiceState().observe(getViewLifecycleOwner(), locationServiceState -> {
            if (getView() != null) {
                setupView(getView());
                if (locationServiceState) {
                    focusMap();
                }
            }
        });

        // The value is ignored; any change of home screen only lets the setter view decide again
        // whether to show itself.
        viewModel.getHomeScreen().observe(getViewLifecycleOwner(), homeScreen -> {
            this.homeScreen.showIfNotHomeScreen();
        });

        // Let the user pick this screen as the home screen
        homeScreen.setScreen("map", getString(R.string.msg_show_map_on_startup), viewModel);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Touches on the timings panel collapse the map. The listener is set on every resume, so
        // it keeps pointing at this fragment instance.
        BusArrivalTimingsFragment fragment = (BusArrivalTimingsFragment) getChildFragmentManager().findFragmentById(R.id.bus_arrival_timings);
        fragment.setOnTouchListener(() -> collapseMap(getView()));

        if (getView() != null) {
            setupView(getView());
        }

        // The map is refocused on every resume, but only when location is available.
        if (LocationHelper.isLocationServiceAvailable(getContext())) {
            focusMap();
        }
        StartupScreenSetterView homeScreen = getView().findViewById(R.id.home_screen);
        homeScreen.check();
    }

    /**
     * The centre is the given location, or the fallback point when it is null. The map fragment is
     * created on the first call only, and every call reconfigures the map inside getMapAsync.
     */
    private void setView(View rootView, Location myLocation) {
        try {
            FragmentManager fm = getChildFragmentManager();
            SupportMapFragment mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);

            LatLng singapore;
            if (myLocation != null) {
                singapore = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            } else {
                singapore = getSingaporeLocation();
            }

            // On later calls the existing fragment keeps its own camera. The initial 15.5 zoom and
            // the bearing apply only when the fragment is first created.
            if (mapFragment == null) {
                GoogleMapOptions mapOptions = new GoogleMapOptions()
                        .camera(new CameraPosition.Builder()
                                .target(singapore)
                                .bearing(OrientationHelper.getOrientationAngle())
                                .zoom(15.5f)// Zoom 14 = street, control the point at which change from circles to tile marker.
                                .build()
                        );
                mapFragment = SupportMapFragment.newInstance(mapOptions);
                fm.beginTransaction()
                        .add(R.id.map, mapFragment)
                        .commit();
            }

            // Gives the lambdas below an effectively final copy of the chosen centre.
            LatLng finalSingapore = singapore;
            mapFragment.getMapAsync(googleMap -> {

                try {
                    List<BusStop> nearestBusStops = DataMall.findNearestBusStops(getContext(), myLocation, true);
                    float closestDistance;
                    if (nearestBusStops.size() > 0) {
                        BusStop b = nearestBusStops.get(0);
                        closestDistance = LocationHelper.computeDistance(myLocation, b.getLocation());
                    }

                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                    googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), ThemeManager.getMapStyleResourceId(getContext())));
                    // A new adapter is installed on each setup, which also starts it with an empty
                    // services cache.
                    googleMap.setInfoWindowAdapter(new BusStopInfoWindowAdapter(getActivity()));

                    // Markers are drawn only after the map has loaded. clear() first removes the
                    // markers left by any earlier setup.
                    googleMap.setOnMapLoadedCallback(() -> {
                        try {
                            float zIndex = 0;
                            googleMap.clear();
                            // The title mode starts from the current zoom. On a freshly created
                            // map at 15.5 this makes it true.
                            isMarkerShowingTitle = googleMap.getCameraPosition().zoom >= 14;

                            // Walking the list from the end gives the farthest stop the lowest
                            // z-index. With three stops, index 2 gets z 0, index 1 gets z 1 and
                            // index 0 gets z 2, so the nearest stop sits on top and the
                            // you-are-here marker, at z 3, sits above them all.
                            for (int i = nearestBusStops.size() - 1; i >= 0; i--) { // Put distant stops at the back
                                BusStop b = nearestBusStops.get(i);
                                // A stop is skipped only when both coordinates are zero.
                                if (b.getLatitude() != 0 || b.getLongitude() != 0) {
                                    LatLng latLng = new LatLng(b.getLatitude(), b.getLongitude());
                                    Bitmap bitmap = b.generateBusStopMarkerBitmap(getContext(), "+", isMarkerShowingTitle);
                                    Marker marker = googleMap.addMarker(new MarkerOptions()
                                            .position(latLng)
                                            .anchor(0.5f, 0.5f)
                                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                                    );
                                    marker.setTag(b);
                                    marker.setZIndex(zIndex++);
                                }
                            }

                            // Add 'you are here' marker
                            Bitmap bitmap = BitmapHelper.getBitmap(getContext(), ThemeManager.resolveResourceId(getContext(), R.attr.marker_people), 32 , 32);
                            Marker marker = googleMap.addMarker(new MarkerOptions()
                                    .position(finalSingapore)
                                    .anchor(0.5f, 0.5f)
                                    .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
                            marker.setTag(getContext().getString(R.string.label_you_are_here));
                            marker.setZIndex(zIndex++);
                            // Opens the you-are-here window straight away, and the adapter renders
                            // it with the title-only layout.
                            marker.showInfoWindow();

                            // The camera animates to zoom 17. If it starts below 14, the move
                            // listener sees the crossing and redraws the markers with titles.
                            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                                            .target(finalSingapore)
                                            .bearing(OrientationHelper.getOrientationAngle())
                                            .zoom(17)// Zoom 14 = street, control the point at which change from circles to tile marker.
                                            .build()),
                                    new GoogleMap.CancelableCallback() {
                                        @Override
                                        public void onCancel() {
                                        }

                                        @Override
                                        public void onFinish() {
                                        }
                                    });
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    });

                    // The condition is true exactly when the zoom mode differs from
                    // isMarkerShowingTitle. For example, zooming from 13.8 to 14.1 triggers one
                    // redraw with titles.
                    googleMap.setOnCameraIdleListener(() -> {
                        boolean isMarkerShowingTitleCloserZoom = googleMap.getCameraPosition().zoom >= 14;
                        if ((isMarkerShowingTitleCloserZoom && !isMarkerShowingTitle) || (!isMarkerShowingTitleCloserZoom && isMarkerShowingTitle)) {
                            // The flag is updated before the redraw, so further frames of the same
                            // move do not rebuild the markers again.
                            isMarkerShowingTitle = isMarkerShowingTitleCloserZoom;
                            createMarkers(googleMap, isMarkerShowingTitleCloserZoom);
                        }
                    });

                    // This check repeats the idle check on every move frame, so markers switch
                    // mode while the user is still zooming, not only once the camera stops.
                    googleMap.setOnCameraMoveListener(() -> {
                        boolean isMarkerShowingTitleCloserZoom = googleMap.getCameraPosition().zoom >= 14;
                        if ((isMarkerShowingTitleCloserZoom && !isMarkerShowingTitle) || (!isMarkerShowingTitleCloserZoom && isMarkerShowingTitle)) {
                            isMarkerShowingTitle = isMarkerShowingTitleCloserZoom;
                            createMarkers(googleMap, isMarkerShowingTitleCloserZoom);
                        }
                    });

                    // Clicks on the you-are-here marker, whose tag is a String, are ignored here.
                    googleMap.setOnMarkerClickListener(marker -> {
                        if (marker.getTag() instanceof BusStop) {
                            BusStop busStop = (BusStop) marker.getTag();

                            BusArrivalTimingsFragment fragment =  (BusArrivalTimingsFragment) getChildFragmentManager().findFragmentById(R.id.bus_arrival_timings);
                            fragment.setBusStop(busStop);

                            RecentBusStop.setLastVisitedBusStop(getContext(), busStop.getBusStopId());
                            viewModel.setRecentBusStopId(busStop.getBusStopId());

                            collapseMap(getView());
                        }
                        // Returning false keeps the map's default click handling, which centres
                        // the camera on the marker and opens its info window.
                        return false;
                    });

                    googleMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
                        @Override
                        public void onCameraMoveStarted(int reason) {
                            // 1 is REASON_GESTURE, so only user gestures expand the map.
                            // Programmatic camera animations leave it as it is.
                            if (reason == 1) {
                                expandMap(getView());
                            }
                        }
                    });

                } catch (Exception e) {
                }

            });
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Rebuilds every marker from the cached latest location, not from the location setView used.
     * The you-are-here marker can therefore move, and its info window is reopened because clear()
     * closes it.
     */
    private void createMarkers(GoogleMap googleMap, boolean isMarkerShowingTitleCloserZoom) {
        Activity activity = getActivity();
        Location myLocation = LocationManager.getCachedLatestLocation(activity);
        // myLocation is dereferenced without a check, so this path expects a cached location to
        // exist.
        LatLng latLng = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());

        List<BusStop> nearestBusStops = DataMall.findNearestBusStops(getContext(), myLocation, true);

        float zIndex  = 0;
        googleMap.clear();
        for (int i = nearestBusStops.size() - 1; i >= 0; i--) { // Put distant stops at the back
            BusStop busStop = nearestBusStops.get(i);
            if (busStop.getLatitude() != 0 || busStop.getLongitude() != 0) {
                LatLng busStopLatLng = new LatLng(busStop.getLatitude(), busStop.getLongitude());
                Bitmap bitmap = busStop.generateBusStopMarkerBitmap(activity, "+", isMarkerShowingTitleCloserZoom);
                Marker marker = googleMap.addMarker(new MarkerOptions()
                        .position(busStopLatLng)
                        .anchor(0.5f, 0.5f)
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                );
                marker.setTag(busStop);
                marker.setZIndex(zIndex++);
            }
        }

        // Add 'you are here' marker
        Bitmap bitmap = BitmapHelper.getBitmap(activity, ThemeManager.resolveResourceId(getContext(), R.attr.marker_people), 32 , 32);
        Marker marker = googleMap.addMarker(new MarkerOptions()
                .position(latLng)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
        marker.setTag(activity.getString(R.string.label_you_are_here));
        marker.setZIndex(zIndex++);
        marker.showInfoWindow();
    }

    private LatLng getSingaporeLocation() {
        return new LatLng(1.3660471, 103.8639389);// Location: Singapore centroid
    }

    private void expandMap(View rootView) {
        // Returns early when the map is already expanded, so repeated gestures do not replay the
        // slide.
        if (mapState == MAP_STATE_EXPANDED) return;
        mapState = MAP_STATE_EXPANDED;
        View map = rootView.findViewById(R.id.map);
        AnimationHelper.slideView(map, 4f, 500);
    }

    private void collapseMap(View rootView) {
        // Returns early when the map is already collapsed, so repeated taps do not replay the
        // slide.
        if (mapState == MAP_STATE_COLLAPSED) return;
        mapState = MAP_STATE_COLLAPSED;
        View map = rootView.findViewById(R.id.map);
        AnimationHelper.slideView(map, .2f, 500);
    }

    private void focusMap() {
        // The cast means this fragment must be hosted by MainActivity.
        MainActivity activity = (MainActivity) getActivity();

        Logger.debug("#: requesting latest location ..");

        // Pre-render the map using cached location if just launched
        if ("map".equals(activity.getHomeScreen()) && activity.isNewSession()) {
            // A null cached location still renders the map, because setView falls back to its
            // fixed centre.
            Location myLocation = LocationManager.getCachedLatestLocation(getContext());
            setView(getView(), myLocation);

            // Show the bus stop nearest to the cached location
            List<BusStop> nearestBusStops = DataMall.findNearestBusStops(getContext(), myLocation);
            // Only the first stop in the list is loaded into the panel and recorded as the last
            // visited stop.
            if (nearestBusStops.size() > 0) {
                BusStop b = nearestBusStops.get(0);

                BusArrivalTimingsFragment fragment =  (BusArrivalTimingsFragment) getChildFragmentManager().findFragmentById(R.id.bus_arrival_timings);
                fragment.setBusStop(b);

                RecentBusStop.setLastVisitedBusStop(getContext(), b.getBusStopId());
                viewModel.setRecentBusStopId(b.getBusStopId());
            }

        } else {
            // In every other case the fragment waits for a fresh location from MainActivity and
            // then runs the same steps as the cached path.
            activity.requestCurrentLocation((myLocation) -> {
                setView(getView(), myLocation);

                List<BusStop> nearestBusStops = DataMall.findNearestBusStops(getContext(), myLocation);
                if (nearestBusStops.size() > 0) {
                    BusStop b = nearestBusStops.get(0);

                    BusArrivalTimingsFragment fragment = (BusArrivalTimingsFragment) getChildFragmentManager().findFragmentById(R.id.bus_arrival_timings);
                    fragment.setBusStop(b);

                    RecentBusStop.setLastVisitedBusStop(getContext(), b.getBusStopId());
                    viewModel.setRecentBusStopId(b.getBusStopId());
                }
            });
        }
    }

    private void setupView(View rootView) {
        // Handles both states; click listeners are set again on every call while location is
        // available.
        MapContainerFragment mapFragment = rootView.findViewById(R.id.map);
        FrameLayout busArrivalTimingsFrameLayout = rootView.findViewById(R.id.bus_arrival_timings);
        ImageView refreshButton = rootView.findViewById(R.id.refresh_button);
        ImageView locateButton = rootView.findViewById(R.id.locate_button);
        NoLocationServicesView noLocationServicesView = rootView.findViewById(R.id.no_location_services);

        // Without location services, the map, the panel and both buttons are hidden and only the
        // prompt is shown.
        if (!LocationHelper.isLocationServiceAvailable(getContext())) {
            noLocationServicesView.setActivity(getActivity());
            noLocationServicesView.setMessage(getString(R.string.msg_location_services_required_for_map_view));
            mapFragment.setVisibility(View.GONE);
            busArrivalTimingsFrameLayout.setVisibility(View.GONE);
            locateButton.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);

            noLocationServicesView.setVisibility(View.VISIBLE);
        } else {
            mapFragment.setVisibility(View.VISIBLE);
            busArrivalTimingsFrameLayout.setVisibility(View.VISIBLE);
            locateButton.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.VISIBLE);
            noLocationServicesView.setVisibility(View.GONE);

            // Locate expands the map and then fetches a new location to re-centre on.
            locateButton.setOnClickListener(view -> {
                expandMap(getView());
                focusMap();
            });

            // Refresh collapses the map to make room for the panel, then reloads the timings for
            // the current stop.
            refreshButton.setOnClickListener(view -> {
                collapseMap(getView());
                BusArrivalTimingsFragment fragment =  (BusArrivalTimingsFragment) getChildFragmentManager().findFragmentById(R.id.bus_arrival_timings);
                fragment.refreshTimings();
            });
        }
    }
}
