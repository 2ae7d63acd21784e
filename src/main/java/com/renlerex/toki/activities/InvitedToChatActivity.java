/*
 * Shows an invitation to a chat opened from a link. onCreate takes the id after "i=" in the intent
 * data, turns its letters back into digits and wires the save and cancel buttons. onResume
 * requests the chat's info, and that listener fills the title, description and location, then
 * chains a request for the members. The members listener stores the list and hides the progress
 * bar. The coordinates are shared fields that showLocation reads after _mapFragment has been set.
 */
package com.renlerex.toki.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renlerex.toki.R;
import com.renlerex.toki.datamodel.ChatDescription;
import com.renlerex.toki.datamodel.Person;
import com.renlerex.toki.utils.ApiHandler;
import com.renlerex.toki.utils.TokiPreferences;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitedToChatActivity extends ActionBarActivity implements View.OnClickListener {

	private String _url;
	private TextView _titleText, _descriptionText;
	private Button _saveButton, _cancelButton;
	private String _chatId;
	private ProgressBar _progress;
	/**
	 * Replaced as a whole by the list parsed from the members response.
	 */
	ArrayList<Person> _chatMembers = new ArrayList<Person>();
	
	/**
	 * Filled from the chat info response, and both zero means the chat has no location.
	 */
	private float _lat, _lon;
	
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.activity_invited_to_chat);
		TokiPreferences.init(this);
		
		_url = getIntent().getDataString();
		Log.d("toki", "got invitation url: " + _url);
		// If the URL has no "i=", indexOf returns -1 and the substring starts at index 1.
		String disguisedChatId = _url.substring(_url.indexOf("i=") + 2);
		_chatId = undisguise(disguisedChatId);
		_titleText = (TextView)findViewById(R.id.invitation_title);
		_descriptionText = (TextView)findViewById(R.id.invitation_description_text);
		_saveButton = (Button)findViewById(R.id.invitation_save_button);
		_cancelButton = (Button)findViewById(R.id.invitation_cancel_button);
		_saveButton.setOnClickListener(this);
		_cancelButton.setOnClickListener(this);
		_progress = (ProgressBar)findViewById(R.id.invitation_progressBar);
	}
	
	// Maps the letters A-J in the invitation id back to the digits 0-9
	private String undisguise(String s) {
		// Example: "CAB" becomes "201", and characters outside A-J pass through unchanged.
		s = s.replace('A', '0');
		s = s.replace('B', '1');
		s = s.replace('C', '2');
		s = s.replace('D', '3');
		s = s.replace('E', '4');
		s = s.replace('F', '5');
		s = s.replace('G', '6');
		s = s.replace('H', '7');
		s = s.replace('I', '8');
		s = s.replace('J', '9');
		return s;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Declared final so the chat-info listener can pass it when it starts the members request.
		final Response.Listener<String> membersResponseListener = new Response.Listener<String>() { 
			@Override 
			public void onResponse(final String jsonResponse) {
				Log.d("Toki", jsonResponse);
				try {
					Gson gson = new Gson();
					Type type = new TypeToken<ArrayList<Person>>(){}.getType();
					// The "d" field holds the member array as a JSON string, which Gson turns into
					// a Person list. The progress bar is hidden only when this parse succeeds.
					_chatMembers = gson.fromJson((new JSONObject(jsonResponse)).getString("d"), type);
					_progress.setVisibility(View.INVISIBLE);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} 
		};

		Response.Listener<String> chatInfoResponseListener = new Response.Listener<String>() { 
			@Override 
			public void onResponse(final String jsonResponse) {
				Log.d("Toki", jsonResponse);
				// The user may have left the screen for good before the answer came.
				if (getSupportFragmentManager().isDestroyed())
					return;
				try {
					JSONObject obj = new JSONObject(jsonResponse);
					// "d" is itself a JSON string, so it is parsed a second time to reach the chat
					// fields.
					String chatInfo = obj.getString("d");
					JSONObject chat = new JSONObject(chatInfo);
					_titleText.setText(chat.getString("Name"));
					_descriptionText.setText(chat.getString("Description"));
					_lat = Float.parseFloat(chat.getString("Lat"));
					_lon = Float.parseFloat(chat.getString("Lon"));
					View map = findViewById(R.id.invitation_map);
					View location = findViewById(R.id.invitation_location_header);
					
					// An exact 0,0 pair is treated as "no location", which hides both the map and
					// its header.
					if(_lat == 0 && _lon == 0) {
						map.setVisibility(View.GONE);
						location.setVisibility(View.GONE);
					}
					else {
						map.setVisibility(View.VISIBLE);
						location.setVisibility(View.VISIBLE);
						FragmentManager fm = getSupportFragmentManager();
				        // The map fragment found in the layout is reused, and one is created only
				        // if none exists. Committing with state loss allowed lets this run from a
				        // network callback after the activity state may have been saved.
				        _mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.invitation_map);
				        if (_mapFragment == null) {
				          _mapFragment = SupportMapFragment.newInstance();
				          fm.beginTransaction().replace(R.id.invitation_map, _mapFragment).commitAllowingStateLoss();
				        }
				        showLocation();
					}

					// Members are requested only after the chat info has parsed, so a parse
					// failure leaves the members unloaded and the progress bar visible.
					ApiHandler.getChatMembers(InvitedToChatActivity.this, membersResponseListener, _chatId);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} 
		};
		ApiHandler.getChatInfo(this, chatInfoResponseListener, _chatId);
	}
	
	
	private SupportMapFragment _mapFragment;
	private void showLocation() {
		// The same no-location guard as in the caller, so the method also returns early if called
		// directly.
		if(_lat == 0 && _lon == 0)
			return;
		GoogleMap map = _mapFragment.getMap();
		LatLng chatLocation = new LatLng(_lat, _lon);
		MarkerOptions marker = new MarkerOptions().position(chatLocation);
		map.addMarker(marker);
		// A first move to zoom 13 on the point, followed by the tilted zoom-17 position built
		// below.
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(chatLocation, 13));
		CameraPosition cameraPosition = new CameraPosition.Builder()
		    .target(chatLocation)      // Sets the center of the map to the chat location
		    .zoom(17)                   // Sets the zoom
		    .bearing(0)                // Sets the orientation of the camera to north
		    .tilt(40)                   // Sets the tilt of the camera to 40 degrees
		    .build();                   // Creates a CameraPosition from the builder
		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	@Override
	public void onClick(View v) {
		// The clicked view is compared by identity against the two stored buttons.
		if(v == _saveButton) {
			Intent intent = new Intent(this, MainActivity.class);
			// The decoded numeric chat id is handed to MainActivity under this extra key.
			intent.putExtra("PUSH_CHAT_ID", _chatId);
			this.startActivity(intent);
		} else if (v == _cancelButton) {
			this.onBackPressed();
		}
	}

	/**
	 * Packs the chat's fields into the fragment's arguments under CHAT_SETTINGS_* keys. It then
	 * swaps the fragment into R.id.container and records it on the back stack, so pressing back
	 * returns to the previous fragment.
	 */
	public void showChatFragment( Fragment chatFragment, ChatDescription item){
		Bundle bundle = new Bundle();
		bundle.putString("CHAT_SETTINGS_CHAT_ID",item.ChatID);
		bundle.putString("CHAT_SETTINGS_TITLE",item.Name);
		bundle.putString("CHAT_SETTINGS_DESCRIPTION",item.Description);
		bundle.putString("CHAT_SETTINGS_CHAT_OWNER_ID", item.UserID);
		bundle.putString("CHAT_SETTINGS_CHAT_SECONDARY_ID", item.SecondaryID);
				
		bundle.putBoolean("CHAT_SETTINGS_FOLLOWING",item.isFollowing);
		bundle.putBoolean("CHAT_SETTINGS_NOTIFICATIONS",item.pushEnabled);
		// Lat and Lon are stored as strings on the item and are parsed here, so they must hold
		// numeric text.
		bundle.putFloat("CHAT_SETTINGS_LAT", Float.parseFloat(item.Lat));
		bundle.putFloat("CHAT_SETTINGS_LON", Float.parseFloat(item.Lon));
		chatFragment.setArguments(bundle);

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.replace(R.id.container, chatFragment, "ChatFragment")
		.addToBackStack("ChatFragment")
		.commit();
		 
	}
}
