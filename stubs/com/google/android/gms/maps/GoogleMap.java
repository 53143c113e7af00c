package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for Google Maps (play-services-maps), which draws only through the Google Play services
 * app that these machines lack. Only the members that the app calls; no map is drawn.
 */
public class GoogleMap {

    public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    public final List<CircleOptions> circles = new ArrayList<CircleOptions>();
    public LatLng cameraTarget;
    TextView view;

    public void addMarker(MarkerOptions marker) {
        markers.add(marker);
        show();
    }

    public void addCircle(CircleOptions circle) {
        circles.add(circle);
        show();
    }

    public void clear() {
        markers.clear();
        circles.clear();
        show();
    }

    public void animateCamera(CameraUpdate update) {
        cameraTarget = update.position.target;
        show();
    }

    private void show() {
        if (view != null)
            view.setText("Map: " + markers.size() + " marker(s), " + circles.size() + " circle(s), camera at " + cameraTarget);
    }
}
