// Stand-in for Google Play services' GoogleMap: keeps the markers added and the camera position moved to,
// and writes them on the placeholder view of its SupportMapFragment.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class GoogleMap {

    private final List<Marker> _markers = new ArrayList<Marker>();
    private CameraPosition _cameraPosition;
    private TextView _placeholder;

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition());
        _markers.add(marker);
        show();
        return marker;
    }

    /**
     * The move is instant, so getCameraPosition gives the new position at once, where the real map
     * animates to it.
     */
    public void animateCamera(CameraUpdate update) {
        _cameraPosition = update.apply(_cameraPosition);
        show();
    }

    /**
     * The Play services GoogleMap has no such method.
     */
    public List<Marker> getMarkers() {
        return _markers;
    }

    /**
     * This is null until the first animateCamera, whereas the real map always has a position.
     */
    public CameraPosition getCameraPosition() {
        return _cameraPosition;
    }

    void setPlaceholder(TextView placeholder) {
        _placeholder = placeholder;
        show();
    }

    private void show() {
        if (_placeholder == null) return;
        StringBuilder text = new StringBuilder();
        for (Marker marker : _markers) {
            text.append("Marker ").append(format(marker.getPosition())).append('\n');
        }
        if (_cameraPosition != null) {
            float zoom = _cameraPosition.zoom;
            text.append("Camera ").append(format(_cameraPosition.target))
                    .append(" \u00b7 zoom ").append(zoom == (int) zoom ? String.valueOf((int) zoom) : String.valueOf(zoom));
        }
        _placeholder.setText(text.toString().trim());
    }

    private static String format(LatLng position) {
        return String.format(Locale.US, "%.5f, %.5f", position.latitude, position.longitude);
    }
}
