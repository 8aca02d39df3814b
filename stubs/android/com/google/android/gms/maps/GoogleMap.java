/*
 * Stands in for Google Maps' GoogleMap (play-services-maps, which draws through Google Play
 * services, absent here). It draws nothing: it keeps the markers that the app adds, with their
 * positions, and the camera. It calls the loaded callback once its view is laid out, and after a
 * camera update the move-started, move and idle listeners and the update's callback, as a map does
 * once its animation ends. A marker's info window is the view that the app's adapter gives.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GoogleMap
{
    public static final int MAP_TYPE_NORMAL = 1;
    // the reason given to the move-started listener for a move the app asked for
    private static final int REASON_DEVELOPER_ANIMATION = 3;

    final Handler main = new Handler(Looper.getMainLooper());
    final Map<Marker, LatLng> markers = new LinkedHashMap<>();
    private final UiSettings uiSettings = new UiSettings();
    CameraPosition camera;
    View view;
    private InfoWindowAdapter infoWindowAdapter;
    private OnCameraMoveStartedListener moveStarted;
    private OnCameraMoveListener move;
    private OnCameraIdleListener idle;
    OnMarkerClickListener markerClick;
    OnInfoWindowClickListener infoWindowClick;

    GoogleMap(CameraPosition camera)
    {
        this.camera = camera;
    }

    public interface OnMapLoadedCallback
    {
        void onMapLoaded();
    }

    public interface OnCameraMoveStartedListener
    {
        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener
    {
        void onCameraMove();
    }

    public interface OnCameraIdleListener
    {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener
    {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener
    {
        void onInfoWindowClick(Marker marker);
    }

    public interface CancelableCallback
    {
        void onFinish();

        void onCancel();
    }

    public interface InfoWindowAdapter
    {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public Marker addMarker(MarkerOptions options)
    {
        return new Marker(options, markers, this::showInfoWindow);
    }

    public void clear()
    {
        markers.clear();
    }

    public CameraPosition getCameraPosition()
    {
        return camera;
    }

    public void animateCamera(CameraUpdate update)
    {
        animateCamera(update, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback)
    {
        // The camera jumps straight to its end position and each listener fires once; on the real
        // map the camera moves through the animation, and onCameraMove is called repeatedly.
        camera = update.move.apply(camera);
        main.post(() ->
        {
            if (moveStarted != null)
                moveStarted.onCameraMoveStarted(REASON_DEVELOPER_ANIMATION);
            if (move != null)
                move.onCameraMove();
            if (idle != null)
                idle.onCameraIdle();
            if (callback != null)
                callback.onFinish();
        });
    }

    public UiSettings getUiSettings()
    {
        return uiSettings;
    }

    /** No tiles are drawn, so no style is applied. */
    public boolean setMapStyle(MapStyleOptions style)
    {
        return true;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter)
    {
        infoWindowAdapter = adapter;
    }

    /** Called back once the map's view is laid out: there are no tiles to wait for. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback)
    {
        if (view.isLaidOut())
        {
            main.post(callback::onMapLoaded);
            return;
        }
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                v.removeOnLayoutChangeListener(this);
                main.post(callback::onMapLoaded);
            }
        });
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener)
    {
        moveStarted = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener)
    {
        move = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener)
    {
        idle = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener)
    {
        markerClick = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener)
    {
        infoWindowClick = listener;
    }

    // the adapter's whole window, else its contents for the map's frame; with no adapter, nothing
    private void showInfoWindow(Marker marker)
    {
        // The adapter's view is asked for but not shown or kept; the real map draws it over the
        // marker.
        if (infoWindowAdapter != null && infoWindowAdapter.getInfoWindow(marker) == null)
            infoWindowAdapter.getInfoContents(marker);
    }
}
