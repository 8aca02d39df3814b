/*
 * Shows on a map where the upcoming buses of one service are relative to a chosen bus stop, and
 * keeps their positions current while the screen is visible. The stop, service, direction and
 * visit come from arguments or saved state and drive every lookup. Each resume does a full render:
 * it fetches arrival data, draws the route stops leading to the stop, the stop itself and the
 * buses, then moves the camera. After that, timer ticks fetch again and replace only the bus
 * markers, reusing the marker list and starting z-index recorded by the full render.
 */
package com.lorvavex.mybuskaki.ui.arrival;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusArrivalInfo;
import com.lorvavex.mybuskaki.domain.BusRoute;
import com.lorvavex.mybuskaki.domain.BusServiceArrivalInfo;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.Preferences;
import com.lorvavex.mybuskaki.domain.ThemeManager;
import com.lorvavex.mybuskaki.util.BitmapHelper;
import com.lorvavex.mybuskaki.util.LocationHelper;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.MetricHelper;
import com.lorvavex.mybuskaki.util.RefreshTimer;
import com.lorvavex.mybuskaki.util.SnackbarHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class BusArrivalLocationFragment extends Fragment {

    private String busStopId;

    private String serviceNumber;

    private String direction;

    /**
     * Together with direction, picks which arrival entry of the service belongs to this screen.
     * Entries with a different visit are skipped.
     */
    private int visit;

    /**
     * Bus markers from the latest render or update. They are removed and rebuilt on every timer
     * refresh, while the stop markers stay.
     */
    private List<Marker> nextBusMarkers;

    /**
     * Marker of the nearest bus. Its info window opens once the camera animation finishes or is
     * cancelled.
     */
    private Marker nextBusMarker;

    /**
     * First z-index above all stop markers, so redrawn bus markers always sit on top of them.
     */
    private float nextBusZIndex;

    /**
     * Drives the periodic partial refreshes. It is paused in onPause and resumed in onResume.
     */
    private RefreshTimer refreshTimer;

    public BusArrivalLocationFragment() {
    }

    /**
     * The keys written here are the same ones read in onCreate and written in onSaveInstanceState.
     */
    public static BusArrivalLocationFragment newInstance( String busStopId, String serviceNumber, String direction, int visit) {
        BusArrivalLocationFragment fragment = new BusArrivalLocationFragment();

        Bundle bundle = new Bundle();
        bundle.putString("busStopId", busStopId);
        bundle.putString("serviceNumber", serviceNumber);
        bundle.putString("direction", direction);
        bundle.putInt("visit", visit);
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments, when present, take precedence over saved state. Both carry the same four
        // keys, so either source can fill the fields.
        Bundle args = getArguments();
        if (null != args) {
            savedInstanceState = args;
        }
        if (savedInstanceState != null) {
            this.busStopId = savedInstanceState.getString("busStopId");
            this.serviceNumber = savedInstanceState.getString("serviceNumber");
            this.direction = savedInstanceState.getString("direction");
            this.visit = savedInstanceState.getInt("visit");
        }

        // Each trigger does a partial refresh that only moves bus markers, which relies on a full
        // render having set up the marker list.
        refreshTimer = new RefreshTimer(Preferences.getArrivalTimingRefreshInterval(getContext()));
        refreshTimer.onTrigger(() -> refreshView(false));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_arrival_location, container, false);
        setView(view);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        refreshTimer.pause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A full render runs first, and only then does the timer resume its partial updates.
        refreshView(true);
        refreshTimer.resume(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("busStopId", busStopId);
        outState.putString("serviceNumber", serviceNumber);
        outState.putString("direction", direction);
        outState.putInt("visit", visit);
    }

    private void setView( final View view ) {
        if( view != null ) {
            // Uses the child fragment manager so the map belongs to this fragment. After
            // recreation, the restored map fragment is found and reused, so no second one is
            // added.
            FragmentManager fragmentManager = getChildFragmentManager();
            SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map);
            if (mapFragment == null) {
                BusStop busStop = DataMall.getBusStop( getContext(), busStopId);
                Location location = busStop.getLocation();
                LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
                // The initial camera centers on the bus stop at zoom 16, with the map toolbar
                // turned off.
                GoogleMapOptions mapOptions = new GoogleMapOptions().camera(new CameraPosition.Builder().target(latLng).zoom(16).build()).mapToolbarEnabled(false).mapType(GoogleMap.MAP_TYPE_NORMAL);
                mapFragment = SupportMapFragment.newInstance(mapOptions);
                fragmentManager.beginTransaction().add(R.id.map, mapFragment).commit();
            }
        }
    }

    /**
     * full selects renderMap, which clears and redraws everything; otherwise updateMap replaces
     * only the bus markers.
     */
    private void refreshView( boolean full ) {
        Logger.debug("#: refreshing view..");

        // Arrival data arrives asynchronously. The list built in the callback gets up to three
        // buses from each matching entry.
        DataMall.asyncGetBusArrivalInfo(getContext(), busStopId, serviceNumber, busStopArrivalInfo -> {
            List<BusArrivalInfo> busArrivalInfoList = new ArrayList<>(3);
            BusArrivalInfo next;
            BusArrivalInfo subsequent;
            BusArrivalInfo third;
            if (!busStopArrivalInfo.hasError()) {
                for (BusServiceArrivalInfo busServiceArrivalInfo : busStopArrivalInfo.getArrivalInfo()) {
                    // Skips entries for another direction, except entries with no direction, and
                    // skips entries for a different visit.
                    if ((busServiceArrivalInfo.getDirection() !=null && !busServiceArrivalInfo.getDirection().equals(this.direction)) || busServiceArrivalInfo.getVisit() != this.visit) {
                        continue;
                    }
                    next = busServiceArrivalInfo.getNextBus();
                    // Buses without a known location are left out, so index 0 holds the nearest
                    // bus that has a position.
                    if (next != null && next.getLocation() != null) {
                        busArrivalInfoList.add(next);
                    }
                    subsequent = busServiceArrivalInfo.getSubsequentBus();
                    if (subsequent != null && subsequent.getLocation() != null) {
                        busArrivalInfoList.add(subsequent);
                    }
                    third = busServiceArrivalInfo.getThirdBus();
                    if (third != null && third.getLocation() != null) {
                        busArrivalInfoList.add(third);
                    }
                }
            }
            if( full ) {
                renderMap(busArrivalInfoList);
            } else {
                updateMap(busArrivalInfoList);
            }
        });
    }

    /**
     * Markers are drawn only after the map reports it has loaded. The bounds-based camera move in
     * createMarkers needs the map to have been laid out.
     */
    private void renderMap(List<BusArrivalInfo> busArrivalInfoList) {
        FragmentManager fragmentManager = getChildFragmentManager();
        SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(@NonNull GoogleMap map) {
                UiSettings settings = map.getUiSettings();
                settings.setMapToolbarEnabled(false);
                // The map style resource is picked by the current theme.
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), ThemeManager.getMapPlainStyleResourceId(getContext())));
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                    @Override
                    public void onMapLoaded() {
                        try {
                            BusStop busStop = DataMall.getBusStop(getContext(), busStopId);
                            createMarkers(map, busStop, busArrivalInfoList);

                        } catch (Exception e) {
                            Logger.error(e);
                        }
                    }
                });
            }
        });
    }

    private void updateMap(List<BusArrivalInfo> busArrivalInfoList) {
        FragmentManager fragmentManager = getChildFragmentManager();
        SupportMapFragment mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map);
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(@NonNull GoogleMap map) {
                // Errors while swapping markers are logged rather than thrown out of the map
                // callback.
                try {
                    updateNextBusMarker(map, busArrivalInfoList);
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        });
    }

    /**
     * Redraws the whole map: route stops, the target stop, then each bus, and finally moves the
     * camera. Z-index rises with every marker, so later markers draw over earlier ones. For
     * example, with 3 route stops the stops get 1, 2 and 3, the target stop gets 4, and the buses
     * start at 5.
     */
    private void createMarkers(GoogleMap map, BusStop busStop, List<BusArrivalInfo> busArrivalInfoList) {
        try {
            Bitmap bitmap;
            MarkerOptions markerOptions;

            LatLngBounds.Builder markerBoundsBuilder = new LatLngBounds.Builder();
            // Removes any markers left by an earlier full render.
            map.clear();

            int seq = 1;
            List<BusRoute> busRouteList = DataMall.getBusRouteToBusStop( getContext(), busStopId, serviceNumber, direction, visit);
            int totalStop = busRouteList.size();
            for( BusRoute busRoute : busRouteList ) {
                Location stopLocation = busRoute.getBusStop().getLocation();
                LatLng stopLatLng = new LatLng(stopLocation.getLatitude(), stopLocation.getLongitude());
                // Route stop labels count down from the list size while z-index counts up. With 3
                // stops, the first in the list shows 3 and the last shows 1.
                bitmap = busStop.generateBusStopMarkerBitmap(getActivity(), String.valueOf(totalStop--), false, BusStop.MARKER_NORMAL);
                markerOptions = new MarkerOptions().position(stopLatLng).anchor(0.5f, 0.5f).title(busRoute.getBusStop().getTitle()).zIndex(seq++).icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                map.addMarker(markerOptions);
            }

            Location location = busStop.getLocation();
            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            bitmap = BitmapHelper.getBitmap(getContext(), ThemeManager.resolveResourceId(getContext(), R.attr.marker_bus_stop ), 32, 32 );
            markerOptions = new MarkerOptions().position(latLng).anchor(0.5f, 0.5f).title(getContext().getString(R.string.label_bus_stop)).snippet(busStop.getTitle()).zIndex(seq++).icon(BitmapDescriptorFactory.fromBitmap(bitmap));
            // Opens the stop's info window first. After the camera moves, the nearest bus's window
            // replaces it, because the map shows only one info window at a time.
            map.addMarker(markerOptions).showInfoWindow();
            markerBoundsBuilder.include(latLng);
            Location nextNearestLocation = null;

            nextBusMarkers = new ArrayList<>();
            // Recorded so that updateNextBusMarker can restart bus z-indexes from the same value.
            nextBusZIndex = seq;
            // Walks the list backwards, so the nearest bus (index 0) is added last with the
            // highest z-index and draws on top. If the stop took 4, the third bus gets 5, the
            // subsequent bus 6 and the next bus 7.
            for( int i=busArrivalInfoList.size()-1; i>=0; i-- ) {
                BusArrivalInfo busArrivalInfo = busArrivalInfoList.get(i);
                Location busLocation = busArrivalInfo.getLocation();
                LatLng busLatLng = new LatLng(busLocation.getLatitude(), busLocation.getLongitude());
                // A vehicle type of DD gets the double-decker icon, and any other value gets the
                // plain bus icon.
                bitmap = BitmapHelper.getBitmap(getContext(), ThemeManager.resolveResourceId(getContext(), "DD".equals(busArrivalInfo.getVehicleType()) ? R.attr.marker_double_decker : R.attr.marker_bus), 28, 28);
                String timingMessage;
                int minutes = busArrivalInfo.getArrivalTimeInMinutes();
                // 0 minutes reads as arriving and 1 uses the singular text. Any other value, such
                // as 5, is formatted into the n-minutes text.
                if( minutes==0) {
                    timingMessage = getContext().getString(R.string.msg_arriving);
                } else if( minutes==1 ) {
                    timingMessage = getContext().getString(R.string.msg_arriving_in_1_min);
                } else {
                    timingMessage = String.format(getContext().getString(R.string.msg_arriving_in_n_min), minutes);
                }
                markerOptions = new MarkerOptions().position(busLatLng).anchor(0.5f, 0.5f).title(String.format(getContext().getString(R.string.label_bus_n), serviceNumber)).zIndex(seq++).snippet(timingMessage).icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                Marker busMarker = map.addMarker(markerOptions);
                nextBusMarkers.add(busMarker);
                if (i == 0) {
                    nextNearestLocation = busLocation;
                    nextBusMarker = busMarker; // capture the next nearest bus marker so we can show the info window later (after adjusting camera)
                    // The camera bounds cover only the stop and the nearest bus, not the farther
                    // buses.
                    markerBoundsBuilder.include(busLatLng);
                }
            }

            // When no bus has a location, a message is shown and distance stays 0, so the camera
            // zooms in on the stop.
            if( nextNearestLocation==null ) {
                SnackbarHelper.show( getView(), R.string.msg_next_bus_location_not_available);
            }

            float distance = 0f;
            // Distance is computed only when the stop's coordinates are both nonzero and a nearest
            // bus exists. Otherwise it stays 0.
            if( busStop.getLatitude()!=0 && busStop.getLongitude()!=0 && nextNearestLocation!=null) {
                distance = LocationHelper.computeDistance(nextNearestLocation, busStop.getLocation());
            }
            // Below 200, including when no bus was found, the camera centers on the stop at zoom
            // 15. Otherwise it fits the stop and the nearest bus, padded by 80 dp converted to
            // pixels.
            if (distance < 200) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15), new GoogleMap.CancelableCallback() {

                    @Override
                    public void onFinish() {
                        try {
                            // The window opens whether the animation finishes or is cancelled, and
                            // any exception from opening it is swallowed.
                            nextBusMarker.showInfoWindow();
                        } catch (Exception e) {
                            // ignore
                        }
                    }

                    @Override
                    public void onCancel() {
                        try {
                            nextBusMarker.showInfoWindow();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                });

            } else {
                // Same info-window handling as the close-up branch, applied after the bounds
                // animation.
                map.animateCamera(CameraUpdateFactory.newLatLngBounds(markerBoundsBuilder.build(), MetricHelper.dipToPixel(getContext(), 80 /* padding*/)), new GoogleMap.CancelableCallback() {

                    @Override
                    public void onFinish() {
                        try {
                            nextBusMarker.showInfoWindow();
                        } catch (Exception e) {
                            // ignore
                        }
                    }

                    @Override
                    public void onCancel() {
                        try {
                            nextBusMarker.showInfoWindow();
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                });
            }
        } catch( Exception e ) {
            Logger.error( e );
        }
    }

    /**
     * Replaces only the bus markers. It removes the old ones and adds new ones from nextBusZIndex
     * upward, in the same reverse order as createMarkers. Stop markers and the camera stay
     * untouched. It depends on nextBusMarkers and nextBusZIndex having been set by an earlier
     * createMarkers.
     */
    private void updateNextBusMarker(GoogleMap map, List<BusArrivalInfo> busArrivalInfoList) {
        Bitmap bitmap;
        MarkerOptions markerOptions;

        // A local copy, so the stored starting value is never advanced and every refresh begins at
        // the same z-index.
        float zIndex = nextBusZIndex;
        for( Marker marker : nextBusMarkers ) {
            marker.remove();
        }
        nextBusMarkers.clear();

        for( int i=busArrivalInfoList.size()-1; i>=0; i-- ) {
            BusArrivalInfo busArrivalInfo = busArrivalInfoList.get(i);
            Location busLocation = busArrivalInfo.getLocation();
            LatLng busLatLng = new LatLng(busLocation.getLatitude(), busLocation.getLongitude());
            bitmap = BitmapHelper.getBitmap(getContext(), ThemeManager.resolveResourceId(getContext(), "DD".equals(busArrivalInfo.getVehicleType()) ? R.attr.marker_double_decker : R.attr.marker_bus), 28, 28);
            String timingMessage;
            int minutes = busArrivalInfo.getArrivalTimeInMinutes();
            if( minutes==0) {
                timingMessage = getContext().getString(R.string.msg_arriving);
            } else if( minutes==1 ) {
                timingMessage = getContext().getString(R.string.msg_arriving_in_1_min);
            } else {
                timingMessage = String.format(getContext().getString(R.string.msg_arriving_in_n_min), minutes);
            }
            markerOptions = new MarkerOptions().position(busLatLng).anchor(0.5f, 0.5f).title(String.format(getContext().getString(R.string.label_bus_n), serviceNumber)).zIndex(zIndex++).snippet(timingMessage).icon(BitmapDescriptorFactory.fromBitmap(bitmap));
            Marker busMarker = map.addMarker(markerOptions);
            nextBusMarkers.add(busMarker);
            if (i == 0) {
                // Reopens the nearest bus's info window, because the marker that showed it was
                // just removed.
                busMarker.showInfoWindow();
            }
        }
    }
}
