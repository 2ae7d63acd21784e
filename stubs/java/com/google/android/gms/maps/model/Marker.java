// Stand-in for Google Play services' Marker: a marker put on the stand-in map.
package com.google.android.gms.maps.model;

public final class Marker {

    private final LatLng _position;

    public Marker(LatLng position) {
        _position = position;
    }

    public LatLng getPosition() {
        return _position;
    }
}
