/*
 * Shows a chat's settings in a full-screen dialog and lets the user change them, using the values
 * passed in the fragment arguments. onCreateView fills the views from those arguments and loads
 * the member list asynchronously. onActivityCreated adds a map only when the chat has a location,
 * and onResume then places a marker on it. Both checks treat the pair 0,0 as "no location", so
 * showLocation never touches the map fragment when none was created. Saving sends two API calls,
 * and deleting asks for confirmation before it removes the chat on the server and in the session.
 */
package com.renlerex.toki.Fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.devsmart.android.ui.HorizontalListView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renlerex.toki.R;
import com.renlerex.toki.adapters.MemberArrayAdapter;
import com.renlerex.toki.datamodel.Person;
import com.renlerex.toki.utils.ApiHandler;
import com.renlerex.toki.utils.SessionManager;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog fragment for viewing and editing the settings of a chat.
 */
public class ChatSettingsDialogFragment extends DialogFragment implements View.OnClickListener {

    /**
     * Argument keys read in onCreateView and onActivityCreated; MyChatsFragment fills them in with
     * the same constants when it opens a chat.
     */
    public static final String CHAT_SETTINGS_CHAT_ID = "CHAT_SETTINGS_CHAT_ID";
    public static final String CHAT_SETTINGS_CHAT_OWNER_ID = "CHAT_SETTINGS_CHAT_OWNER_ID";
    public static final String CHAT_SETTINGS_CHAT_SECONDARY_ID = "CHAT_SETTINGS_CHAT_SECONDARY_ID";
    public static final String CHAT_SETTINGS_TITLE = "CHAT_SETTINGS_TITLE";
    public static final String CHAT_SETTINGS_DESCRIPTION = "CHAT_SETTINGS_DESCRIPTION";
    public static final String CHAT_SETTINGS_IS_PERSONAL = "CHAT_SETTINGS_IS_PERSONAL";
    public static final String CHAT_SETTINGS_FOLLOWING = "CHAT_SETTINGS_FOLLOWING";
    public static final String CHAT_SETTINGS_NOTIFICATIONS = "CHAT_SETTINGS_NOTIFICATIONS";
    public static final String CHAT_SETTINGS_LAT = "CHAT_SETTINGS_LAT";
    public static final String CHAT_SETTINGS_LON = "CHAT_SETTINGS_LON";

