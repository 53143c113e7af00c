package com.google.android.gms.maps.model;

/*
 * Stand-in for Google Maps (play-services-maps), which draws only through the Google Play services
 * app that these machines lack. Only the members that the app calls; no map is drawn.
 */
public class CircleOptions {
    public LatLng center;
    public double radius;
    public float strokeWidth;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        return this;
    }
}
