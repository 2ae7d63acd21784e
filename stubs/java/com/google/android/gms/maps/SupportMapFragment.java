// Stand-in for Google Play services' SupportMapFragment: no map tiles, a plain light green placeholder that
// shows as text the markers and camera position its GoogleMap was given.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SupportMapFragment extends Fragment {

    // Made with the fragment, so getMap() works before the view exists
    private final GoogleMap _map = new GoogleMap();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    public GoogleMap getMap() {
        return _map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView placeholder = new TextView(inflater.getContext());
        placeholder.setBackgroundColor(0xFFC8E6C9);
        placeholder.setGravity(Gravity.CENTER);
        _map.setPlaceholder(placeholder);
        return placeholder;
    }

    @Override
    public void onDestroyView() {
        _map.setPlaceholder(null);
        super.onDestroyView();
    }
}
