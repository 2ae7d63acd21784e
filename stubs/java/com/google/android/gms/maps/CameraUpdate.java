// Stand-in for Google Play services' CameraUpdate: a move of the stand-in map's camera, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {

    private final CameraPosition _position;
    private final LatLng _target;
    private final float _zoom;

    CameraUpdate(CameraPosition position, LatLng target, float zoom) {
        _position = position;
        _target = target;
        _zoom = zoom;
    }

    // The camera position after this move from the current one (null before the first move)
    CameraPosition apply(CameraPosition current) {
        if (_position != null) return _position;
        return new CameraPosition(_target, _zoom,
                current == null ? 0 : current.tilt, current == null ? 0 : current.bearing);
    }
}
