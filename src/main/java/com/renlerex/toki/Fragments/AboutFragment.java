/*
 * Builds the About screen by inflating fragment_about and filling its about_text with the app name
 * and the installed version name, read from the package manager. Each time the screen comes back,
 * onResume reports section 4 to the hosting MainActivity and restores its action bar.
 */
package com.renlerex.toki.Fragments;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renlerex.toki.R;
import com.renlerex.toki.activities.MainActivity;

/**
 * Drawer section 4: the app's name and version.
 */
public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about, container, false);
        // If the package lookup fails, this stays empty, and the text is then just the app name
        // and a space.
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) rootView.findViewById(R.id.about_text)).setText(getString(R.string.app_name) + " " + version);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).onSectionAttached(4);
        ((MainActivity) getActivity()).restoreActionBar();
    }
}
