/*
 * Lets the user create a chat at the device's current location. onCreateView finds the title,
 * description and private fields and takes the last known GPS or network fix. onResume marks that
 * point on a map and fills an address line by reverse geocoding in a background task. The Done
 * item calls createNewChat, which sends the chat to the service; when the reply carries the new
 * chat id, it shows a ChatFragment set up for that chat. An empty title makes Done act as Back,
 * and a missing location shows a toast and sends nothing.
 */
package com.renlerex.toki.Fragments;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.renlerex.toki.R;
import com.renlerex.toki.utils.FormattingUtil;
import com.renlerex.toki.utils.RequestManager;
import com.renlerex.toki.utils.SessionManager;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class NewChatFragment extends Fragment {

	private TextView _titleTextView;
	private TextView _descriptionTextView;
	private CheckBox _isPrivateCheckBox;
	private SupportMapFragment _mapFragment;
	private TextView _addressTextView;
	
	/**
	 * Assigned only in onCreateView and never updated afterwards, so the chat is created at the
	 * fix taken when the view was built.
	 */
	private Location _location;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	    // The map is a child fragment in R.id.map; an existing instance is reused, so recreating
	    // the activity does not add a second map.
	    FragmentManager fm = getChildFragmentManager();
	    _mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);
	    
	    if (_mapFragment == null) {
	    	_mapFragment = SupportMapFragment.newInstance();
	        fm.beginTransaction().replace(R.id.map, _mapFragment).commit();
	    }
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.new_chat, menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	        case R.id.action_done:
	        	final String title = _titleTextView.getText().toString();
	        	final String description = _descriptionTextView.getText().toString();
	        	final boolean isPrivate = _isPrivateCheckBox.isChecked();
	        	
	        	// An empty title cancels creation and navigates back instead of calling the
	        	// service.
	        	if (TextUtils.isEmpty(title))
	        	{
	        		getActivity().onBackPressed();
	        	}
	        	else
	        	{
	        		createNewChat(title, description, isPrivate);
	        	}

	            // Returning true marks the Done item as handled in both branches.
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	private void createNewChat(String title, String description, boolean isPrivate) {
		// Without a fix, nothing is sent; the user only sees the toast.
		if (_location == null) {
			Toast.makeText(getActivity(), "Location services are disabled. We can't play if I don't know your location.", Toast.LENGTH_LONG).show();
			return;
		}
		// Title and description are encoded for the URL, and Locale.US formats the coordinates
		// with a dot. IsPrivate is sent as "1" when the box is checked and "0" otherwise.
		String url = "http://chat-service.example/Service.svc/CreateNewChat?name=%s&lat=%f&lon=%f&userID=%s&regionMeters=25000&IsPrivate=%s&description=%s";
        url = String.format(Locale.US, url, 
        	FormattingUtil.formatTextForUrl(_titleTextView.getText().toString()),
        	_location.getLatitude(),
        	_location.getLongitude(),
        	SessionManager.getInstance().userSession.getActiveUserId(),
        	_isPrivateCheckBox.isChecked() ? "1" : "0",
        	FormattingUtil.formatTextForUrl(_descriptionTextView.getText().toString()));
		
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    	Log.d("Toki", response);
	        		    try {
	        		    	JSONObject reader = new JSONObject(response);
	                		// "d" carries the id of the newly created chat, which is passed on to
	                		// ChatFragment.
	                		String chatId = reader.getString("d");
	                		if (!isAdded()) return; // the user left the screen before the answer

				            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
				            FragmentTransaction ft = fragmentManager.beginTransaction();
				            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		        		    
				            // A ChatFragment already registered under this tag is reused and
				            // re-attached if it is detached; otherwise a new one is made.
				            // NearbyFragment uses the same tag.
				            Fragment chatFragment = fragmentManager.findFragmentByTag("ChatFragment");
				            
				            if (chatFragment == null)
				            {
				            	chatFragment = new ChatFragment();
				            }
				            else if (chatFragment.isDetached())
			            	{
			            		ft.attach(chatFragment);
			            	}
				            
				            Bundle args = new Bundle();
				            args.putString("CHAT_SETTINGS_CHAT_ID", chatId);
				            // A new chat opens with isNewChat set, the active user as owner,
				            // following and notifications on, and an empty secondary id.
				            args.putBoolean("isNewChat", true);
				            args.putString("CHAT_SETTINGS_TITLE", title);
				            args.putString("CHAT_SETTINGS_DESCRIPTION", description);
				            args.putString("CHAT_SETTINGS_CHAT_OWNER_ID", SessionManager.getInstance().userSession.getActiveUserId());
				            args.putString("CHAT_SETTINGS_CHAT_SECONDARY_ID", "");
				            args.putBoolean("CHAT_SETTINGS_FOLLOWING", true);
				            args.putBoolean("CHAT_SETTINGS_NOTIFICATIONS", true);
				            // The coordinates are narrowed to float because ChatFragment receives
				            // them as float arguments, just as NearbyFragment sends them.
				            args.putFloat("CHAT_SETTINGS_LAT", (float) _location.getLatitude());
				            args.putFloat("CHAT_SETTINGS_LON", (float) _location.getLongitude());
				            chatFragment.setArguments(args);
				            // commitAllowingStateLoss lets the switch happen even if the reply
				            // arrives after the activity saved its state, where a plain commit
				            // throws IllegalStateException.
				            ft.replace(R.id.container, chatFragment, "ChatFragment").
				            	addToBackStack("ChatFragment").
				            	commitAllowingStateLoss();
	        		    } catch (final JSONException e) {
	        		    	e.printStackTrace();
	        		    }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    	// Failures are only logged; the user stays on this screen and can press
                    	// Done again.
                    	Log.e("Toki", String.valueOf(error.getMessage()));
                    }
                });
        
        RequestManager.getInstance(getActivity().getApplicationContext()).
			addToRequestQueue(stringRequest);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_new_chat, null);
        _titleTextView = (TextView) rootView.findViewById(R.id.newChat_titleText);
        _descriptionTextView = (TextView) rootView.findViewById(R.id.newChat_descriptionText);
        _isPrivateCheckBox = (CheckBox) rootView.findViewById(R.id.newChat_isPrivateCheckBox);
        _addressTextView = (TextView) rootView.findViewById(R.id.addressText);
        
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // GPS is tried first and network second; if both return null, _location stays null and
        // both the map and createNewChat skip their work.
        _location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        
        if (_location == null)
	    {
        	_location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    }
        
        return rootView;
    }
	
	@Override
	public void onResume() {
	    super.onResume();
	    ((ActionBarActivity) getActivity()).getSupportActionBar().setElevation(30);
	    
        // The map and address are set up only when a fix exists; each call to onResume adds a
        // marker and starts a new geocoding task.
        if (_location != null)
        {
     	   GoogleMap map = _mapFragment.getMap();
    	   LatLng chatLocation = new LatLng(_location.getLatitude(), _location.getLongitude());
    	   MarkerOptions marker = new MarkerOptions().position(chatLocation);
    	   map.addMarker(marker);
    	   // A zoom-13 animation is started, and a second animation to zoom 17 with a 40 degree
    	   // tilt is started right after it.
    	   map.animateCamera(CameraUpdateFactory.newLatLngZoom(chatLocation, 13));
    	   
    	   CameraPosition cameraPosition = new CameraPosition.Builder()
    	       .target(chatLocation)      // Sets the center of the map to the chat location
    	       .zoom(17)                   // Sets the zoom
    	       .bearing(0)                // Sets the orientation of the camera to north
    	       .tilt(40)                   // Sets the tilt of the camera to 40 degrees
    	       .build();                   // Creates a CameraPosition from the builder
    	   
    	   map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

    	   GetAddressTask task = new GetAddressTask(getActivity());
    	   task.execute(_location);
        }
	}
	
	/**
	 * Reverse geocodes one Location off the main thread and writes either an address or an error
	 * text into _addressTextView.
	 */
	private class GetAddressTask extends AsyncTask<Location, Void, String> {

    	/**
    	 * Context used to build the Geocoder in doInBackground.
    	 */
    	Context mContext;
    	public GetAddressTask(Context context) {
    		super();
    		mContext = context;
    	}
    	
    	protected String doInBackground(Location... params) {
    		Geocoder geocoder =
    				new Geocoder(mContext, Locale.getDefault());
    		// Get the current location from the input parameter list
    		Location loc = params[0];
    		// Create a list to contain the result address
    		List<Address> addresses = null;
    		try {
    			// Asks for at most one result. Both caught exceptions return readable text instead
    			// of throwing, so onPostExecute always receives a string.
    			addresses = geocoder.getFromLocation(loc.getLatitude(),
    				loc.getLongitude(), 1);
    		} catch (IOException e1) {
    			Log.e("LocationSampleActivity",
    					"IO Exception in getFromLocation()");
    			e1.printStackTrace();
    			return ("IO Exception trying to get address");
    		} catch (IllegalArgumentException e2) {
    			// Error message to post in the log
    			String errorString = "Illegal arguments " +
    					Double.toString(loc.getLatitude()) +
    					" , " +
    					Double.toString(loc.getLongitude()) +
    					" passed to address service";
    			Log.e("LocationSampleActivity", errorString);
    			e2.printStackTrace();
    			return errorString;
    		}
    		// If the reverse geocode returned an address
    		if (addresses != null && addresses.size() > 0) {
    			// Get the first address
    			Address address = addresses.get(0);
    			/*
    			 * Format the first line of address (if available),
    			 * city, and country name.
    			 */
    			String addressText = String.format(
    					"%s, %s, %s",
    					// If there's a street address, add it
					address.getMaxAddressLineIndex() >= 0 ?
    							address.getAddressLine(0) : "",
    							// Locality is usually a city
							address.getLocality(),
    							// The country of the address
    							address.getCountryName());
    			// Return the text
    			return addressText;
    		} else {
    			// Reached when the geocoder returns null or an empty list.
    			return "No address found";
    		}
    	}
    	
    	/**
    	 * Runs on the main thread and shows whatever text doInBackground returned, including error
    	 * messages.
    	 */
    	protected void onPostExecute(String address) {
            _addressTextView.setText(address);
    	}
    }
}
