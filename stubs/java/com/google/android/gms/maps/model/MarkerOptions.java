// Stand-in for Google Play services' MarkerOptions: where a marker of the stand-in map goes.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng _position;

    public MarkerOptions position(LatLng latLng) {
        _position = latLng;
        return this;
    }

    public LatLng getPosition() {
        return _position;
    }
}
