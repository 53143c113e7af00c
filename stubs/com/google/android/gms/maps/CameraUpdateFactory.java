package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/*
 * Stand-in for Google Maps (play-services-maps), which draws only through the Google Play services
 * app that these machines lack. Only the members that the app calls; no map is drawn.
 */
public class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position);
    }
}
