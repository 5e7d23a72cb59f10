package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

/**
 * Stand-in for Google Play services' map (not served by any package registry): it draws nothing
 * and has no location fix; markers, lines and the camera are only kept.
 */
public final class GoogleMap {
    private CameraUpdate camera;
    private boolean myLocationEnabled;

    public final Location getMyLocation() {
        return null;
    }

    public final Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    public final Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options);
    }

    public final void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }
}
