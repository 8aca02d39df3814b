/*
 * Shows one bus service's route for one direction as markers on an embedded map. The view is built
 * in onCreateView and again each time the shared view model's service number changes. Each time,
 * setView adds the child map if it is missing and registers its listeners, and those listeners
 * call createMarkers, which clears the map and draws one marker per usable stop. The
 * isMarkerShowingTitle field remembers which marker style is drawn, so camera movement rebuilds
 * markers only when the zoom crosses 15. Tapping a marker's info window sends that stop's id to
 * the view model for navigation.
 */
package com.lorvavex.mybuskaki.ui.guide.busservice;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lorvavex.mybuskaki.R;
import com.lorvavex.mybuskaki.domain.BusRoute;
import com.lorvavex.mybuskaki.domain.BusService;
import com.lorvavex.mybuskaki.domain.BusStop;
import com.lorvavex.mybuskaki.domain.DataMall;
import com.lorvavex.mybuskaki.domain.ThemeManager;
import com.lorvavex.mybuskaki.ui.arrival.map.BusStopInfoWindowAdapter;
import com.lorvavex.mybuskaki.util.Logger;
import com.lorvavex.mybuskaki.util.MetricHelper;
import com.lorvavex.mybuskaki.viewmodel.AppViewModel;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class BusServiceMapFragment extends Fragment {

    private String serviceNumber, direction;
    /**
     * True when the markers now on the map were drawn for zoom 15 or above; the camera listeners
     * compare against it so markers are rebuilt only when the zoom crosses that level.
     */
    private boolean isMarkerShowingTitle;
    private AppViewModel viewModel;

    /**
     * Arguments go in a Bundle so the framework can recreate the fragment with the same service
     * and direction; onCreate reads them back.
     */
    public static BusServiceMapFragment newInstance(String serviceNumber, String direction) {
        BusServiceMapFragment fragment = new BusServiceMapFragment();
        Bundle args = new Bundle();
        args.putString("serviceNumber", serviceNumber);
        args.putString("direction", direction);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            serviceNumber = args.getString("serviceNumber");
            direction = args.getString("direction");
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewModel = AppViewModel.get(requireActivity());
        // Replaces the argument's service number with the shared one and redraws, while direction
        // stays as the arguments gave it; getView() may be null here, which setView ignores.
        viewModel.getServiceNumber().observe(getViewLifecycleOwner(), serviceNumber -> {
            BusServiceMapFragment.this.serviceNumber = serviceNumber;
            setView(getView());
        });
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View view = inflater.inflate(R.layout.fragment_guide_bus_service_map, container, false);
        // The first draw happens here, before the view is attached; setView only needs a non-null
        // view.
        setView(view);
        return view;
    }

    private void setView(View view) {
        if (view == null) {
            return;
        }

        FragmentManager childFragmentManager = getChildFragmentManager();

        // Looking the child up by its container id keeps a single map: on a later setView call, or
        // after the child manager restores state, the existing map fragment is reused and only the
        // callbacks are attached again.
        SupportMapFragment mapFragment = (SupportMapFragment) childFragmentManager.findFragmentById(R.id.map);
        if (mapFragment == null) {
            // Initialize the map.
            CameraPosition mapCameraPosition = new CameraPosition.Builder().target(getSingaporeLocation()).zoom(11).build();

            GoogleMapOptions mapOptions = new GoogleMapOptions()
                    .camera(mapCameraPosition)
                    .mapToolbarEnabled(false)
                    .mapType(GoogleMap.MAP_TYPE_NORMAL);

            mapFragment = SupportMapFragment.newInstance(mapOptions);
            childFragmentManager.beginTransaction()
                    .add(R.id.map, mapFragment)
                    .commit();
        }

        // The callback runs once the map is ready, and every listener inside uses that map
        // instance; the load callback below makes the first createMarkers call.
        mapFragment.getMapAsync(map -> {
            // Disable map toolbar
            map.getUiSettings().setMapToolbarEnabled(false);

            // apply themed map style
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(
                    getContext(), ThemeManager.getMapStyleResourceId(getContext())));

            // create info window
            map.setInfoWindowAdapter(new BusStopInfoWindowAdapter(getActivity()));

            // A map that has already loaded calls back at once, so first load and a service change
            // are the only paths that pass reposition = true. The camera fits the route then, and
            // later zoom changes leave it where the user put it.
            map.setOnMapLoadedCallback(() -> {
                try {
                    // At zoom 15 or more, createMarkers draws every stop with the highlighted
                    // (true) style; below it, only terminals or loop stops get that style.
                    boolean isMarkerShowingTitle = map.getCameraPosition().zoom >= 15.0f;
                    BusServiceMapFragment.this.isMarkerShowingTitle = isMarkerShowingTitle;
                    createMarkers(map, isMarkerShowingTitle, true);
                } catch (Exception e) {
                    Logger.error(e);
                }
            });
            map.setOnCameraIdleListener(() -> {
                try {
                    boolean isMarkerShowingTitle = map.getCameraPosition().zoom >= 15.0f;
                    // Rebuilds only when the computed style differs from the stored one: zooming
                    // from 14.5 to 15.2 redraws once, and zooming from 15.2 to 17 redraws nothing.
                    // Whichever of the move or idle listeners sees a crossing first updates the
                    // field, so the other then finds no change.
                    if ((isMarkerShowingTitle && !BusServiceMapFragment.this.isMarkerShowingTitle) ||
                            (!isMarkerShowingTitle && BusServiceMapFragment.this.isMarkerShowingTitle)) {
                        BusServiceMapFragment.this.isMarkerShowingTitle = isMarkerShowingTitle;
                        // reposition is false here so the rebuild keeps the camera where the user
                        // left it.
                        createMarkers(map, isMarkerShowingTitle, false);
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            });
            map.setOnCameraMoveListener(() -> {
                try {
                    boolean isMarkerShowingTitle = map.getCameraPosition().zoom >= 15.0f;
                    if ((isMarkerShowingTitle && !BusServiceMapFragment.this.isMarkerShowingTitle) ||
                            (!isMarkerShowingTitle && BusServiceMapFragment.this.isMarkerShowingTitle)) {
                        BusServiceMapFragment.this.isMarkerShowingTitle = isMarkerShowingTitle;
                        createMarkers(map, isMarkerShowingTitle, false);
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            });
            map.setOnInfoWindowClickListener(marker -> {
                try {
                    // navigate to bus stop info
                    Object marker_tag = marker.getTag();
                    // createMarkers tags each marker with its BusStop; the instanceof check skips
                    // markers that have any other tag or none.
                    if (marker_tag instanceof BusStop) {
                        BusStop busStop = (BusStop) marker.getTag();
                        viewModel.navigateToBusStop(getContext(), busStop.getBusStopId());
                    }
                } catch (Exception e) {
                    Logger.error(e);
                }
            });
        });
    }

    private LatLng getSingaporeLocation() {
        // Fixed target used only for the initial camera, before the route is fitted.
        return new LatLng(1.3660471, 103.8639389);
    }

    /**
     * Rebuilds every marker from scratch. It loads the service and route for the current
     * serviceNumber and direction, clears the map, filters the stops, adds one marker per stop
     * and, when reposition is true, animates the camera to fit them. Any exception, including one
     * from the data lookups, is logged and leaves the map as far as the rebuild got.
     */
    private void createMarkers(GoogleMap map, boolean isMarkerShowingTitle, boolean reposition) {
        try {
            BusService service = DataMall.getBusService(getContext(), serviceNumber);
            List<BusRoute> routes = DataMall.getBusRoute(getActivity(), serviceNumber, direction);
            LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();

            // Clearing first removes the markers of the previous style, so after each rebuild the
            // map holds one marker per stop; if routes is null the map stays empty.
            map.clear();
            if (routes != null) {
                List<BusStop> list_busStops = new ArrayList<>();
                for (BusRoute route : routes) {
                    BusStop stop = route.getBusStop();
                    // A stop is kept only when both coordinates are nonzero and its route distance
                    // is neither "-" nor empty. Numbering and the first/last choices below apply
                    // to this filtered list, not to the raw route.
                    if (stop.getLatitude() != 0f && stop.getLongitude() != 0f)
                        if (!"-".equals(route.getDistance()) && !"".equals(route.getDistance()))
                            list_busStops.add(stop);
                }
                // Every branch below increments markerNumber exactly once, so stop i of the
                // filtered list is labelled i + 1.
                int markerNumber = 1;
                for (int i = 0; i < list_busStops.size(); i++) {
                    int markerZIndex = 0;

                    BusStop stop = list_busStops.get(i);
                    LatLng point = new LatLng(stop.getLatitude(), stop.getLongitude());

                    Bitmap bitMap;

                    if (isMarkerShowingTitle) {
                        bitMap = stop.generateBusStopMarkerBitmap(getActivity(), String.valueOf(markerNumber++), true, BusStop.MARKER_NORMAL);
                    } else {
                        // Loop data is used only when both arrays are non-empty and of equal
                        // length, so busStopIds[j] pairs with locations[j]; otherwise the first
                        // and last filtered stops are highlighted.
                        String[] busStopIds = service.getLoopBusStopIdsAsArray();
                        String[] locations = service.getLoopLocationsAsArray();
                        if (busStopIds.length > 0 && busStopIds.length == locations.length) {
                            if (i == 0) {
                                bitMap = stop.generateBusStopMarkerBitmap(getActivity(), String.valueOf(markerNumber++), true, BusStop.MARKER_NORMAL);
                                // Highlighted markers add size + 1 to their z-index. With 10 stops
                                // an ordinary stop reaches at most 9 while a highlighted one
                                // starts at 11, so highlighted markers always draw on top.
                                markerZIndex = list_busStops.size() + 1;
                            } else {
                                // search for loop location
                                String location = null;
                                // The linear search takes the first matching id; a stop that
                                // matches no loop entry is drawn plain.
                                for (int j = 0; j < busStopIds.length; j++) {
                                    if (busStopIds[j].equals(stop.getBusStopId())) {
                                        location = locations[j];
                                        break;
                                    }
                                }
                                if (location != null) {
                                    bitMap = stop.generateBusStopMarkerBitmap(getActivity(), String.valueOf(markerNumber++), location, BusStop.MARKER_NORMAL);
                                    markerZIndex = list_busStops.size() + 1;
                                } else {
                                    bitMap = stop.generateBusStopMarkerBitmap(getActivity(), String.valueOf(markerNumber++), false, BusStop.MARKER_NORMAL);
                                }
                            }
                        } else {
                            // Without loop data the terminals are index 0 and the last index; with
                            // a single stop both conditions pick the same marker.
                            if (i == 0 || i == list_busStops.size() - 1) {
                                bitMap = stop.generateBusStopMarkerBitmap(getActivity(), String.valueOf(markerNumber++), true, BusStop.MARKER_NORMAL);
                                markerZIndex = list_busStops.size() + 1;
                            } else {
                                bitMap = stop.generateBusStopMarkerBitmap(getActivity(), String.valueOf(markerNumber++), false, BusStop.MARKER_NORMAL);
                            }
                        }
                    }
                    Marker marker = map.addMarker(new MarkerOptions()
                            .position(point)
                            .anchor(.5f, .5f)
                            .icon(BitmapDescriptorFactory.fromBitmap(bitMap)));
                    marker.setTag(stop);
                    if (isMarkerShowingTitle) {
                        // At title zoom every stop has the same style, so the z-index is just the
                        // list order.
                        marker.setZIndex(i);
                    } else {
                        // terminals and loop points are drawn above the other stops
                        marker.setZIndex(markerZIndex + i);
                    }
                    // Each marker's point widens the bounds used for the camera fit.
                    latLngBounds.include(point);
                }
                if (reposition) {
                    // 100 dp is converted to pixels so the fitted route keeps the same on-screen
                    // margin across screen densities. If no stop passed the filter, building the
                    // bounds throws, and the outer catch logs it with the camera left unchanged.
                    int padding = (int) MetricHelper.dipToPixel(getContext(), 100);
                    // Both callback methods are empty; no follow-up is needed whether the
                    // animation finishes or is cancelled.
                    map.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds.build(), padding), new GoogleMap.CancelableCallback() {
                        public void onFinish() {
                        }

                        public void onCancel() {
                        }
                    });
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }
}
