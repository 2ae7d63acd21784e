/*
 * Shows the messages of one chat in a list, loads older pages as the user scrolls, sends text
 * messages and image attachments, and adds messages pushed by TokiNotificationManager.
 * onCreateView reads the chat id and flags from the fragment arguments. onViewCreated then creates
 * the scroll listener and starts the first load, in that order, because loadChatData calls the
 * listener at once. _messages is shared by the page loader, the send and upload callbacks and the
 * push callback, and containsId keeps a message id from being added twice. A user with no session
 * is sent to NewUserFragment instead of sending or uploading.
 */
package com.renlerex.toki.Fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.renlerex.toki.R;
import com.renlerex.toki.adapters.MessageArrayAdapter;
import com.renlerex.toki.communication.INotificationManagerListener;
import com.renlerex.toki.communication.TokiNotificationManager;
import com.renlerex.toki.datamodel.ChatMessage;
import com.renlerex.toki.utils.ApiHandler;
import com.renlerex.toki.utils.DateUtil;
import com.renlerex.toki.utils.FormattingUtil;
import com.renlerex.toki.utils.ImageFilePath;
import com.renlerex.toki.utils.RequestManager;
import com.renlerex.toki.utils.SessionManager;
import com.renlerex.toki.utils.UIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment containing a simple view.
 */
public class ChatFragment extends ListFragment implements INotificationManagerListener {

    /**
     * Shown in onCreateView and hidden again when a page request succeeds or fails.
     */
    private ProgressBar _progressBar;
    MessageArrayAdapter _adapter;
    /**
     * Backing list of _adapter. Sent, uploaded and pushed messages are inserted at index 0, and
     * older pages are appended at the end.
     */
    ArrayList<ChatMessage> _messages;
    EditText _messageEditText;
    ImageButton _sendButton;
    ImageButton _attachButton;
    /**
     * Read from the "CHAT_SETTINGS_CHAT_ID" argument. It is used in every request URL and to
     * filter pushed messages.
     */
    private String _chatId;
    private Boolean _isPersonalChat;
    private Boolean _isFollowing;
    private Boolean _isPushEnabled;

    /**
     * Stays null until onViewCreated runs, so loadChatData must not be called earlier.
     */
    private EndlessScrollListener _endlessScrollListener;

