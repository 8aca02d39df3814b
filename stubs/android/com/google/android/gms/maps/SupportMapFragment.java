/*
 * Stands in for Google Maps' SupportMapFragment (play-services-maps, which draws through Google
 * Play services, absent here): its view is a plain solid area, with no tiles drawn and nothing
 * fetched. getMapAsync calls back on the main thread once that view exists.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment
{
    // a fragment that Android re-creates has lost its options: it starts at 0,0
    final GoogleMap map = new GoogleMap(new CameraPosition(new LatLng(0, 0), 0, 0, 0));
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    public static SupportMapFragment newInstance(GoogleMapOptions options)
    {
        SupportMapFragment fragment = new SupportMapFragment();
        if (options.camera != null)
            fragment.map.camera = options.camera;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xFFE8E6E1);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        map.view = view;
        waiting.forEach(this::getMapAsync);
        waiting.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback)
    {
        if (getView() == null)
            waiting.add(callback);
        else
            map.main.post(() -> callback.onMapReady(map));
    }
}
