/*
 * Shows the tracked journey on a Google map, with numbered markers for the route's bus stops and
 * one marker for the user's own position. Four view-model observers drive it. Track info, track
 * state and destination changes rebuild the map setup through refreshJourneyMapView. Location
 * updates only redraw the position marker, and animate the camera to it when the map has not moved
 * for five seconds. The route, trackerInfo, showBusIcon, isMarkerShowingTitle and mapLastScrolled
 * fields are shared between those observers and the map callbacks. The map fragment is created in
 * the R.id.map container the first time a refresh finds none there.
 */
package com.lorvavex.mybuskaki.ui.track.trackdetails;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorvavex.mybuskaki.MainActivity;
import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusRoute;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.ThemeManager;
import com.lorvavex.mybuskaki.track.JourneyTrackerInfo;
import com.lorvavex.mybuskaki.track.JourneyTrackerModel;
import com.lorvavex.mybuskaki.ui.arrival.map.BusStopInfoWindowAdapter;
import com.lorvavex.mybuskaki.util.BitmapHelper;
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

public class TrackMapFragment extends Fragment {
    /**
     * Stops of the tracked route, rebuilt from trackerInfo on every track-info change; while it is
     * null, createMarkers draws only the position marker.
     */
    private List<BusRoute> route;
    private JourneyTrackerInfo trackerInfo;
    /**
     * Position marker kept so createBusMarker can remove the previous one before adding the next.
     */
    private Marker currentLocationMarker;
    private AppViewModel viewModel;
    /**
     * Whether stop markers were last drawn with titles (zoom 14 or more); the camera listeners
     * compare against it so markers are rebuilt only when the zoom crosses 14.
     */
    private boolean isMarkerShowingTitle;
    /**
     * Picks the bus icon instead of the walking-person icon for the position marker; true only in
     * the tracking and pending-destination states.
     */
    private boolean showBusIcon;
    /**
     * Wall-clock ms of the last camera move; a move at t=10000 holds back camera following until
     * after t=15000.
     */
    private long mapLastScrolled;

