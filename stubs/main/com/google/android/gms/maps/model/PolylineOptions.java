package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' line options (not served by any package registry).
 */
public final class PolylineOptions {
    private final List<LatLng> points = new ArrayList<LatLng>();
    /**
     * Color and width default to 0, unlike Play services' black and 10.
     */
    private int color;
    private float width;

    public PolylineOptions() {
    }

    public PolylineOptions add(LatLng point) {
        points.add(point);
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public List<LatLng> getPoints() {
        return points;
    }
}