    private Button _saveButton;
    private Button _cancelButton;
    private Button _deleteButton;
    private SwitchCompat _followingSwitch;
    private SwitchCompat _notificationsSwitch;
    private String _title;
    private String _description;
    private String _chatId;
    private String _ownerId;
    private String _secondaryId;
    private boolean _isFollowing;
    private boolean _wantsNotifications;
    private TextView _titleText;
    private TextView _descriptionText;
    private HorizontalListView _memberList;
    private ArrayList<Person> _members;
    private ArrayAdapter<Person> _memberAdapter;
    private SupportMapFragment _mapFragment;
    /**
     * Chat coordinates from the arguments. The pair 0,0 is treated as no location, which hides the
     * map section and makes showLocation return at once.
     */
    private float _lat;
    private float _long;
    private LinearLayout _titleContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_settings, container, false);

        Bundle args = getArguments();
        _chatId = args.getString(CHAT_SETTINGS_CHAT_ID);
        _title = args.getString(CHAT_SETTINGS_TITLE);
        _description = args.getString(CHAT_SETTINGS_DESCRIPTION);
        _ownerId = args.getString(CHAT_SETTINGS_CHAT_OWNER_ID);
        _secondaryId = args.getString(CHAT_SETTINGS_CHAT_SECONDARY_ID);
        _isFollowing = args.getBoolean(CHAT_SETTINGS_FOLLOWING);
        _wantsNotifications = args.getBoolean(CHAT_SETTINGS_NOTIFICATIONS);
        _lat = args.getFloat(CHAT_SETTINGS_LAT);
        _long = args.getFloat(CHAT_SETTINGS_LON);

        _titleText = (TextView) rootView.findViewById(R.id.chat_settings_title);
        _descriptionText = (TextView) rootView.findViewById(R.id.chat_settings_description_text);
        _followingSwitch = (SwitchCompat) rootView.findViewById(R.id.chat_settings_following_switch);
        _notificationsSwitch = (SwitchCompat) rootView.findViewById(R.id.chat_settings_notifications_switch);
        _saveButton = (Button) rootView.findViewById(R.id.chat_settings_save_button);
        _cancelButton = (Button) rootView.findViewById(R.id.chat_settings_cancel_button);
        _deleteButton = (Button) rootView.findViewById(R.id.chat_settings_delete_button);
        _memberList = (HorizontalListView) rootView.findViewById(R.id.chat_settings_members);
        _titleContainer = (LinearLayout) rootView.findViewById(R.id.titleContainer);

        _titleText.setText(_title);
        _descriptionText.setText(_description);
        _followingSwitch.setChecked(_isFollowing);
        _notificationsSwitch.setChecked(_wantsNotifications);

        _saveButton.setOnClickListener(this);
        _cancelButton.setOnClickListener(this);

        // The delete button gets its listener only when the active user is the chat's owner or its
        // secondary user, so only those users can reach the delete branch of onClick.
        if (_ownerId.equals(SessionManager.getInstance().userSession.getActiveUserId()) ||
                _secondaryId.equals(SessionManager.getInstance().userSession.getActiveUserId())) {
            _deleteButton.setVisibility(View.VISIBLE);
            _deleteButton.setOnClickListener(this);
        }


        getDialog().setTitle(R.string.chat_settings_dialog_title);

        // The list and adapter are created once per fragment instance, so a recreated view reuses
        // the same backing list that the member callback appends to.
        if (_memberAdapter == null) {
            _members = new ArrayList<Person>();
            _memberAdapter = new MemberArrayAdapter(getActivity(), _members);
        }

        _memberList.setAdapter(_memberAdapter);

        // Requests the members asynchronously; the listener adds them to the shared list and
        // refreshes the adapter, so the strip starts empty and fills in when the response arrives.
        ApiHandler.getChatMembers(getActivity(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("toki", "chat members: " + response);
                try {
                    JSONObject json = new JSONObject(response);
                    Gson gson = new Gson();
                    // Gson needs the full generic type to build Person objects, and the anonymous
                    // TypeToken subclass keeps ArrayList<Person> past erasure; the "d" field holds
                    // the array as a JSON string.
                    Type listType = new TypeToken<ArrayList<Person>>() {
                    }.getType();
                    ArrayList<Person> members = gson.fromJson(json.getString("d"), listType);
                    _members.addAll(members);
                    _memberAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    Log.e("toki", "couldn't parse chat members");
                }
            }
        }, _chatId);

        _titleContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return rootView;
    }

    /**
     * Must run after onActivityCreated has set _mapFragment; the same 0,0 test used there
     * guarantees that the fragment exists whenever this method gets past the check.
     */
    private void showLocation() {
        if (_lat == 0 && _long == 0) {
            return;
        }

        GoogleMap map = _mapFragment.getMap();
        LatLng target = new LatLng(_lat, _long);
        MarkerOptions marker = new MarkerOptions().position(target);

        map.addMarker(marker);

        // A first move to zoom 13, followed at once by the animation below, which ends centred on
        // the chat at zoom 17, facing north and tilted 40 degrees.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(target, 13));

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(target)      // Sets the center of the map to the chat location
                .zoom(17)                   // Sets the zoom
                .bearing(0)                // Sets the orientation of the camera to north
                .tilt(40)                   // Sets the tilt of the camera to 40 degrees
                .build();                   // Creates a CameraPosition from the builder
        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads the coordinates again from the arguments, giving the same values that onCreateView
        // stored.
        Bundle args = getArguments();
        _lat = args.getFloat(CHAT_SETTINGS_LAT);
        _long = args.getFloat(CHAT_SETTINGS_LON);

        View mapFrameLayout = getView().findViewById(R.id.map);
        View locationTextView = getView().findViewById(R.id.chat_settings_location_header);

        // With no location, both the map container and its header are hidden and no map fragment
        // is created.
        if (_lat == 0 && _long == 0) {
            mapFrameLayout.setVisibility(View.GONE);
            locationTextView.setVisibility(View.GONE);
        } else {
            mapFrameLayout.setVisibility(View.VISIBLE);
            locationTextView.setVisibility(View.VISIBLE);
            FragmentManager fm = getChildFragmentManager();
            // A map fragment that the child manager restored is reused, so a recreated dialog does
            // not add a second map into the same container.
            _mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map);

            if (_mapFragment == null) {
                _mapFragment = SupportMapFragment.newInstance();
                fm.beginTransaction().replace(R.id.map, _mapFragment).commit();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stretches the dialog window to fill the screen in both directions; this runs once the
        // view exists, when getDialog() has a window.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume comes after onActivityCreated in the lifecycle, so the map fragment is already
        // in place when the marker is added.
        showLocation();
    }

    @Override
    public void onClick(View v) {

        // Copies the switch states into the fields and sends the chat's title and description as
        // they were received, along with the follow and notification flags. The toast and dismiss
        // follow directly, and neither call's result is checked here.
        if (v == _saveButton) {
            _isFollowing = _followingSwitch.isChecked();
            _wantsNotifications = _notificationsSwitch.isChecked();
            ApiHandler.updateChatSettings(getActivity(), _chatId, _title, _description);
            ApiHandler.joinOrUpdateChat(getActivity(), _chatId, _isFollowing, _wantsNotifications);
            Toast.makeText(getActivity(), "Chat settings updated", Toast.LENGTH_SHORT).show();
            dismiss();
        } else if (v == _cancelButton) {
            dismiss();
        } else if (v == _deleteButton) {
            // Asks for confirmation first; the message formats the chat title into the string
            // resource.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder
                    .setMessage(String.format(getActivity().getResources().getString(R.string.chat_settings_delete_confirmation), _title))
                    .setPositiveButton(R.string.chat_settings_delete_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Deletes the chat on the server and drops it from the session's
                            // private chats. It then closes this dialog and steps back from the
                            // screen beneath it.
                            ApiHandler.deleteChat(getActivity(), _chatId);
                            SessionManager.getInstance().removePrivateChat(_chatId);
                            ChatSettingsDialogFragment.this.dismiss();
                            getActivity().onBackPressed();
                        }
                    })
                    .setNegativeButton(R.string.chat_settings_delete_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            builder.create().show();
        }
    }
}
