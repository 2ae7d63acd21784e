/*
 * Shows nearby users in a pull-to-refresh grid by pairing the device location with a web service
 * query. onCreateView builds the shared list and adapter and seeds the location from the last
 * known GPS or network fix. onResume registers the location listener and calls onRefresh, which
 * either shows the empty layout, waits for a location, or sends a Volley GET whose response
 * appends users not yet listed. The listener stores a newer fix and triggers a refresh only when
 * no location was held before. Tapping a cell opens PersonFragment, and the menu opens the
 * settings dialog.
 */
package com.renlerex.toki.Fragments;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renlerex.toki.R;
import com.renlerex.toki.Views.GeneralSwipeRefreshLayout;
import com.renlerex.toki.Views.GridFragment;
import com.renlerex.toki.adapters.PeopleArrayAdapter;
import com.renlerex.toki.datamodel.Person;
import com.renlerex.toki.utils.RequestManager;
import com.renlerex.toki.utils.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeopleFragment extends GridFragment implements SwipeRefreshLayout.OnRefreshListener {
    private LocationManager _locationManager;
    private LocationListener _locationListener;
    /**
     * Latest accepted fix; null means no location yet, which makes onRefresh request updates
     * instead of querying the service.
     */
    Location _currentBestLocation;
    /**
     * Backing list handed to the adapter; the response handler only appends to it, so the grid
     * shows the people from every earlier response.
     */
    ArrayList<Person> _people;
    PeopleArrayAdapter _adapter;
    GeneralSwipeRefreshLayout _swipeLayout;
    View _emptyView;
    private LinearLayout _emptyLayout;

    public PeopleFragment() {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_people, null);

        setHasOptionsMenu(true);

        _swipeLayout =  (GeneralSwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        _swipeLayout.setOnRefreshListener(this);
        _swipeLayout.setColorScheme(R.color.holo_blue_bright,
                R.color.holo_blue_dark,
                R.color.holo_blue_light,
                R.color.holo_blue_dark);
        // The list and adapter are built only on the first view creation, so when the view is
        // rebuilt (for example on returning from the back stack) the people already loaded are
        // kept.
        if(_people == null) {
            _people = new ArrayList<Person>();

            _adapter = new PeopleArrayAdapter(getActivity(),
                    _people);

            setGridAdapter(_adapter);
        }



        if(_locationManager == null) {
            // Acquire a reference to the system Location Manager
            _locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        }
        // Define a listener that responds to location updates
        _locationListener = new LocationListener() {
            // Accepts a fix when none is held or it is strictly newer: a held time of 1000 ms and
            // a new one of 1500 ms gives 500 > 0, so it is taken, while an equal time is ignored.
            // Accepting one fix unregisters the listener.
            public void onLocationChanged(Location location) {
                    // Called when a new location is found by a location provider.
                    if(_currentBestLocation == null || location.getTime() - _currentBestLocation.getTime() > 0) {
                        PeopleFragment.this.makeUseOfNewLocation(location);
                        _locationManager.removeUpdates(this);
                    }
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };


        // Returning true lets the grid scroll instead of starting a refresh.
        _swipeLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canChildScrollUp() {
                // Counts as being at the top only when the first item is visible and its top edge
                // is not above the grid. An empty grid has no child at index 0 and counts as at the
                // top, so it can be pulled to refresh.
                return getGridView().getFirstVisiblePosition() > 0 || (getGridView().getChildAt(0) != null && getGridView().getChildAt(0).getTop() < 0);
            }
        });
        // GPS is tried first and the network provider only as a fallback; both may return null,
        // which leaves onRefresh to request live updates.
        _currentBestLocation = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        if(_currentBestLocation == null) {
            _currentBestLocation = _locationManager
                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        _emptyLayout = (LinearLayout) rootView.findViewById(R.id.empty_people_layout);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.people, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_people_settings:

                // Any dialog already shown under this tag is removed in the same transaction, so
                // only one settings dialog appears, and the back stack entry lets Back close it.
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                Fragment prev = getFragmentManager().findFragmentByTag("PeopleSettingsDialogFragment");
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack("PeopleSettingsDialogFragment");

                // Create and show the dialog.
                DialogFragment newFragment = new PeopleSettingsDialogFragment();

                // The dialog receives this fragment's own arguments unchanged.
                newFragment.setArguments(getArguments());
                newFragment.show(ft, "PeopleSettingsDialogFragment");
                break;
        }

        // Handled items still fall through to the superclass, so its return value is what the menu
        // receives.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                Fragment personFragment = new PersonFragment();

                // The position indexes the grid adapter, whose items are the Person objects from
                // _people.
                Person item = (Person)getGridAdapter().getItem(position);

                Bundle args = new Bundle();
                args.putString("UserID", item.UserID);
                args.putString("UserName", item.Name);
                args.putInt("Distance", item.Distance);
                personFragment.setArguments(args);

                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Replacing the container and adding to the back stack lets Back return to this
                // fragment with its loaded list.
                ft.replace(R.id.container, personFragment, "PersonFragment").addToBackStack("PersonFragment").commit();

            }
        });
    }

    /**
     * Only the first fix, arriving when nothing was held, starts a refresh; later fixes just
     * update the location used by the next refresh.
     */
    protected void makeUseOfNewLocation(Location location) {

        if(_currentBestLocation == null) {
            _currentBestLocation = location;
            onRefresh();
        } else {
            _currentBestLocation = location;
        }
    }

    @Override
    public void onRefresh() {
        // Without an active user the empty layout is shown and no location or network work is
        // done.
        if(!SessionManager.getInstance().userSession.hasUser()){
            _emptyLayout.setVisibility(View.VISIBLE);
        } else {
            _emptyLayout.setVisibility(View.GONE);

            if(_currentBestLocation == null) {
                // Minimum time and distance of 0 ask for the first fix as soon as possible; when
                // it arrives, makeUseOfNewLocation triggers the refresh.
                _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, _locationListener);
                _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, _locationListener);
                Toast.makeText(getActivity().getApplicationContext(), "Location services are disabled. We can't play if I don't know your location.", Toast.LENGTH_LONG).show();

                _swipeLayout.setRefreshing(false);
            } else {
                String url = "https://service.example/Service.svc/GetUsersNearby?lat=%f&lon=%f&UserID=%s&r=30000000";

                // Locale.US keeps a dot as the decimal separator, so latitude 52.5 is written as
                // 52.500000 rather than with a comma in other locales.
                url = String.format(Locale.US, url, _currentBestLocation.getLatitude(), _currentBestLocation.getLongitude(), SessionManager.getInstance().userSession.getActiveUserId());

                StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.d("Toki", response);
                                try {

                                    JSONObject obj = new JSONObject(response);

                                    // The reply is a JSON object whose "d" field is a string
                                    // holding a JSON array, so it is parsed a second time.
                                    JSONArray json = new JSONArray(obj.getString("d"));

                                    Person person;
                                    JSONObject personObject;

                                    for(int i = 0; i < json.length(); i++) {

                                        personObject = (JSONObject) json.get(i);

                                        String userId = personObject.getString("UserID");
                                        // People are matched by UserID; an entry already listed
                                        // keeps its old name and distance.
                                        if(!containsId(_people, userId)) {

                                            person = new Person();
                                            person.Name = personObject.getString("Name");

                                            person.Distance = personObject.getInt("Distance");

                                            person.UserID = userId;

                                            _people.add(person);
                                        }
                                    }

                                } catch (JSONException e) {
                                    // A malformed element ends the loop, but people added before
                                    // it stay, and the grid is still updated below.
                                    e.printStackTrace();
                                }

                                // Runs whether parsing succeeded or not, so the spinner always
                                // stops after a response.
                                _adapter.notifyDataSetChanged();
                                _swipeLayout.setRefreshing(false);
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network or server error the list is left unchanged and only the
                        // spinner is stopped.
                        Log.e("Toki", error.toString());
                        _swipeLayout.setRefreshing(false);
                    }
                });

                // Add the request to the RequestQueue.
                RequestManager.getInstance(getActivity().getApplicationContext()).addToRequestQueue(stringRequest);
            }
        }
    }

    /**
     * Linear scan calling equals on each stored UserID, so every listed person needs a non-null
     * UserID; with n listed and m received the response loop costs n times m comparisons.
     */
    public static boolean containsId(final List<Person> list, final String id){
        boolean contains = false;
        for(Person object : list) {
            if(object.UserID.equals(id)){
                contains = true;
                break;
            }
        }

        return contains;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restoring happens only when the bundle holds a "CHATS" array; arraycopy throws
            // ArrayStoreException if any element is not a Person.
            Parcelable[] parcelables = savedInstanceState.getParcelableArray("CHATS");
            if (parcelables != null){
                Person[] people = new Person[parcelables.length];
                System.arraycopy(parcelables, 0, people, 0,
                        parcelables.length);

                _people = new ArrayList<Person>(Arrays.asList(people));

                _adapter.notifyDataSetChanged();

                // The grid's saved scroll and selection state is read from its own key and applied
                // after the list is replaced.
                Parcelable state = savedInstanceState.getParcelable("NearbyFragmentListViewPosition");

                // Restore previous state (including selected item index and scroll position)
                getGridView().onRestoreInstanceState(state);
            }
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();

        ((ActionBarActivity)getActivity()).getSupportActionBar().setElevation(0);

        // Updates are registered on every resume and removed in onPause, so the location listener
        // runs only while this fragment is resumed.
        _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, _locationListener);
        _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, _locationListener);
        _swipeLayout.setOnRefreshListener(this);
        // The adapter and refresh listener are set again before the immediate refresh, which uses
        // whatever location is currently held.
        setGridAdapter(_adapter);
        onRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remove the listener previously added
        _locationManager.removeUpdates(_locationListener);
    }
}
