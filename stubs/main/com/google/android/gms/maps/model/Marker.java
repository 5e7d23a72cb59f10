package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Play services' map marker (not served by any package registry): nothing is
 * drawn, so removing only marks it removed.
 */
public final class Marker {
    final MarkerOptions options;
    boolean removed;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public void remove() {
        removed = true;
    }
}
