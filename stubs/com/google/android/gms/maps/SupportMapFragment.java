package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/*
 * Stand-in for Google Maps (play-services-maps), which draws only through the Google Play services
 * app that these machines lack. Only the members that the app calls; no map is drawn.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    /** Shows what the map holds as text, in place of the drawn map. */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setText("Map");
        map.view = view;
        return view;
    }

    /** Calls back on the main thread, as the real map does once it is ready. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
