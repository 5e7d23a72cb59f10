package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' marker options (not served by any package registry).
 */
public final class MarkerOptions {
    private String title;
    private String snippet;
    private LatLng position;

    public MarkerOptions() {
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
