/*
 * Runs the navigation drawer. onCreateView fills a list with the five section titles, and a tap on
 * a row goes through selectItem, which checks the row, closes the drawer and passes the 0-based
 * position to the hosting activity through NavigationDrawerCallbacks. The activity must call setUp
 * after its layout is set; until then the drawer layout is null, so isDrawerOpen answers false and
 * selectItem skips closing. setUp also ties an ActionBarDrawerToggle to the action bar and selects
 * position 0, unless the fragment was recreated from saved state.
 */
package com.renlerex.toki.Fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renlerex.toki.R;

/**
 * The navigation drawer: lists the five sections and tells the activity which one was chosen. Its
 * settings button calls the activity's onSettingsClick from the layout.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Implemented by the activity that holds the drawer.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    private NavigationDrawerCallbacks _callbacks;
    private ActionBarDrawerToggle _drawerToggle;
    private DrawerLayout _drawerLayout;
    private ListView _drawerListView;
    private View _fragmentContainerView;
    private boolean _restoredFromSavedState;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host does not implement
        // NavigationDrawerCallbacks.
        _callbacks = (NavigationDrawerCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity gets its shown section back from the fragment manager.
        _restoredFromSavedState = savedInstanceState != null;
        // Needed so onOptionsItemSelected receives the home button taps that the drawer toggle
        // handles.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        _drawerListView = (ListView) rootView.findViewById(R.id.drawer_list);
        // Row positions 0 to 4 hold the titles of sections 1 to 5; the activated layout marks the
        // row that selectItem sets checked.
        _drawerListView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_activated_1,
                new String[] { getString(R.string.title_section1),
                        getString(R.string.title_section2),
                        getString(R.string.title_section3),
                        getString(R.string.title_section4),
                        getString(R.string.title_section5) }));
        _drawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });
        return rootView;
    }

    /**
     * Called by the activity once its layout is set: joins the drawer to the action bar and, on a
     * first start, shows section 1.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // The view with this id is the drawer itself, which closeDrawer and isDrawerOpen take.
        _fragmentContainerView = getActivity().findViewById(fragmentId);
        _drawerLayout = drawerLayout;

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        _drawerToggle = new ActionBarDrawerToggle(getActivity(), _drawerLayout,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Rebuilds the activity's options menu after each open and each close.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        _drawerLayout.addDrawerListener(_drawerToggle);
        // Posted so syncState runs after the drawer layout has restored its state, which makes the
        // indicator match whether the drawer is open.
        _drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                _drawerToggle.syncState();
            }
        });

        if (!_restoredFromSavedState) {
            // Tells the activity to show the first section; skipped after a recreation so the
            // restored section is not replaced.
            selectItem(0);
        }
    }

    public boolean isDrawerOpen() {
        return _drawerLayout != null && _drawerLayout.isDrawerOpen(_fragmentContainerView);
    }

    private void selectItem(int position) {
        _drawerListView.setItemChecked(position, true);
        if (_drawerLayout != null) {
            _drawerLayout.closeDrawer(_fragmentContainerView);
        }
        if (_callbacks != null) {
            _callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detaching, selectItem still checks rows but no longer calls the activity.
        _callbacks = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes a home button tap by opening or closing the drawer; other items fall
        // through to the default handling.
        return _drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
