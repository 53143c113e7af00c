package com.google.android.gms.maps;

/*
 * Stand-in for Google Maps (play-services-maps), which draws only through the Google Play services
 * app that these machines lack. Only the members that the app calls; no map is drawn.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
