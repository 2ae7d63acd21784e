/*
 * Shows a pull-to-refresh list of chats near the device, fetched from a web service, and lets the
 * user open a chat or ask for access to a private one. onCreateView builds the shared _chats list,
 * its adapter and a location listener, and seeds the location from the last known GPS or network
 * fix. onResume registers that listener and calls onRefresh when the last refresh is older than
 * fifteen minutes. onRefresh sends a GET with latitude, longitude, an optional user id and radius,
 * then refills _chats in place for the adapter. onSaveInstanceState and onActivityCreated save and
 * restore the chats and the scroll position.
 */
package com.renlerex.toki.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renlerex.toki.R;
import com.renlerex.toki.Views.GeneralSwipeRefreshLayout;
import com.renlerex.toki.adapters.ChatArrayAdapter;
import com.renlerex.toki.datamodel.ChatDescription;
import com.renlerex.toki.utils.FormattingUtil;
import com.renlerex.toki.utils.MetricsUtil;
import com.renlerex.toki.utils.RequestManager;
import com.renlerex.toki.utils.SessionManager;
import com.renlerex.toki.utils.TokiPreferences;
import com.renlerex.toki.utils.dal.PrivateChatApprovalDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearbyFragment extends ListFragment
	implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Obtained once, on the first onCreateView, and then used by the listener, onRefresh, onResume
     * and onPause.
     */
    private LocationManager _locationManager;
    /**
     * Recreated on each onCreateView; onResume and onRefresh register it and onPause removes it.
     */
    private LocationListener _locationListener;
    GeneralSwipeRefreshLayout _swipeLayout;
    private ProgressBar _progressBar;
    ChatArrayAdapter _adapter;

    /**
     * Static, so one list is shared by every instance; the access-request error path removes the
     * failed chat id from it.
     */
    private static ArrayList<String> _waitingForAuthorization = new ArrayList<String>();
    
    /**
     * Backing list given to the adapter; onRefresh clears and refills this same object, so the
     * adapter shows the new rows once notifyDataSetChanged is called.
     */
    ArrayList<ChatDescription> _chats;

    /**
     * The fix used to build the query; null means no location yet, and then onRefresh registers
     * for updates instead of fetching.
     */
    Location _currentBestLocation;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_messages, container, false);
        _progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        _swipeLayout = (GeneralSwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        _swipeLayout.setOnRefreshListener(this);
        _swipeLayout.setColorScheme(R.color.holo_blue_bright, 
                R.color.holo_blue_dark, 
                R.color.holo_blue_light,
                R.color.holo_blue_dark);
        // The list and adapter are created only once per fragment instance, so when the view is
        // rebuilt for the same instance the chats already loaded stay in place.
        if (_chats == null)
        {
        	_chats = new ArrayList<ChatDescription>();
        	_adapter = new ChatArrayAdapter(getActivity(), _chats);
        	setListAdapter(_adapter);
        }

        if (_locationManager == null)
        {
		    _locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        }
        
	    // Define a listener that responds to location updates
	    _locationListener = new LocationListener() {
	        public void onLocationChanged(Location location) {
	            // A fix is accepted if there is none yet or its timestamp is later than the
	            // current one; for example, a fix at time 1000 replaces one at 900 but not one at
	            // 1000. After one accepted fix, the listener unregisters itself from both
	            // providers.
	            if(_currentBestLocation == null || location.getTime() - _currentBestLocation.getTime() > 0){
                    makeUseOfNewLocation(location);
                    _locationManager.removeUpdates(this);
                }
	        }

	        public void onStatusChanged(String provider, int status, Bundle extras) {}

	        public void onProviderEnabled(String provider) {}

	        public void onProviderDisabled(String provider) {}
	    };
	    
	    // Get last known location.
	    _currentBestLocation = _locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

	    if (_currentBestLocation == null)
	    {
	    	_currentBestLocation = _locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	    }
	    
		// Pull-to-refresh may start only when this returns false, which means the list is scrolled
		// fully to the top.
		_swipeLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
			@Override
			public boolean canChildScrollUp() {
				// True when a later row is the first visible one, or when row 0 is visible but its
				// top is negative; for example, position 0 with a top of -12 still counts as
				// scrolled.
				return (getListView().getFirstVisiblePosition() > 0) ||
					getListView().getChildAt(0) != null && getListView().getChildAt(0).getTop() < 0;
			}
		});
        
        return rootView;
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.messages, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                Fragment chatFragment = new ChatFragment();
                
                final ChatDescription item = (ChatDescription) getListAdapter().getItem(position);
                String userId = SessionManager.getInstance().userSession.getActiveUserId();
                
                // A private chat that the local approval store does not mark as authorized for the
                // active user cannot be opened. Public chats and authorized private chats go
                // straight to showChatFragment.
                if (item.IsPrivate && !(PrivateChatApprovalDao.getInstance(getActivity()).
                			isPrivateChatAuthorized(userId, item.ChatID)))
                {
                	// If a request is already recorded locally, only a toast is shown and no
                	// second request is sent.
                	if (PrivateChatApprovalDao.getInstance(getActivity()).
            			isPrivateChatAlreadyRequestedAuthorization(userId, item.ChatID))
                	{
                		Toast.makeText(getActivity(), 
                			"You've already requested access to this chat.", 
                			Toast.LENGTH_LONG).
                			show();
                	}
                	else
                	{
	                	final String chatId = item.ChatID;
	                	final String title = item.Name;
	                	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	             
	             		// The confirmation text is the resource string formatted with the chat
	             		// title. Yes sends the request and redraws the list so the rows reflect
	             		// the new requested state; No does nothing.
	             		builder.setMessage(
	             			String.format(
	             				getActivity().getResources().
	             					getString(R.string.nearby_chats_request_access_confirmation), title)).
	             			setPositiveButton(R.string.nearby_chats_request_access_yes, 
	             				new DialogInterface.OnClickListener() {
	             					public void onClick(DialogInterface dialog, int id) {		
	             						requestAccessToChat(chatId);
	             						_adapter.notifyDataSetChanged();
	             					}
	             				}).
				       		setNegativeButton(R.string.nearby_chats_request_access_no, 
			       				new DialogInterface.OnClickListener() {
			       					public void onClick(DialogInterface dialog, int id) {
			       						// User chose NO. Nothing to do here.
			       					}
			       				});
	             
	             		builder.create().show();
                	}
                }
                else
                {
                	showChatFragment(chatFragment, item);
                }
            }
            
            // Copies the chat's fields into the argument keys that ChatFragment reads. It then
            // replaces the container content and adds the change to the back stack, so Back
            // returns to this list.
            public void showChatFragment(Fragment chatFragment, final ChatDescription item) {
	            Bundle args = new Bundle();
	            args.putString("CHAT_SETTINGS_CHAT_ID", item.ChatID);
	            args.putString("CHAT_SETTINGS_TITLE", item.Name);
	            args.putString("CHAT_SETTINGS_DESCRIPTION", item.Description);
	            args.putString("CHAT_SETTINGS_CHAT_OWNER_ID", item.UserID);
	            args.putString("CHAT_SETTINGS_CHAT_SECONDARY_ID", item.SecondaryID);
	            args.putBoolean("CHAT_SETTINGS_FOLLOWING", item.isFollowing);
	            args.putBoolean("CHAT_SETTINGS_NOTIFICATIONS", item.pushEnabled);
	            // Lat and Lon are kept as strings from the JSON and parsed here; a value that is
	            // not numeric throws NumberFormatException.
	            args.putFloat("CHAT_SETTINGS_LAT", Float.parseFloat(item.Lat));
	            args.putFloat("CHAT_SETTINGS_LON", Float.parseFloat(item.Lon));
	            
	            chatFragment.setArguments(args);
	            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

	            FragmentTransaction ft = fragmentManager.beginTransaction();
	            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
	            
			    // The tag "ChatFragment" is the same one NewChatFragment looks up with
			    // findFragmentByTag before reusing a chat screen.
			    ft.replace(R.id.container, chatFragment, "ChatFragment").
			         addToBackStack("ChatFragment").
			         commit();            	
	        }
        });
    }
    
    /**
     * Records locally that the active user asked for access to chatId, then posts a request
     * message to that chat through the CreateNewMessage call. The method is synchronized, so calls
     * on this fragment run one at a time through the check-and-mark step.
     */
    protected synchronized void requestAccessToChat(final String chatId)
	{	
    	String userId = SessionManager.getInstance().userSession.getActiveUserId();
    	
		if (!(PrivateChatApprovalDao.getInstance(getActivity()).
				isPrivateChatAlreadyRequestedAuthorization(userId, chatId)))
		{
			// The mark is written before the network call, so the click handler sees the request
			// at once; the error listener removes it again.
			PrivateChatApprovalDao.getInstance(getActivity()).
				markChatAsRequested(userId, chatId);
			
			String messageText = getResources().getString(R.string.request_access_to_chat);
			
			String url = "https://chat-service.example/Service.svc/CreateNewMessage?ChatID=%s&UserID=%s&ChatMessage=%s&MessageType=1";
			// Only the message text goes through FormattingUtil.formatTextForUrl; the chat id and
			// user id are inserted as they are.
			url = String.format(url, chatId, userId, FormattingUtil.formatTextForUrl(messageText));
	    	        
	        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
	                new Response.Listener<String>() {
	                    @Override
	                    public void onResponse(String response) {
	                    	Log.d("Toki", response);
	                    	
	        		        try {
	        		        	JSONObject reader = new JSONObject(response);
	            			    // The response must be a JSON object with a string "d"; otherwise
	            			    // getString throws JSONException and no toast appears.
	            			    reader.getString("d");
	            			    
	            			    // The toast is skipped once the fragment is no longer attached,
	            			    // because it needs the activity and its resources.
	            			    if (isAdded())
	            			    Toast.makeText(getActivity(), 
	                        			getResources().getString(R.string.request_access_access_requested), 
	                        			Toast.LENGTH_LONG).
	                        			show();
	            		    } catch (final JSONException e) {
	            			    e.printStackTrace();
	            		    }
	                    }
	                }, new Response.ErrorListener() {
	                    @Override
	                    public void onErrorResponse(VolleyError error) {
	                    	Log.e("Toki", String.valueOf(error.getMessage()));
	                    	// On failure the local mark is removed so the user can ask again, and
	                    	// the list is redrawn. The adapter's context is used because
	                    	// getActivity() can be null once the fragment is detached.
	                    	_waitingForAuthorization.remove(chatId);
	                    	PrivateChatApprovalDao.getInstance(_adapter.getContext()).unmarkChatAsRequested(userId, chatId);
	                    	_adapter.notifyDataSetChanged();
	                    }
	                });
	        
	        	RequestManager.getInstance(getActivity().getApplicationContext()).
				addToRequestQueue(stringRequest);
		}
	}

	/**
	 * Always stores the newest fix, but only the change from no location to a location starts a
	 * refresh; later fixes just update the position that the next refresh uses.
	 */
	protected void makeUseOfNewLocation(Location location) {
        if (_currentBestLocation == null) {
            // A new location is always better than no location
        	_currentBestLocation = location;
            onRefresh();
        }
        else
        {
        	_currentBestLocation = location;        	
        }		
	}

	public void onRefresh() {
		// Without a location, both providers are registered with 0 ms and 0 m, so every update is
		// delivered, and the swipe spinner is stopped. The listener's first accepted fix reaches
		// makeUseOfNewLocation, which calls onRefresh again.
		if (_currentBestLocation == null)
		{	
	 	    _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, _locationListener);
	    	_locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, _locationListener);
			
			Toast.makeText(getActivity().getApplicationContext(), 
				"Location services are disabled. We can't play if I don't know your location.", 
				Toast.LENGTH_LONG).
				show();
			
			_swipeLayout.setRefreshing(false);
		}
		else
		{
		    // Starts the CHATS_REFRESHED timer that onResume checks to decide whether a refresh is
		    // due.
		    MetricsUtil.startMeasuringMetric("CHATS_REFRESHED");

		    // The full progress bar appears only for an empty list; otherwise the swipe spinner is
		    // the only indicator.
		    if (getListAdapter().getCount() == 0)
		    {
		    	_progressBar.setVisibility(View.VISIBLE);
		    }
	        
	    	String url = "https://chat-service.example/Service.svc/GetChatsByLocation?lat=%f&lon=%f";
	        // Locale.US keeps the decimal point as a dot on any device locale; a comma locale
	        // would otherwise write 52,52 instead of 52.52 into the query.
	        url = String.format(Locale.US, url, _currentBestLocation.getLatitude(), _currentBestLocation.getLongitude());
	        
	        if (SessionManager.getInstance().userSession.hasUser())
	        {
	        	url += "&userID=" + SessionManager.getInstance().userSession.getActiveUserId();
	        }
	        
	        // A positive CHAT_RADIUS is multiplied by 1000 before it is sent, so 5 becomes r=5000;
	        // zero or a negative value leaves out the r parameter.
	        int radius = TokiPreferences.getInt("CHAT_RADIUS");
	       
	        if (radius > 0)
	        {
	        	url += "&r=" + (radius * 1000);
	        }
	        
	        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
	                new Response.Listener<String>() {
	                    @Override
	                    public void onResponse(String response) {
	                    	Log.d("Toki", response);
	                    	
	        		        try {
	            			    // The list is cleared before parsing, so a malformed response
	            			    // leaves it empty or partly filled; the indicator reset after the
	            			    // try runs in both cases.
	            			    _chats.clear();
	            			    
	        		        	JSONObject reader = new JSONObject(response);
	            			    // "d" holds a string that is itself a JSON array, so the text is
	            			    // parsed a second time.
	            			    JSONArray list = new JSONArray(reader.getString("d"));
	            			    
	            			    for (int i = 0; i < list.length(); i++) {
	            			        JSONObject subObj = (JSONObject) list.get(i);
	            			        
	            			        String chatId = subObj.getString("ChatID");
	            			        
	            			        // When one response repeats a ChatID, only the first entry is
	            			        // kept. containsId scans the list, so this check grows with
	            			        // the square of the number of chats.
	            			        if (!containsId(_chats, chatId))
	            			        {
		            			        ChatDescription chatdesc = new ChatDescription();
		            			        chatdesc.ChatID = chatId;
		            			        chatdesc.LastMessageUserName = subObj.getString("LastMessageUserName");
		            			        chatdesc.Name = subObj.getString("Name");
		            			        chatdesc.Description = subObj.getString("Description");
		            			        chatdesc.LastMessage = subObj.getString("LastMessage");
		            			        chatdesc.LastMessageUserID = subObj.getString("LastMessageUserID");
		            			        chatdesc.UserID = subObj.getString("UserID");
		            			        chatdesc.SecondaryID = subObj.getString("SecondaryID");
		            			        chatdesc.Lat = subObj.getString("Lat");
		            			        chatdesc.Lon = subObj.getString("Lon");
		            			        chatdesc.Distance = subObj.getInt("Distance");
		            			        // Every run of non-digits is removed and the remaining
		            			        // digits are parsed as a long; for example,
		            			        // "/Date(1400000000000)/" gives 1400000000000.
		            			        chatdesc.LastUpdated = Long.parseLong(subObj.getString("LastUpdated").replaceAll("\\D+",""));
		            			        chatdesc.IsPrivate = subObj.getBoolean("IsPrivate");
		            			        chatdesc.IsPersonal = subObj.getBoolean("IsPersonal");
		            			        chatdesc.isFollowing = subObj.getBoolean("isFollowing");
		            			        chatdesc.pushEnabled = subObj.getBoolean("pushEnabled");
		            			        
		            			        _chats.add(chatdesc);
	            			        }
	            			    }
	            		    } catch (final JSONException e) {
	            			    e.printStackTrace();
	            		    }   
	        		        
	        		        // Runs after success and after a parse failure: it hides the progress
	        		        // bar, redraws the list and stops the swipe spinner.
	        		        _progressBar.setVisibility(View.INVISIBLE);
	        		        _adapter.notifyDataSetChanged();
	        		        _swipeLayout.setRefreshing(false);
	                    }
	                }, new Response.ErrorListener() {
	                    @Override
	                    public void onErrorResponse(VolleyError error) {
	                    	// On a network error the list keeps its previous rows; only the
	                    	// indicators are reset.
	                    	Log.e("Toki", String.valueOf(error.getMessage()));                    	
	                		_swipeLayout.setRefreshing(false);
	        		        _progressBar.setVisibility(View.INVISIBLE);
	                    }
	                });
	        	    
	        	    RequestManager.getInstance(getActivity().getApplicationContext()).addToRequestQueue(stringRequest);		
		}
	}

    /**
     * Linear search by ChatID; each element's ChatID must be non-null, or equals throws
     * NullPointerException.
     */
    public static boolean containsId(final List<ChatDescription> list, final String id){
        for (ChatDescription object : list){
            if (object.ChatID.equals(id)){
                return true;
            }
        }
        return false;
    }
    
    /**
     * The same scan for plain strings; the elements must be non-null, while a null id just never
     * matches.
     */
    public static boolean containsString(final List<String> list, final String id){
        for (String object : list){
            if (object.equals(id)){
                return true;
            }
        }
        return false;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    
	    // Restores the chats saved by onSaveInstanceState. The Parcelable array is copied into a
	    // ChatDescription array so it can be appended to _chats, which is added to, not replaced.
	    if (savedInstanceState != null)
	    {
	        Parcelable[] p = savedInstanceState.getParcelableArray("CHATS");
	        ChatDescription[] chats = null;
	        
	        if (p != null) {
	            chats = new ChatDescription[p.length];
	            System.arraycopy(p, 0, chats, 0, p.length);
	            _chats.addAll(Arrays.asList(chats));
	            _adapter.notifyDataSetChanged();
	            
	            // Restore previous state of list position.
	            Parcelable state = savedInstanceState.getParcelable(LIST_INSTANCE_STATE);
	            // The scroll position is restored only when a chat array was saved, because both
	            // are written together.
	            getListView().onRestoreInstanceState(state);
	        }
	    }
	}
	
	@Override
	public void onResume() {
	    super.onResume();

	    ((ActionBarActivity) getActivity()).getSupportActionBar().setElevation(0);
	    
	    // Both providers feed the listener while the fragment is resumed; onPause removes it.
	    _locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, _locationListener);
	    _locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, _locationListener);
	    
	    _swipeLayout.setOnRefreshListener(this);
	    
	    setListAdapter(_adapter);

	    // A refresh runs when the current time minus the value from
	    // measureMilliseconds("CHATS_REFRESHED") exceeds 15 * 60 * 1000 = 900000 ms.
	    if ((System.currentTimeMillis() - MetricsUtil.measureMilliseconds("CHATS_REFRESHED")) > 15 * 60 * 1000)
	    {
	        onRefresh();
	    }
	}
	
	@Override
	public void onPause() {
	    super.onPause();

	    _locationManager.removeUpdates(_locationListener);
	}
	  
	private static final String LIST_INSTANCE_STATE = "NEARBY_LIST_INSTANCE_STATE";

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	    // Nothing is saved while the fragment is detached or hidden; onActivityCreated then finds
	    // no "CHATS" entry and restores nothing.
	    if (isDetached() || !isVisible()) return;
	    savedInstanceState.putParcelable(LIST_INSTANCE_STATE, getListView().onSaveInstanceState());
	    // Stores a snapshot of the current rows as a ChatDescription array under the key that
	    // onActivityCreated reads.
	    savedInstanceState.putParcelableArray("CHATS", _chats.toArray(new ChatDescription[0]));
	}
}