    /**
     * Arguments are empty; all data comes from the AppViewModel obtained in onViewCreated.
     */
    public static TrackMapFragment newInstance() {
        final Bundle args = new Bundle();
        TrackMapFragment fragment = new TrackMapFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Obtained from the host activity, so every observer below and shouldShowBusIcon depend on
        // this assignment.
        this.viewModel = AppViewModel.get(requireActivity());

        // The route is recomputed before the redraw so the markers drawn by refreshJourneyMapView
        // match the new track info.
        this.viewModel.getTrackInfo().observe(getViewLifecycleOwner(), trackerInfo1 -> {
            this.trackerInfo = trackerInfo1;
            this.route = JourneyTrackerModel.getBusRoute(getContext(), trackerInfo);
            this.showBusIcon = shouldShowBusIcon();
            Logger.debug("#: track info changed, refreshing map view..");
            refreshJourneyMapView();
        });

        this.viewModel.getLocation().observe(getViewLifecycleOwner(), location -> {
            // Smooth camera following is on only when more than 5000 ms have passed since the last
            // camera move; otherwise only the marker moves.
            refreshJourneyMapViewToPosition(location, System.currentTimeMillis() - this.mapLastScrolled > 5 * 1000);
        });

        this.viewModel.getTrackState().observe(getViewLifecycleOwner(), trackState -> {
            // What icon to display?
            this.showBusIcon = trackState == JourneyTrackerModel.TRACK_STATE_TRACKING || trackState == JourneyTrackerModel.TRACK_STATE_PENDING_DESTINATION;

            Logger.debug("#: track state changed, refreshing map view..");
            refreshJourneyMapView();

            Logger.debug("#: @@ state changed, show bus icon: %s", this.showBusIcon);
        });

        this.viewModel.getTrackDestination().observe(getViewLifecycleOwner(), destination -> {
            Logger.debug("#: destination changed, refreshing map view..");
            refreshJourneyMapView();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_track_details_map, container, false);

        // Reset each time the view is recreated so a title decision or move time from an earlier
        // view is not carried over.
        this.isMarkerShowingTitle = false;
        this.showBusIcon = false;
        this.mapLastScrolled = 0;

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads the current track state so the position icon matches it when the fragment
        // returns to the foreground.
        this.showBusIcon = shouldShowBusIcon();
    }

    /**
     * True only when the track state LiveData exists, holds a value, and that value is tracking or
     * pending destination; false before any state is set. Needs viewModel, which is assigned in
     * onViewCreated.
     */
    private boolean shouldShowBusIcon() {
        boolean result = false;

        if (this.viewModel.getTrackState() != null) {
            Integer state = this.viewModel.getTrackState().getValue();
            if (state != null) {
                result = (state == JourneyTrackerModel.TRACK_STATE_TRACKING || state == JourneyTrackerModel.TRACK_STATE_PENDING_DESTINATION);
            }
        }

        return result;
    }

    // Simply move map focus to supplied location
    public void refreshJourneyMapViewToPosition(Location location, boolean isSmooth) {
        // The map fragment is a child of this view, so nothing is done before the view exists or
        // after it is gone.
        if (getView() == null) {
            return;
        }

        // If no refresh has added the map fragment yet, this location is dropped.
        SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);
        if (mapFragment != null) {
            // Only the position marker is redrawn here; the stop markers stay as they are.
            mapFragment.getMapAsync(googleMap -> {
                final LatLng item = new LatLng(location.getLatitude(), location.getLongitude());
                createBusMarker(googleMap, location);

                // Keeps the current zoom and tilt and turns the bearing to the device orientation;
                // with isSmooth false the camera does not move.
                if (isSmooth) {
                    // ANIMATE //
                    final CameraPosition focusedPosition = new CameraPosition(item,
                            googleMap.getCameraPosition().zoom,
                            googleMap.getCameraPosition().tilt,
                            OrientationHelper.getOrientationAngle());
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(focusedPosition));
                }
            });
        }
    }

    /**
     * Creates the map fragment if it is absent, then reinstalls the style, info window adapter and
     * listeners on every call. Each setter replaces the earlier listener of its kind, so repeated
     * calls do not stack listeners. Stop markers are drawn from the map-loaded callback and
     * redrawn by the camera listeners.
     */
    private void refreshJourneyMapView() {
        if (getView() == null) {
            return;
        }

        Runnable mapFocuser = () -> {
            try {
                SupportMapFragment mapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.map);

                // First refresh: the new map starts centred on the activity's last location at
                // zoom 15.
                if (mapFragment == null) {
                    final Location location = ((MainActivity)this.getActivity()).getLocation();
                    final LatLng marker = new LatLng(location.getLatitude(), location.getLongitude());
                    final CameraPosition position = new CameraPosition.Builder()
                            .target(marker)
                            .zoom(15)
                            .build();
                    mapFragment = SupportMapFragment.newInstance(new GoogleMapOptions().camera(position));
                    getChildFragmentManager().beginTransaction().add(R.id.map, mapFragment).commit();
                }

                mapFragment.getMapAsync(googleMap -> {
                    googleMap.getUiSettings().setMapToolbarEnabled(false);
                    // The map style resource is chosen by the theme.
                    googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), ThemeManager.getMapStyleResourceId(getContext())));
                    googleMap.setInfoWindowAdapter(new BusStopInfoWindowAdapter(getActivity()));
                    googleMap.setOnMapLoadedCallback(() -> {
                        // Titles show from zoom 14 upward, so the initial zoom of 15 gives titled
                        // markers.
                        this.isMarkerShowingTitle = (googleMap.getCameraPosition().zoom >= 14.0f);
                        createMarkers(googleMap, this.isMarkerShowingTitle);
                    });

                    googleMap.setOnCameraIdleListener(() -> {
                        boolean isShowingTitle = (googleMap.getCameraPosition().zoom >= 14.0f);
                        // True only when the zoom crossed 14 in either direction since the last
                        // draw, so idle events at the same zoom do not clear and redraw every
                        // marker.
                        if ((isShowingTitle && !this.isMarkerShowingTitle) || (!isShowingTitle && this.isMarkerShowingTitle)) {
                            this.isMarkerShowingTitle = isShowingTitle;
                            createMarkers(googleMap, this.isMarkerShowingTitle);
                        }
                    });

                    // The same check runs during movement, so titles switch during a pinch rather
                    // than only when the camera settles.
                    googleMap.setOnCameraMoveListener(() -> {
                        boolean isShowingTitle = (googleMap.getCameraPosition().zoom >= 14.0f);
                        if ((isShowingTitle && !this.isMarkerShowingTitle) || (!isShowingTitle && this.isMarkerShowingTitle)) {
                            this.isMarkerShowingTitle = isShowingTitle;
                            createMarkers(googleMap, this.isMarkerShowingTitle);
                        }

                        // Every camera move stamps this, which holds off camera following in the
                        // location observer for 5 seconds.
                        this.mapLastScrolled = System.currentTimeMillis();
                    });

                });
            } catch (Exception ex) { Logger.error(ex); }
        };

        // Runs at once on the calling thread.
        mapFocuser.run();
    }

    /**
     * Clears every marker, the position marker included, then adds one marker per stop with
     * non-zero coordinates in route order, and re-adds the position marker last.
     */
    private void createMarkers(GoogleMap googleMap, boolean showTitle) {
        final Context context = this.getContext();

        googleMap.clear();
        if (this.route != null && context != null) {
            // Numbers advance only for drawn stops: if the second stop has a zero latitude, the
            // third stop is labelled 2.
            int markerCount = 1;
            float zIndex = 0;
            for (BusRoute routeStop : this.route) {
                final BusStop busStop = routeStop.getBusStop();
                // Stops with a zero latitude or longitude get no marker.
                if (busStop.getLatitude() != 0 && busStop.getLongitude() != 0) {
                    final LatLng item = new LatLng(busStop.getLatitude(), busStop.getLongitude());
                    // The destination always shows its title in the highlight style, whatever the
                    // zoom.
                    final boolean isDestination = busStop.getBusStopId().equals(this.trackerInfo.getDestinationBusStopId());

                    final Bitmap markerBitmap = isDestination ?
                            busStop.generateBusStopMarkerBitmap(context, String.valueOf(markerCount++), true, BusStop.MARKER_HIGHLIGHT):
                            busStop.generateBusStopMarkerBitmap(context, String.valueOf(markerCount++), showTitle, BusStop.MARKER_NORMAL);

                    final Marker marker = googleMap.addMarker(new MarkerOptions()
                            .position(item)
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)));
                    marker.setTag(busStop);

                    // Plain stops stack 0, 1, 2… in route order. With 10 stops, the destination
                    // gets 11, above every plain stop, whose highest value is at most 9.
                    if (isDestination) {
                        marker.setZIndex(this.route.size() + 1);
                    } else {
                        marker.setZIndex(zIndex++);
                    }
                }
            }
        }

        // With no attached activity, no position marker is drawn.
        final MainActivity mainActivity = (MainActivity)this.getActivity();
        if (mainActivity != null) {
            final Location location = mainActivity.getLocation();
            createBusMarker(googleMap, location);
        }
    }

    private void createBusMarker(GoogleMap googleMap, Location location) {
        // Delete marker first
        if (null != this.currentLocationMarker) {
            this.currentLocationMarker.remove();
            this.currentLocationMarker = null;
        }

        final LatLng item = new LatLng(location.getLatitude(), location.getLongitude());
        // The theme attribute resolves to a drawable that is scaled to 32 by 32.
        final int resourceId = ThemeManager.resolveResourceId(getContext(), this.showBusIcon ? R.attr.marker_bus: R.attr.marker_people);
        final Bitmap markerBitmap = BitmapHelper.getBitmap(getActivity(), resourceId, 32, 32);

        this.currentLocationMarker = googleMap.addMarker(new MarkerOptions()
                .position(item)
                .anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromBitmap(markerBitmap)));

        // Put the marker on top of z-index
        this.currentLocationMarker.setZIndex(9999);
        // Stop markers carry a BusStop tag while this one carries a string, so the info window
        // adapter receives both kinds of tag.
        this.currentLocationMarker.setTag(getActivity().getString(R.string.label_you_are_here));
        // Opening its info window keeps the label visible without a tap.
        this.currentLocationMarker.showInfoWindow();
    }
}