    public ChatFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Without this flag onCreateOptionsMenu is never called, and the share and settings items
        // do not appear.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        // Builds the invite link from the invite_url resource with the disguised chat id. It then
        // formats that link into invite_text and offers it as plain text through a system chooser.
        if (id == R.id.action_share) {
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            String inviteUrl = getResources().getString(R.string.invite_url);
            inviteUrl = String.format(inviteUrl, disguise(_chatId));
            String inviteText = getResources().getString(R.string.invite_text);
            inviteText = String.format(inviteText, inviteUrl);
            sendIntent.putExtra(Intent.EXTRA_TEXT, inviteText);
            sendIntent.setType("text/plain");
            startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.invite_a_friend)));
        }
        if (id == R.id.action_chat_settings) {
            // Any dialog already shown under the same tag is removed in the same transaction
            // before the new one is shown. The back stack entry lets Back dismiss the dialog.
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("ChatSettingsDialogFragment");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            DialogFragment newFragment = new ChatSettingsDialogFragment();
            // The dialog receives this fragment's own arguments, so it sees the same
            // CHAT_SETTINGS_* values.
            newFragment.setArguments(getArguments());
            newFragment.show(ft, "ChatSettingsDialogFragment");
        }

        // Both handled items still fall through to the superclass, so its result is returned in
        // every case.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces each decimal digit with the letter at the same position in the alphabet and leaves
     * other characters unchanged. For example, "1207" becomes "BCAH". A null chatId throws
     * NullPointerException.
     */
    private String disguise(String chatId) {
        return chatId.replace('0','A').replace('1','B').replace('2','C').replace('3','D').replace('4','E')
                .replace('5','F').replace('6','G').replace('7','H').replace('8','I').replace('9','J');
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_messages, null);

        _messageEditText = (EditText) rootView.findViewById(R.id.messageEditText);
        _sendButton = (ImageButton) rootView.findViewById(R.id.messageSendButton);
        _attachButton = (ImageButton) rootView.findViewById(R.id.messageAttachButton);

        _progressBar = (ProgressBar) rootView.findViewById(R.id.chat_progressBar);
        _progressBar.setVisibility(View.VISIBLE);

        // The list and adapter are created only the first time. If the view is recreated for the
        // same fragment instance, the messages already loaded are kept.
        if (_messages == null) {
            _messages = new ArrayList<ChatMessage>();
            _adapter = new MessageArrayAdapter(getActivity(), _messages);
            setListAdapter(_adapter);
        }

        // These values must be read before onViewCreated, which uses _isPersonalChat and _chatId.
        _chatId = getArguments().getString("CHAT_SETTINGS_CHAT_ID");
        _isPersonalChat = getArguments().getBoolean("CHAT_SETTINGS_IS_PERSONAL", false);
        _isFollowing = getArguments().getBoolean("CHAT_SETTINGS_FOLLOWING", false);
        _isPushEnabled = getArguments().getBoolean("CHAT_SETTINGS_NOTIFICATIONS", false);

        // Attaches the current chat id to Crashlytics crash reports.
        Crashlytics.setString("chat_id", _chatId);

        String title = getArguments().getString("CHAT_SETTINGS_TITLE");
        getActivity().setTitle(title);

        Parcelable savedListViewState = null;

        if (savedInstanceState != null) {
            savedListViewState = savedInstanceState.getParcelable("ChatFragmentListViewPosition");
        }

        _messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Send is enabled only when the field has text. The attach button is hidden while
                // there is text and shown again once the field is empty. The visibility checks
                // keep hide and show from being repeated on every keystroke.
                _sendButton.setEnabled(!TextUtils.isEmpty(s));
                if(s.length() > 0 && _attachButton.getVisibility() == View.VISIBLE) {
                    UIUtil.hideView(_attachButton);
                }
                if(s.length() == 0 && _attachButton.getVisibility() != View.VISIBLE) {
                    UIUtil.showView(_attachButton);
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
        // Starts disabled because the field starts empty, and the watcher only reacts to later
        // changes.
        _sendButton.setEnabled(false);
        _sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSendButtonClick(v);
            }
        });
        _attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAttachButtonClick(v);
            }
        });
        return rootView;
    }

    /**
     * With getFocus true, this only focuses the input and sends no request. Otherwise it requests
     * the newest page when startingId is null, or the page beginning at startingId.
     */
    private void loadChatData(boolean getFocus, final String startingId) {
        // The loading flag is raised before the request is built, so the scroll listener starts no
        // second request while this one is in flight.
        _endlessScrollListener.setLoading(true);
        String url = "http://chat-service.example/Service.svc/MessagesInChat?ChatID=%s";
        url = String.format(url, _chatId);
        if(startingId != null) {
            url = url + "&firstMessageId=" + startingId;
        }
        Log.d("toki", "requesting chat messages: " + url);
        if(getFocus) {
            _messageEditText.requestFocus();
        }
        else {
            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("Toki", response);

                    // Save index and top position
                    int firstVisiblePositionFromBottom = 0;
                    int top = 0;
                    if(startingId != null && isVisible()) {
                        firstVisiblePositionFromBottom = getListAdapter().getCount() - getListView().getFirstVisiblePosition();

                        View v = getListView().getChildAt(getListView().getFirstVisiblePosition());
                        if (v != null) {
                            top = getListView().getTop() - v.getTop();
                        }
                    }


                    try {
                        // The response is a JSON object whose "d" field is a string holding a JSON
                        // array, so it is parsed twice.
                        JSONArray json = new JSONArray(new JSONObject(response).getString("d"));

                        // An empty page means there is nothing older, and the listener stops
                        // requesting pages.
                        if (json.length() == 0) {
                            _endlessScrollListener.setFinished(true);
                        } else {
                            for (int i = 0; i < json.length(); i++) {
                                JSONObject chatObject = (JSONObject) json.get(i);
                                String messageId = chatObject.getString("MessageID");
                                // Skips ids already in the list, such as a message pushed while
                                // this page was loading.
                                if (!containsId(_messages, messageId)) {
                                    Gson gson = new Gson();
                                    ChatMessage message = gson.fromJson(chatObject.toString(), ChatMessage.class);
                                    // On the first page, each message is inserted at its index in
                                    // the response, so the page keeps the server's order and lands
                                    // ahead of anything already in the list. Later pages are
                                    // appended at the end.
                                    _messages.add(startingId == null ? i : _messages.size(), message);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    _adapter.notifyDataSetChanged();
                    _progressBar.setVisibility(View.INVISIBLE);

                    // The first page scrolls to the last item. A later page restores the position
                    // recorded above.
                    if(startingId == null) {
                        if(ChatFragment.this.isVisible())
                            getListView().smoothScrollToPosition(getListAdapter().getCount());
                    }
                    else if(isVisible()) {
                        // Keep the previously visible item in place after older messages were added
                        getListView().setSelection(getListAdapter().getCount() - firstVisiblePositionFromBottom);
                    }

                    // Clearing the flag lets onScroll request the next page.
                    _endlessScrollListener.setLoading(false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // String.valueOf turns a null error message into the text "null".
                    Log.e("Toki", String.valueOf(error.getMessage()));
                    _progressBar.setVisibility(View.INVISIBLE);
                    _endlessScrollListener.setLoading(false);
                }
            });

            RequestManager.getInstance(getActivity().getApplicationContext()).addToRequestQueue(stringRequest);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Personal chats get the blue_thin_frame background colour.
        if(_isPersonalChat) {
            getListView().setBackgroundColor(getResources().getColor(R.color.blue_thin_frame));
        }
        // Must come before loadChatData, which calls setLoading on this listener immediately.
        _endlessScrollListener = new EndlessScrollListener();
        getListView().setOnScrollListener(_endlessScrollListener);

        // For a new chat, the first call only focuses the input and loads nothing.
        boolean isNewChat = getArguments().getBoolean("isNewChat", false);

        loadChatData(isNewChat, null);

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list is shown in reverse order of the adapter data
                ChatMessage item = _adapter.getItem(_adapter.getCount() - position - 1);

                // Only messages with an attachment open the viewer. Taps on other rows do nothing.
                if(! TextUtils.isEmpty(item.AttachmentID)) {
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();

                    // Reuses the fragment tagged "Attachment" if the manager still holds it and
                    // reattaches it when detached. Otherwise a new one is created.
                    Fragment fragment = fragmentManager.findFragmentByTag("Attachment");
                    if (fragment == null) {
                        fragment = new AttachmentFragment();
                    } else if (fragment.isDetached()) {
                        ft.attach(fragment);
                    }

                    // The arguments carry the two keys that AttachmentFragment reads.
                    Bundle args = new Bundle();
                    args.putString("ChatID", item.ChatID);
                    args.putString("AttachmentID", item.AttachmentID);
                    fragment.setArguments(args);
                    ft.setCustomAnimations(R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_right_fade,
                            R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left_fade);
                    // The back stack entry makes Back return to the chat.
                    ft.replace(R.id.container, fragment, "Attachment").addToBackStack("Attachment").commit();
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Without a user session, this hides the keyboard and shows NewUserFragment, reusing one
     * tagged "NewUser" if present. With a session, it sends the text as URL-encoded query
     * parameters of a GET request. On success it inserts a locally built message, using the id the
     * server returns in "d".
     */
    public void onSendButtonClick(final View sendButton) {
        if(!SessionManager.getInstance().userSession.hasUser()) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_right_fade,
                    R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left_fade);

            Fragment fragment = fragmentManager.findFragmentByTag("NewUser");
            if(fragment == null) {
                fragment = new NewUserFragment();
            }
            else if(fragment.isDetached()) {
                ft.attach(fragment);
            }
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_messageEditText.getWindowToken(), 0);

            ft.replace(R.id.container, fragment, "NewUser").addToBackStack("NewUser").commit();
        }
        else {
            // Input is locked while the request is in flight so the same text cannot be sent
            // twice. Both callbacks unlock it.
            _sendButton.setEnabled(false);
            _messageEditText.setEnabled(false);

            // The text is captured now, because the success callback clears the field before it
            // builds the message.
            final String messageText = _messageEditText.getText().toString();

            String url = "http://chat-service.example/Service.svc/CreateNewMessage?ChatID=%s&UserID=%s&ChatMessage=%s&userName=%s";
            url = String.format(url, _chatId, SessionManager.getInstance().userSession.getActiveUserId(), FormattingUtil.formatTextForUrl(messageText), FormattingUtil.formatTextForUrl(SessionManager.getInstance().userSession.getActiveUserName()));

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d("Toki", response);

                    _sendButton.setEnabled(true);
                    _messageEditText.setEnabled(true);
                    // Clearing the field triggers the text watcher, which disables send again and
                    // shows the attach button.
                    _messageEditText.setText("");

                    try {
                        JSONObject json = new JSONObject(response);
                        String messageId = json.getString("d");

                        // The message is built locally from the captured text instead of reloading
                        // the chat.
                        ChatMessage message = new ChatMessage();
                        message.ChatID = _chatId;
                        message.ChatMessage = messageText;
                        message.MessageID = messageId;
                        message.TimeStamp = DateUtil.Now();
                        message.UserID = SessionManager.getInstance().userSession.getActiveUserId();

                        // Index 0 is the same place where pushed messages are inserted.
                        _messages.add(0, message);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Runs even if parsing failed, so the list is refreshed either way.
                    _adapter.notifyDataSetChanged();

                    if(isVisible())
                        getListView().smoothScrollToPosition(getListAdapter().getCount()-1);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The text is kept on failure, so the user can retry with the same message.
                    _sendButton.setEnabled(true);
                    _messageEditText.setEnabled(true);

                    Log.e("Toki", String.valueOf(error.getMessage()));
                }
            });

            RequestManager.getInstance(getActivity().getApplicationContext()).addToRequestQueue(stringRequest);
        }
    }

    private void onAttachButtonClick(View attachButton) {
        openImageIntent();
    }

    /**
     * Set by openImageIntent and read back in onActivityResult when the result comes from a camera
     * app.
     */
    private Uri outputFileUri;

    /**
     * Builds a chooser whose main entry is a gallery GET_CONTENT request for images. Each camera
     * activity gets its own explicit capture intent, added as an initial intent. Every camera
     * intent writes to the same temp.png under a toki folder on external storage, so each capture
     * replaces the previous file.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void openImageIntent() {

// Determine Uri of camera image to  save.
        final File root = new File(Environment.getExternalStorageDirectory() + File.separator + "toki" + File.separator);
        root.mkdirs();    // create if not exists
        final File sdImageMainDirectory = new File(root, "temp.png");
        outputFileUri = Uri.fromFile(sdImageMainDirectory);

        // Camera.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getActivity().getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // Each camera activity gets its own copy of the capture intent with an explicit component
        // and package, so the chooser lists it separately and it receives the output URI.
        for(ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
            cameraIntents.add(intent);
        }

        // Filesystem.
        final Intent galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[0]));

        // The OS version is passed as request code and read back in onActivityResult
        startActivityForResult(chooserIntent, Build.VERSION.SDK_INT);
    }

    /**
     * Decides where the image came from. A missing result intent, or one whose action is
     * ACTION_IMAGE_CAPTURE, counts as the camera and uses outputFileUri. Any other result uses the
     * intent's data URI. Results other than RESULT_OK do nothing.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        Uri selectedImageUri = null;

        if (resultCode == Activity.RESULT_OK) {
            final boolean isCamera;
            // A camera app that wrote to EXTRA_OUTPUT may return no intent, so null is treated as
            // the camera case.
            if(imageReturnedIntent == null) {
                isCamera = true;
            } else {
                final String action = imageReturnedIntent.getAction();
                if(action == null) {
                    isCamera = false;
                } else {
                    isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }
            }
            if(isCamera) {
                selectedImageUri = outputFileUri;
            } else {
                if(imageReturnedIntent == null) {
                    selectedImageUri = null;
                }
                else {
                    selectedImageUri = imageReturnedIntent.getData();
                }


            }
        }

        if (resultCode == Activity.RESULT_OK) {
            Log.d("toki", "selected file(s): " + selectedImageUri);
            // Without a session, the user is sent to NewUserFragment exactly as in
            // onSendButtonClick, and the picked image is not uploaded.
            if(!SessionManager.getInstance().userSession.hasUser()) {
                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.setCustomAnimations(R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_right_fade,
                        R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left_fade);

                Fragment fragment = fragmentManager.findFragmentByTag("NewUser");
                if(fragment == null) {
                    fragment = new NewUserFragment();
                }
                else if(fragment.isDetached()) {
                    ft.attach(fragment);
                }
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(_messageEditText.getWindowToken(), 0);

                ft.replace(R.id.container, fragment, "NewUser").addToBackStack("NewUser").commit();
            }
            else {
                _sendButton.setEnabled(false);
                _messageEditText.setEnabled(false);

                // The upload response is a JSON object with MessageID and AttachmentID fields, and
                // these fill the local message. On a parse error those two fields are left unset,
                // but the message is still added.
                Response.Listener<String> listener = new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.d("toki", response);
                        _messageEditText.setEnabled(true);
                        _messageEditText.setText("");

                        // Add to view with fake data
                        ChatMessage message = new ChatMessage();
                        message.UserID = SessionManager.getInstance().userSession.getActiveUserId();
                        message.UserName = SessionManager.getInstance().userSession.getActiveUserName();
                        message.ChatID = _chatId;
                        message.TimeStamp = DateUtil.Now();
                        try {
                            JSONObject messageObject = new JSONObject(response);
                            message.MessageID = messageObject.getString("MessageID");
                            message.AttachmentID = messageObject.getString("AttachmentID");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        _messages.add(0, message);
                        _adapter.notifyDataSetChanged();
                        if(isVisible())
                            getListView().smoothScrollToPosition(getListAdapter().getCount() - 1);
                    }
                };

                // The request code carries the SDK level recorded in openImageIntent, and
                // getFileFromGalleryUri uses it to choose how to turn the URI into a file path.
                ApiHandler.uploadAttachmentToChat(
                        RequestManager.getInstance(getActivity().getApplicationContext()),
                        SessionManager.getInstance().userSession.getActiveUserId(),
                        FormattingUtil.formatTextForUrl(SessionManager.getInstance().userSession.getActiveUserName()), _chatId, getFileFromGalleryUri(requestCode, selectedImageUri), listener, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Log.e("Toki", String.valueOf(error.getMessage()));
                                _messageEditText.setEnabled(true);
                                // Send is re-enabled only if the field still has text.
                                _sendButton.setEnabled(!TextUtils.isEmpty(_messageEditText.getText()));
                            }
                        });
            }
        }
    }

    /**
     * At KitKat or above, the path comes from ImageFilePath.getPath. Below that, the path is read
     * from the MediaStore DATA column of the first row that the content resolver returns.
     */
    private File getFileFromGalleryUri(final int osVersion, final Uri selectedImageUri) {
        final File file;
        if (osVersion >= Build.VERSION_CODES.KITKAT) {
            final String selectedImagePath = ImageFilePath.getPath(getActivity().getApplicationContext(), selectedImageUri);
            Log.i("Image File Path", "" + selectedImagePath);
            file = new File(selectedImagePath);
        }
        else {
            final String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = getActivity().getContentResolver().query(selectedImageUri, projection, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String fpath = cursor.getString(column_index);
            cursor.close();
            file = new File(fpath);
        }
        return file;
    }


    /**
     * Linear scan by MessageID. A null id never matches, because String.equals(null) is false.
     */
    public static boolean containsId(List<ChatMessage> list, String id) {
        for (ChatMessage object : list) {
            if (object.MessageID.equals(id)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // The inflated menu supplies the action_share and action_chat_settings items handled in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.chat_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onResume() {
        super.onResume();
        TokiNotificationManager.unregister(this);
        // The fragment is registered again on every resume, after first being unregistered, so
        // onNewMessageReceived receives pushes while it is active.
        TokiNotificationManager.registerAsMessageObserver(this);
        final ActionBarActivity activity = (ActionBarActivity) getActivity();
        // The cast requires the host to be an ActionBarActivity; any other host throws
        // ClassCastException.
        activity.getSupportActionBar().setElevation(30);
    }

    /**
     * Accepts a pushed message only when this fragment is attached and visible and the message
     * belongs to its chat, and returns true in that case. The list change is posted with
     * runOnUiThread, and the duplicate check runs there so it sees any page added in the meantime.
     */
    @Override
    public boolean onNewMessageReceived(final ChatMessage message) {
        if(!isDetached() && isVisible() && _chatId.equals(message.ChatID)) {
            // request GUI thread to list new messages
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (containsId(_messages, message.MessageID)) return; // the page loaded meanwhile has it
                    _messages.add(0, message);
                    _adapter.notifyDataSetChanged();
                    getListView().smoothScrollToPosition(_adapter.getCount() -1);
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Requests the next older page when the list reaches first visible item 2. It passes the id of
     * the last element of _messages as the starting id. loading starts true, so no page is
     * requested before the first load finishes and clears it, and finished stops paging once an
     * empty page arrives.
     */
    private class EndlessScrollListener implements AbsListView.OnScrollListener {
        private boolean loading = true;
        private boolean finished = false;

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                             int totalItemCount) {
            // Setting loading here, as well as in loadChatData, closes the check before further
            // scroll events arrive.
            if (!finished && !loading && firstVisibleItem == 2) {
                Log.d("toki", "Load Next Page!");
                loading = true;
                // Load the page of messages older than the last one in the list
                loadChatData(false, _messages.get(_messages.size()-1).MessageID);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView v, int s) { }

        public boolean isLoading() {
            return loading;
        }

        public boolean isFinished() {
            return finished;
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        public void setFinished(boolean finished) {
            this.finished = finished;
        }
    };
}
