package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' map line (not served by any package registry): nothing is
 * drawn, so removing only marks it removed.
 */
public final class Polyline {
    final PolylineOptions options;
    boolean removed;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public void remove() {
        removed = true;
    }
}
