// Stand-in for Google Play services' CameraPosition: where the stand-in map's camera looks, and how.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    /**
     * Values are taken as given, unlike the real class, which rejects a null target and a tilt
     * outside 0–90 and wraps the bearing into 0–360.
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    public static final class Builder {

        private LatLng _target;
        private float _zoom;
        private float _tilt;
        private float _bearing;

        public Builder target(LatLng location) {
            _target = location;
            return this;
        }

        public Builder zoom(float zoom) {
            _zoom = zoom;
            return this;
        }

        public Builder bearing(float bearing) {
            _bearing = bearing;
            return this;
        }

        public Builder tilt(float tilt) {
            _tilt = tilt;
            return this;
        }

        public CameraPosition build() {
            return new CameraPosition(_target, _zoom, _tilt, _bearing);
        }
    }
}
