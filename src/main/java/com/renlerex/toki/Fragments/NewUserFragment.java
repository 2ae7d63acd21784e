/*
 * Lets a user sign in with Facebook or Google+, registers them with the app's backend, and shows
 * and edits their profile name and photo. The Facebook path runs from the session callback through
 * onSessionStateChange and reflectUserDetails, which reads the Graph "me" data and calls
 * registerNewUser. The Google path runs from GoogleApiClient.connect through onConnected and
 * getProfileInformation to the Person overload of registerNewUser. Both paths store the returned
 * user in the SessionManager singleton's userSession and then call getProfilePic. The edit menu
 * action toggles isEditing, uploads a picked photo held in selectedImageUri, and keeps the
 * previous bitmap so a failed upload can be undone.
 */
package com.renlerex.toki.Fragments;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.crashlytics.android.Crashlytics;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.LoginButton;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;
import com.google.gson.Gson;
import com.renlerex.toki.R;
import com.renlerex.toki.Views.CircleNetworkImageView;
import com.renlerex.toki.activities.MainActivity;
import com.renlerex.toki.datamodel.FacebookPerson;
import com.renlerex.toki.datamodel.TokiUser;
import com.renlerex.toki.utils.ApiHandler;
import com.renlerex.toki.utils.IOUtil;
import com.renlerex.toki.utils.ImageFilePath;
import com.renlerex.toki.utils.RequestManager;
import com.renlerex.toki.utils.SessionManager;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener for the four buttons and its own connection callback and
 * failure listener for the Google API client, so onClick, onConnected, onConnectionSuspended and
 * onConnectionFailed all run on this one instance.
 */
public class NewUserFragment extends Fragment
        implements View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * redirect=false makes the Graph API answer with JSON instead of the image itself; the picture
     * address is read from its data.url field in getPhotoFromSocialNetwork. The access token is
     * appended directly after this prefix.
     */
    private static final String URL_PREFIX_PROFILE_PIC = "https://graph.facebook.com/me/picture?redirect=false&height=720&width=720&access_token=";
    /**
     * The fields listed here are the ones parsed into FacebookPerson; the session's access token
     * is appended at the end before the request is sent.
     */
    private static final String URL_PREFIX_ME = "https://graph.facebook.com/me?fields=id,name,gender,locale,email,birthday,location,first_name,last_name&access_token=";
    private static final String TAG = "Toki";
    /**
     * Replaces the last two characters of the Google+ photo URL in the Person overload of
     * registerNewUser, so a URL ending in "?sz=50" becomes one ending in "?sz=720".
     */
    private static final int PROFILE_PIC_SIZE = 720;
    /**
     * Request code for the Google sign-in resolution intent; onActivityResult compares against it
     * to clear mIntentInProgress and reconnect.
     */
    private static final int RC_SIGN_IN = 0;
    /**
     * When a result with this request code comes back RESULT_OK, onActivityResult drops the stored
     * connection result and connects again.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    private CircleNetworkImageView _userPhoto;
    private ProgressBar _progress;
    /**
     * The last Facebook state that was handled; a repeated callback with the same state is ignored
     * unless the profile photo is not visible.
     */
    private SessionState _lastFacebookSessionState;
    private TextView _instructionsText;
    private TextView _nameText;
    private LoginButton facebookLoginButton;
    private SignInButton btnSignIn;
    private Button btnSignOut;
    private Button btnRevokeAccess;
    private Button _changePhotoButton;
    private EditText _nameEditText;
    private GoogleApiClient mGoogleApiClient;

    /**
     * True while a resolution intent is pending; onConnectionFailed ignores failures during that
     * time so a second intent is not started on top of the first.
     */
    private boolean mIntentInProgress;
    /**
     * Set by the sign-in button and cleared on connection or when a resolution comes back not OK;
     * only while it is true does onConnectionFailed try to resolve errors by itself.
     */
    private boolean mSignInClicked;

    /**
     * The most recent Google connection failure. Null means none is known, in which case
     * resolveSignInError only calls connect.
     */
    private ConnectionResult mConnectionResult;


    /**
     * Facebook helper created in onCreate; every lifecycle method below forwards to it so that
     * session changes reach the callback field.
     */
    private UiLifecycleHelper uiHelper;
    /**
     * Bitmap that was on screen before a photo change, restored by the upload error listener and
     * by revertChangesToProfile; null when there is nothing to restore.
     */
    private Bitmap _profilePhotoBeforeChange;
    /**
     * Edit mode flag, flipped by the edit action; it drives the name editor, the change-photo
     * button, and which menu items onPrepareOptionsMenu shows.
     */
    private boolean isEditing;

    /**
     * File URI that camera apps are told to write into; set in openImageIntent and used as the
     * selected image when a result comes back from a camera.
     */
    private Uri outputFileUri;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(
                R.layout.fragment_new_user, container, false);

        // Find the sign-in button
        btnSignIn = (SignInButton) rootView.findViewById(R.id.sign_in_button);
        // Sign-out and revoke are handled in onClick; updateUI shows or hides them depending on
        // the Google sign-in state.
        btnSignOut = (Button) rootView.findViewById(R.id.sign_out_button);
        btnRevokeAccess = (Button) rootView.findViewById(R.id.revoke_button);
        _changePhotoButton = (Button) rootView.findViewById(R.id.changePhotoButton);
        // Set a listener for the sign-in button
        btnSignIn.setOnClickListener(this);
        btnSignOut.setOnClickListener(this);
        btnRevokeAccess.setOnClickListener(this);
        // All four buttons share this fragment's onClick, which branches on the view id.
        _changePhotoButton.setOnClickListener(this);

        _instructionsText = (TextView) rootView.findViewById(R.id.instructionsText);
        _nameText = (TextView) rootView.findViewById(R.id.nameText);
        _nameEditText = (EditText) rootView.findViewById(R.id.nameEditText);
        _userPhoto = (CircleNetworkImageView) rootView.findViewById(R.id.userProfileImage);
        _progress = (ProgressBar) rootView.findViewById(R.id.newUserProgress);

        facebookLoginButton = (LoginButton) rootView.findViewById(R.id.authButton);
        // Routes the Facebook login activity result to this fragment's onActivityResult, where the
        // final else branch hands it to uiHelper.
        facebookLoginButton.setFragment(this);
        facebookLoginButton.setReadPermissions(Arrays.asList("email", "user_status"));

        // The client is only built here; onStart and onResume call connect on it.
        initGoogleApiClient();
        // Makes any links in the instructions text clickable.
        _instructionsText.setMovementMethod(LinkMovementMethod.getInstance());
        // Without this the options-menu callbacks below are not called for this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Also called from the revoke callback to replace the disconnected client. A newly built
     * client is not connected until onStart or onResume calls connect on it.
     */
    public void initGoogleApiClient() {
        // Create a GoogleApiClient instance
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Plus.API)
                .addScope(Plus.SCOPE_PLUS_LOGIN)
                .build();
    }

    /**
     * Passed to UiLifecycleHelper in onCreate; it forwards each Facebook session change to
     * onSessionStateChange.
     */
    private Session.StatusCallback callback =
            new Session.StatusCallback() {
                @Override
                public void call(Session session,
                                 SessionState state, Exception exception) {
                    onSessionStateChange(session, state, exception);
                }
            };

    /**
     * Reached from both the Facebook callback and onResume, hence synchronized. Example: onResume
     * with an OPENED session that was already handled and a visible photo is skipped; if
     * updateUI(false) has hidden the photo, the same OPENED state is handled again. States that
     * are neither opened nor closed are only recorded.
     */
    private synchronized void onSessionStateChange(final Session session, SessionState state, Exception exception) {

        if (_lastFacebookSessionState != state || _userPhoto.getVisibility() != View.VISIBLE) {
            _lastFacebookSessionState = state;
            // Opened: hide the instructions, reveal the photo, show the name, hide the Google
            // button, then fetch the profile with reflectUserDetails.
            if (state.isOpened()) {
                Log.i(TAG, "Logged in to facebook");
                if (_instructionsText != null) _instructionsText.setVisibility(View.GONE);
                if (_userPhoto != null) showImage(_userPhoto);

                if (_nameText != null) _nameText.setVisibility(View.VISIBLE);
                if (btnSignIn != null) btnSignIn.setVisibility(View.INVISIBLE);
                reflectUserDetails(session);
            } else if (state.isClosed()) {
                _instructionsText.setVisibility(View.VISIBLE);
                _progress.setVisibility(View.GONE);
                _userPhoto.setVisibility(View.GONE);
                _nameText.setVisibility(View.GONE);

                if (btnSignIn != null) btnSignIn.setVisibility(View.VISIBLE);
                SessionManager.getInstance().userSession.setActiveUserId("");
                Log.i(TAG, "Logged out of facebook");
                invalidateMenu();
                _userPhoto.setImageUrl(null, RequestManager.getInstance(getActivity().getApplicationContext()).getImageLoader());
            }
        }
    }

    /**
     * Sends a GET to the Graph "me" endpoint with the session token. The response is parsed into a
     * FacebookPerson, which then drives the name label and, while the fragment is still added,
     * registration. Errors are only logged, so the screen stays as it was.
     */
    public void reflectUserDetails(final Session session) {

        StringRequest meStringRequest = new StringRequest(Request.Method.GET, URL_PREFIX_ME + session.getAccessToken(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        // Stores the raw response as a custom key attached to later crash reports.
                        Crashlytics.setString("facebook_response", response);
                        // Turns escaped slashes "\/" into "/" before Gson parses the text.
                        String personJson = response.replace("\\/", "/");
                        FacebookPerson person = new Gson().fromJson(personJson, FacebookPerson.class);
                        person.tidyUp();
                        if (_nameText != null)
                            _nameText.setText(SessionManager.getInstance().userSession.hasUser() ? SessionManager.getInstance().userSession.getActiveUserName() : person.name);
                        // a user who has left is registered on the next visit
                        if (isAdded()) registerNewUser(person, session);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());
                    }
                }
        );
        // The application context is used so the queue is not bound to this activity's lifetime.
        RequestManager.getInstance(getActivity().getApplicationContext()).addToRequestQueue(meStringRequest);
    }

    /**
     * Loads the profile photo into _userPhoto. When a user exists, it first checks on a background
     * thread whether the server already holds a picture for that user id: on HTTP 200 that picture
     * is loaded, and otherwise getPhotoFromSocialNetwork fetches the provider's photo and uploads
     * it. With no user it goes straight to the provider. Nothing happens if the fragment has no
     * activity or no photo view.
     */
    public void getProfilePic(final String url) {
        if (getActivity() != null && _userPhoto != null) {
            _progress.setVisibility(View.VISIBLE);

            // Example: active user id "42" gives .../userPic/42/profile.png. The same format is
            // used in onOptionsItemSelected to evict the cached image, so the two must stay
            // identical.
            final String tokiImageUrl = String.format("http://service-host.example/userPic/%s/profile.png", SessionManager.getInstance().userSession.getActiveUserId());
            // On success the photo is revealed and the spinner hidden; on error only the spinner
            // is hidden.
            _userPhoto.setResponseObserver(new NetworkImageView.ResponseObserver() {

                @Override
                public void onSuccess() {
                    showImage(_userPhoto);
                    _progress.setVisibility(View.GONE);
                }

                @Override
                public void onError() {
                    Log.d("toki", "error fetching profile image");
                    _progress.setVisibility(View.GONE);
                }
            });

            if (SessionManager.getInstance().userSession.hasUser()) {
                // Captured before the thread starts because getActivity may return null once the
                // fragment is detached, and runOnUiThread is needed to touch the views.
                final Activity activity = getActivity();
                // Android does not allow network calls on the main thread, so the existence check
                // runs on a plain thread.
                new Thread(new Runnable() {
                    public void run() {
                        // Try getting image from toki user pic
                        try {
                            URL tokiTestUrl = new URL(tokiImageUrl);
                            HttpURLConnection connection = (HttpURLConnection) tokiTestUrl.openConnection();
                            // If the user pic exists set it as profile image
                            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // isAdded is checked on the UI thread because the fragment
                                        // may have been detached while the request was running.
                                        if (isAdded()) _userPhoto.setImageUrl(tokiImageUrl, RequestManager.getInstance(getActivity().getApplicationContext()).getImageLoader());
                                    }
                                });
                            }
                            // Otherwise get the photo form the logged in social account and save it
                            else {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isAdded()) getPhotoFromSocialNetwork(url);
                                    }
                                });
                            }
                            // Reached after either branch; when an IOException is thrown the
                            // connection is not disconnected and only the spinner is hidden.
                            connection.disconnect();
                        } catch (IOException e) {

                            e.printStackTrace();
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isAdded()) _progress.setVisibility(View.GONE);
                                }
                            });
                        }
                    }
                }).start();
            } else {
                getPhotoFromSocialNetwork(url);
            }
        }
    }


    /**
     * First requests the given URL. For a URL containing "google" the response body is ignored and
     * the URL itself is the photo; otherwise the body is Graph JSON and the photo address is its
     * data.url. The photo is then shown and also downloaded as a bitmap, written to a file and
     * uploaded for the active user id, with null listeners so the upload's outcome is not
     * reported.
     */
    public void getPhotoFromSocialNetwork(final String url) {
        // the answers may come after the user has left this screen
        final Context context = getActivity().getApplicationContext();
        // Make a request to get the current logged in account profile pic
        StringRequest facebookProfilePhotoUrlRequest = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    String photoUrl;
                    if (url.contains("google")) {
                        photoUrl = url;
                    } else {
                        JSONObject json = new JSONObject(response);
                        // Reads "data" as a string and parses it again to get the nested object
                        // holding "url".
                        JSONObject data = new JSONObject(json.getString("data"));
                        photoUrl = data.getString("url");
                    }
                    // Shows the photo straight from the provider while the copy for the server is
                    // downloaded.
                    _userPhoto.setImageUrl(photoUrl, RequestManager.getInstance(context).getImageLoader());

                    // Fetch the picture itself to save it server side
                    ImageRequest ir = new ImageRequest(
                            photoUrl, new Response.Listener<Bitmap>() {
                        @Override
                        public void onResponse(Bitmap response) {
                            try {
                                _progress.setVisibility(View.GONE);
                                // Writes the bitmap to "toki_profile_pic.png" under the
                                // application context so the upload can send a file.
                                File f = IOUtil.createFileFromBitmap(context, response, "toki_profile_pic.png");
                                ApiHandler.uploadUserProfilePicture(
                                        RequestManager.getInstance(context),
                                        SessionManager.getInstance().userSession.getActiveUserId(),
                                        f,
                                        null,
                                        null);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }, 0, 0, null,
                            null);

                    // The spinner stays visible until the bitmap listener above hides it.
                    if (_progress != null) {
                        _progress.setVisibility(View.VISIBLE);
                    }
                    RequestManager.getInstance(context).addToRequestQueue(ir);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("toki", "could not get facebook profile pic");
            }
        });

        RequestManager.getInstance(context).addToRequestQueue(facebookProfilePhotoUrlRequest);
    }

    /**
     * Builds a GET to CreateNewUser with fourteen %s slots filled in order: device id, Facebook
     * id, empty Twitter and LinkedIn ids, name, a fresh random password, email, phone, locale,
     * gender, age "0", city, birthday and an empty Google id. Only spaces are escaped, so "Ann
     * Lee" becomes "Ann%20Lee"; other characters go in as they are. A null argument is written as
     * the text "null" by String.format.
     */
    protected void registerNewUser(final FacebookPerson person, final Session session) {
        // the answer may come after the user has left this screen
        final Context context = getActivity().getApplicationContext();
        String requestUrl = "https://service-host.example/Service.svc/CreateNewUser?deviceID=%s&FacebookID=%s&TwitterID=%s&LinkedinID=%s&Name=%s&Password=%s&IsActive=true&Email=%s&Phone=%s&Locale=%s&gender=%s&age=%s&city=%s&birthday=%s&googleID=%s&platform=2&NearbyAllow=true";
        requestUrl = String.format(requestUrl,
                getDeviceId(), person.id, "", "", person.name.replace(" ", "%20"), newPassword(), person.email, getPhoneNumber(), person.locale, person.gender, "0", person.getLocation().replace(" ", "%20"), person.birthday, "");

        StringRequest newUserRequest = new StringRequest(Request.Method.GET, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        Gson gson = new Gson();
                        try {
                            JSONObject json = new JSONObject(response);
                            // The reply wraps its payload in "d". A payload that is not valid JSON
                            // is taken as the bare user id and paired with the Facebook name and
                            // email; a JSON payload is read as a TokiUser and its own id, name and
                            // email are stored instead.
                            String data = json.getString("d");
                            if (!RequestManager.isValidJSON(data)) {
                                SessionManager.getInstance().userSession.setActiveUserId(data);
                                SessionManager.getInstance().userSession.setActiveUserName(person.name);
                                SessionManager.getInstance().userSession.setActiveUserEmail(person.email);
                                // Called after the user id is stored because getProfilePic builds
                                // the server picture URL from it and the upload is filed under it.
                                getProfilePic(URL_PREFIX_PROFILE_PIC + session.getAccessToken());
                            } else {
                                TokiUser user = gson.fromJson(data, TokiUser.class);
                                SessionManager.getInstance().userSession.setActiveUserId(user.UserID);
                                SessionManager.getInstance().userSession.setActiveUserName(user.Name);
                                SessionManager.getInstance().userSession.setActiveUserEmail(user.Email);

                                getProfilePic(URL_PREFIX_PROFILE_PIC + session.getAccessToken());
                            }

                            // Refreshes the menu so the edit item appears now that the session may
                            // hold a user.
                            invalidateMenu();

                            // Only when the session reports a user are the crash reports tagged
                            // with it and the backend told of the login.
                            if (SessionManager.getInstance().userSession.hasUser()) {
                                Crashlytics.setUserIdentifier(SessionManager.getInstance().userSession.getActiveUserId());
                                Crashlytics.setUserName(SessionManager.getInstance().userSession.getActiveUserName());
                                Crashlytics.setUserEmail(SessionManager.getInstance().userSession.getActiveUserEmail());
                                ApiHandler.informUserLoggedIn(context);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());
                    }
                }
        );
        RequestManager.getInstance(getActivity().getApplicationContext()).addToRequestQueue(newUserRequest);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper must exist before onResume, onActivityResult and the other lifecycle methods
        // forward to it.
        uiHelper = new UiLifecycleHelper(getActivity(), callback);
        uiHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setElevation(30);
        Session session = Session.getActiveSession();
        // Applies an already opened or closed session when the fragment resumes, without waiting
        // for a callback; sessions that are still opening are left to the callback.
        if (session != null &&
                (session.isOpened() || session.isClosed())) {
            onSessionStateChange(session, session.getState(), null);
        }
        ((MainActivity) getActivity()).onSectionAttached(2);
        ((MainActivity) getActivity()).restoreActionBar();
        uiHelper.onResume();
        // Connects on resume as well as on start, so returning to the screen also attempts the
        // Google connection.
        mGoogleApiClient.connect();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("toki", "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        final boolean isCamera;
        Crashlytics.setString("new_user_onActivityResult_requestCode", "" + requestCode);
        Crashlytics.setString("new_user_onActivityResult_resultCode", "" + resultCode);


        // The Google resolution came back. Any result other than OK stops automatic resolving by
        // clearing mSignInClicked; in either case the client reconnects unless it is already
        // connecting.
        if (requestCode == RC_SIGN_IN) {
            if (resultCode != Activity.RESULT_OK) {
                mSignInClicked = false;
            }

            mIntentInProgress = false;

            if (!mGoogleApiClient.isConnecting()) {
                mGoogleApiClient.connect();
            }
        } else if (requestCode == REQUEST_CODE_RESOLVE_ERR && resultCode == Activity.RESULT_OK) {
            mConnectionResult = null;
            mGoogleApiClient.connect();
        } else {
            // Facebook login results end up here, and so do image chooser results, which are also
            // handled below.
            uiHelper.onActivityResult(requestCode, resultCode, data);
        }

        // the image chooser is started with the SDK version as its request code
        boolean isImagePick = requestCode == Build.VERSION.SDK_INT;

        if (isImagePick && resultCode == Activity.RESULT_OK) {

            // A camera app writes to EXTRA_OUTPUT and may return no intent at all, so a null
            // intent is treated as a camera result.
            if (data == null) {
                isCamera = true;
            } else {
                final String action = data.getAction();
                // An intent with no action comes from the gallery chooser; an action equal to
                // ACTION_IMAGE_CAPTURE marks a camera result.
                if (action == null) {
                    isCamera = false;
                } else {
                    isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                }
            }

            if (isCamera) {
                selectedImageUri = outputFileUri;
            } else {
                selectedImageUri = data == null ? null : data.getData();
            }
        }
        // For an OK image result the file is decoded at full size and shown at once; the upload
        // waits until edit mode is left. Any result that is not OK, for whatever request, clears
        // the pending selection.
        if (resultCode == Activity.RESULT_OK) {
            if (isImagePick) {
                Log.d("toki", "selected file(s): " + selectedImageUri);
                File imgFile = getFileFromGalleryUri(Build.VERSION.SDK_INT, selectedImageUri);
                _userPhoto.setImageBitmap(BitmapFactory.decodeFile(imgFile.getPath()));
            }
        } else {
            selectedImageUri = null;
        }

    }

    /**
     * The picked or captured image waiting to be uploaded when edit mode is left; null means no
     * pending photo change.
     */
    Uri selectedImageUri = null;

    @Override
    public void onPause() {
        super.onPause();
        // Forwarded so the Facebook helper follows the fragment's lifecycle.
        uiHelper.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the Facebook helper keep its session state across re-creation.
        uiHelper.onSaveInstanceState(outState);
    }

    /**
     * Takes a Graph picture response with a data.url field, shows that picture and reveals it on
     * success, then downloads it as a bitmap and uploads it for the active user. Unlike
     * getPhotoFromSocialNetwork, it uses getActivity inside the callbacks instead of a captured
     * context.
     */
    public void getUserDisplayPhoto(String response) {
        try {
            JSONObject json = new JSONObject(response);
            JSONObject data = new JSONObject(json.getString("data"));
            if (_userPhoto != null) {
                _userPhoto.setResponseObserver(new NetworkImageView.ResponseObserver() {

                    @Override
                    public void onSuccess() {
                        showImage(_userPhoto);
                        _progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                    }
                });
                String imageUrl = data.getString("url");
                _userPhoto.setImageUrl(imageUrl, RequestManager.getInstance(getActivity().getApplicationContext()).getImageLoader());

                ImageRequest ir = new ImageRequest(
                        imageUrl, new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        try {
                            _progress.setVisibility(View.GONE);
                            File f = IOUtil.createFileFromBitmap(getActivity(), response, "toki_profile_pic.png");
                            ApiHandler.uploadUserProfilePicture(
                                    RequestManager.getInstance(getActivity().getApplicationContext()),
                                    SessionManager.getInstance().userSession.getActiveUserId(),
                                    f,
                                    null,
                                    null);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }, 0, 0, null,
                        null);

                RequestManager.getInstance(getActivity().getApplicationContext()).addToRequestQueue(ir);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Uses TelephonyManager, which needs the phone state permission; the value may be null, which
     * String.format in registerNewUser writes as "null".
     */
    public String getDeviceId() {

        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getDeviceId();
    }


    /**
     * The line number can be null or empty when the SIM does not expose it.
     */
    public String getPhoneNumber() {
        TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        return tm.getLine1Number();
    }

    /**
     * A password of its own for each account registered; the user signs in with Facebook or Google+, never with it.
     */
    private static String newPassword() {
        // A uniform random number in [0, 2^130) written in base 32, at most 26 digits since 130 /
        // 5 = 26, and fewer when its leading bits are zero.
        return new BigInteger(130, new SecureRandom()).toString(32);
    }


    @SuppressLint("NewApi")
    public void showImage(ImageView iv) {
        // Check if we're running on Android 5.0 or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // get the center for the clipping circle
            int cx = (iv.getLeft() + iv.getRight()) / 2;
            int cy = (iv.getTop() + iv.getBottom()) / 2;

            // get the final radius for the clipping circle
            int finalRadius = Math.max(iv.getWidth(), iv.getHeight());

            // create and start the animator for this view
            // (the start radius is zero)
            Animator anim =
                    ViewAnimationUtils.createCircularReveal(iv, cx, cy, 0, finalRadius);
            // Made visible before the animator starts so the reveal is drawn at all.
            iv.setVisibility(View.VISIBLE);
            anim.start();
        } else {
            // the fade-in is built but not applied; the view is just made visible
            Animation fadeIn = new AlphaAnimation(0, 1);
            fadeIn.setDuration(150);
            fadeIn.setFillAfter(true);
            iv.setVisibility(View.VISIBLE);

        }
    }


    /**
     * With no stored failure it just connects. With a failure that has a resolution, it launches
     * that resolution's intent through the activity with RC_SIGN_IN. A failure without a
     * resolution does nothing.
     */
    private void resolveSignInError() {
        if (mConnectionResult == null) {
            mGoogleApiClient.connect();
        } else if (mConnectionResult.hasResolution()) {
            try {
                // Set before launching so onConnectionFailed does not start a second resolution
                // while this one is pending.
                mIntentInProgress = true;
                getActivity().startIntentSenderForResult(mConnectionResult.getResolution().getIntentSender(),
                        RC_SIGN_IN, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                // Receiver intent was cancelled, force to retry connection
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
        }
    }

    /**
     * Failures are stored even before the user clicks, so a later click can resolve them at once.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (!mIntentInProgress) {
            // Store the ConnectionResult so that we can use it later when the user clicks
            // 'sign-in'.
            mConnectionResult = result;

            if (mSignInClicked) {
                // The user has already clicked 'sign-in' so we attempt to resolve all
                // errors until the user is signed in, or they cancel.
                resolveSignInError();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks on sign-in are ignored while the client is connecting.
        if (v.getId() == R.id.sign_in_button
                && !mGoogleApiClient.isConnecting()) {
            mSignInClicked = true;
            resolveSignInError();
        } else if (v.getId() == R.id.sign_out_button) {
            if (mGoogleApiClient.isConnected()) {
                // Clearing the default account before reconnecting makes the next connection ask
                // for an account again.
                Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
                mGoogleApiClient.disconnect();
                mGoogleApiClient.connect();
                updateUI(false);
            }
        } else if (v.getId() == R.id.revoke_button) {
            // Access is revoked asynchronously; the callback builds a fresh client, which stays
            // unconnected until the next onStart or onResume, and resets the screen.
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status status) {
                            initGoogleApiClient();
                            updateUI(false);
                        }

                    });
        } else if (v.getId() == R.id.changePhotoButton) {
            openImageIntent();
        }
    }


    /**
     * Offers one capture intent per installed camera activity, each told to write to toki/temp.png
     * on external storage, alongside a GET_CONTENT gallery picker in a single chooser. The chooser
     * is started with the SDK version as request code, which onActivityResult checks.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void openImageIntent() {

        // Determine Uri of camera image to save.
        File root = new File(Environment.getExternalStorageDirectory() + File.separator + "toki" + File.separator);
        // The result of mkdirs is ignored; it is false when the directory already exists.
        root.mkdirs();
        File sdImageMainDirectory = new File(root, "temp.png");
        outputFileUri = Uri.fromFile(sdImageMainDirectory);

        // Camera.
        List<Intent> cameraIntents = new ArrayList<Intent>();
        Intent captureIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = getActivity().getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            // Each camera gets its own copy of the capture intent so it can carry that camera's
            // component and package.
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
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));


        startActivityForResult(chooserIntent, Build.VERSION.SDK_INT);
    }


    /**
     * Turns a picked image URI into a File. From KitKat on it uses ImageFilePath; on older
     * versions it reads the MediaStore DATA column of the first row. A null path makes the File
     * constructor throw NullPointerException.
     */
    private File getFileFromGalleryUri(int os, Uri selectedImageUri) {
        File f;

        if (os >= Build.VERSION_CODES.KITKAT) {
            String selectedImagePath = ImageFilePath.getPath(getActivity().getApplicationContext(), selectedImageUri);
            Log.i("Image File Path", "" + selectedImagePath);
            f = new File(selectedImagePath);
        } else {
            Cursor cursor = getActivity().getContentResolver().query(selectedImageUri,
                    new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String fpath = cursor.getString(column_index);
            cursor.close();
            f = new File(fpath);
        }
        return f;
    }

    /**
     * Clears the click flag first so later failures are not resolved automatically, then loads the
     * Google profile and switches to the signed-in layout.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        mSignInClicked = false;
        getProfileInformation();
        updateUI(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Connect and disconnect are paired with onStart and onStop so the client is connected
        // only while the fragment is visible.
        mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects at once and shows the signed-out layout until onConnected switches it back.
        mGoogleApiClient.connect();
        updateUI(false);
    }

    /**
     * Updating the UI, showing/hiding buttons and profile layout
     */
    private void updateUI(boolean isSignedIn) {
        if (isSignedIn) {
            Log.i(TAG, "Logged in to google+");
            if (_instructionsText != null) _instructionsText.setVisibility(View.GONE);
            if (_userPhoto != null) showImage(_userPhoto);

            if (_nameText != null) _nameText.setVisibility(View.VISIBLE);
            btnSignIn.setVisibility(View.GONE);
            btnSignOut.setVisibility(View.VISIBLE);
            btnRevokeAccess.setVisibility(View.VISIBLE);
            facebookLoginButton.setVisibility(View.GONE);
        } else {
            btnSignIn.setVisibility(View.VISIBLE);
            btnSignOut.setVisibility(View.GONE);
            btnRevokeAccess.setVisibility(View.GONE);
            facebookLoginButton.setVisibility(View.VISIBLE);

            _instructionsText.setVisibility(View.VISIBLE);
            _progress.setVisibility(View.GONE);
            _userPhoto.setVisibility(View.GONE);
            _nameText.setVisibility(View.GONE);
            Log.i(TAG, "Logged out of facebook");
            SessionManager.getInstance().userSession.setActiveUserId("");
            invalidateMenu();
            _userPhoto.setImageUrl(null, RequestManager.getInstance(getActivity().getApplicationContext()).getImageLoader());
        }
    }

    /**
     * Fetching user's information name, email, profile pic
     */
    private void getProfileInformation() {
        try {
            if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
                Person currentPerson = Plus.PeopleApi
                        .getCurrentPerson(mGoogleApiClient);
                String personName = currentPerson.getDisplayName();
                String personPhotoUrl = currentPerson.getImage().getUrl();
                String personGooglePlusProfile = currentPerson.getUrl();
                String email = Plus.AccountApi.getAccountName(mGoogleApiClient);
                Log.e(TAG, "Name: " + personName + ", plusProfile: "
                        + personGooglePlusProfile + ", email: " + email
                        + ", Image: " + personPhotoUrl);


                // As on the Facebook path, a name already held in the session takes priority over
                // the Google display name.
                _nameText.setText(SessionManager.getInstance().userSession.hasUser() ? SessionManager.getInstance().userSession.getActiveUserName() : personName);
                registerNewUser(currentPerson);
            } else {
                Crashlytics.log("Google+ person information was null");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the same CreateNewUser request as the Facebook overload, with an empty Facebook id,
     * the account name as email and the Google person id in the last slot. Only the name has its
     * spaces escaped here.
     */
    protected void registerNewUser(final Person person) {
        // the answer may come after the user has left this screen
        final Context context = getActivity().getApplicationContext();
        String requestUrl = "https://service-host.example/Service.svc/CreateNewUser?deviceID=%s&FacebookID=%s&TwitterID=%s&LinkedinID=%s&Name=%s&Password=%s&IsActive=true&Email=%s&Phone=%s&Locale=%s&gender=%s&age=%s&city=%s&birthday=%s&googleID=%s&platform=2&NearbyAllow=true";
        String personName = person.getDisplayName();
        requestUrl = String.format(requestUrl,
                getDeviceId(), "", "", "", personName.replace(" ", "%20"), newPassword(), Plus.AccountApi.getAccountName(mGoogleApiClient), getPhoneNumber(), person.getLanguage(), person.getGender(), "0", person.getCurrentLocation(), person.getBirthday(), person.getId());

        StringRequest newUserRequest = new StringRequest(Request.Method.GET, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        Gson gson = new Gson();
                        try {
                            String personPhotoUrl = person.getImage().getUrl();

                            // replace the last two characters of the photo url (its size) with PROFILE_PIC_SIZE
                            personPhotoUrl = personPhotoUrl.substring(0,
                                    personPhotoUrl.length() - 2)
                                    + PROFILE_PIC_SIZE;

                            String data;
                            // Unlike the Facebook path, the reply is used bare when it is not
                            // valid JSON; otherwise its "d" field is read and then handled the
                            // same way as in the other overload.
                            if (RequestManager.isValidJSON(response)) {
                                JSONObject json = new JSONObject(response);
                                data = json.getString("d");
                            } else {
                                data = response;
                            }
                            if (!RequestManager.isValidJSON(data)) {
                                SessionManager.getInstance().userSession.setActiveUserId(data);
                                SessionManager.getInstance().userSession.setActiveUserName(person.getDisplayName());
                                SessionManager.getInstance().userSession.setActiveUserEmail(Plus.AccountApi.getAccountName(mGoogleApiClient));
                                getProfilePic(personPhotoUrl);
                            } else {
                                TokiUser user = gson.fromJson(data, TokiUser.class);
                                SessionManager.getInstance().userSession.setActiveUserId(user.UserID);
                                SessionManager.getInstance().userSession.setActiveUserName(user.Name);
                                SessionManager.getInstance().userSession.setActiveUserEmail(user.Email);

                                getProfilePic(personPhotoUrl);
                            }

                            invalidateMenu();

                            if (SessionManager.getInstance().userSession.hasUser()) {
                                Crashlytics.setUserIdentifier(SessionManager.getInstance().userSession.getActiveUserId());
                                Crashlytics.setUserName(SessionManager.getInstance().userSession.getActiveUserName());
                                Crashlytics.setUserEmail(SessionManager.getInstance().userSession.getActiveUserEmail());
                                ApiHandler.informUserLoggedIn(context);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());
                    }
                }
        );
        RequestManager.getInstance(getActivity().getApplicationContext()).addToRequestQueue(newUserRequest);
    }

    /**
     * Inflates the profile menu whose first two items onPrepareOptionsMenu addresses by position.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.profile_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Runs after each invalidateMenu. Item 0 is shown only when a user exists and is titled by
     * edit mode, and item 1 is shown only while editing, so this depends on the item order in
     * profile_menu.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.getItem(0).setVisible(SessionManager.getInstance().userSession.hasUser());
        menu.getItem(0).setTitle(isEditing ? "Done" : "Edit Profile");
        menu.getItem(1).setVisible(isEditing);
    }

    /**
     * The edit action toggles edit mode and, on each toggle, either uploads a pending photo or
     * saves the current one, then saves or resets the name. Every other item reverts the changes.
     * Both paths end by updating the views and refreshing the menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // toggles between edit mode and done
        if (id == R.id.action_edit) {
            // Flipped first, so the steps below run on both entering and leaving edit mode.
            isEditing = !isEditing;

            // first save the photo
            if (selectedImageUri != null) {
                _progress.setVisibility(View.VISIBLE);
                // the answer may come after the user has left this screen
                final Context context = getActivity().getApplicationContext();
                ApiHandler.uploadUserProfilePicture(
                        RequestManager.getInstance(context),
                        SessionManager.getInstance().userSession.getActiveUserId(),
                        getFileFromGalleryUri(Build.VERSION.SDK_INT, selectedImageUri),
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Toast.makeText(context, "Your new profile picture was uploaded successfully.", Toast.LENGTH_SHORT).show();
                                _progress.setVisibility(View.INVISIBLE);
                                // Fades the spinner out over 100 ms after hiding it.
                                _progress.startAnimation(boolToAnimation(false));
                                _profilePhotoBeforeChange = null;

                                // remove the old image from the cache
                                String tokiImageUrl = String.format("http://service-host.example/userPic/%s/profile.png", SessionManager.getInstance().userSession.getActiveUserId());
                                RequestManager.removeBitmapFromCache(tokiImageUrl);
                                RequestManager.getInstance(context).getRequestQueue().getCache().remove(tokiImageUrl);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                Toast.makeText(context, "Could not complete upload, please try again.", Toast.LENGTH_SHORT).show();
                                _progress.setVisibility(View.INVISIBLE);
                                _progress.startAnimation(boolToAnimation(false));

                                // undo any changes or they will have to be re-updated next time
                                _userPhoto.setImageBitmap(_profilePhotoBeforeChange);
                            }
                        }
                );
                selectedImageUri = null;
            } else if (_userPhoto.getDrawable() == null || _userPhoto.getDrawable().getIntrinsicWidth() <= 0
                    || _userPhoto.getDrawable().getIntrinsicHeight() <= 0) {
                // no photo shown yet: nothing to bring back
                _profilePhotoBeforeChange = null;
            } else {
                // save the photo before it was updated just in case the upload fails
                if (_userPhoto.getDrawable() instanceof BitmapDrawable) {
                    _profilePhotoBeforeChange = (((BitmapDrawable) _userPhoto.getDrawable()).getBitmap());
                } else {
                    Drawable d = _userPhoto.getDrawable();
                    _profilePhotoBeforeChange = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(_profilePhotoBeforeChange);
                    d.draw(canvas);
                }
            }

            // next save the new name if it has been edited
            if (!TextUtils.isEmpty(_nameEditText.getText()) && !_nameEditText.getText().toString().equals(_nameText.getText().toString())) {
                sendNewName(_nameEditText.getText().toString());
                _nameText.setText(_nameEditText.getText());
            } else {
                _nameEditText.setText(_nameText.getText());
            }

        } else {
            revertChangesToProfile();
        }

        // Each view that appears fades in over 150 ms and each that disappears fades out over 100
        // ms.
        _nameEditText.setVisibility(boolToVisibility(isEditing));
        _nameEditText.startAnimation(boolToAnimation(isEditing));

        _nameText.setVisibility(boolToVisibility(!isEditing));
        _nameText.startAnimation(boolToAnimation(!isEditing));

        _changePhotoButton.setVisibility(boolToVisibility(isEditing));
        _changePhotoButton.startAnimation(boolToAnimation(isEditing));

        // invalidateMenu below runs onPrepareOptionsMenu, which sets this title again.
        item.setTitle(isEditing ? "DONE" : "Edit Profile");

        // update the menu item
        invalidateMenu();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts back the saved bitmap, or clears the photo when none was saved, drops any pending photo
     * and edited name, and leaves edit mode. The caller then updates view visibility from
     * isEditing.
     */
    public void revertChangesToProfile() {
        _userPhoto.setImageBitmap(_profilePhotoBeforeChange);
        _profilePhotoBeforeChange = null;
        selectedImageUri = null;
        _nameEditText.setText(_nameText.getText());
        isEditing = false;
    }

    /**
     * Called from network callbacks that may arrive after the fragment has left its activity, so a
     * null activity is skipped.
     */
    public void invalidateMenu() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    public static int boolToVisibility(boolean b) {
        // INVISIBLE instead of GONE keeps each hidden view's space, so the layout does not jump
        // when edit mode toggles.
        return b ? View.VISIBLE : View.INVISIBLE;
    }

    /**
     * Builds a new animation on every call so each view gets its own instance: a 150 ms fade-in
     * for true and a 100 ms fade-out for false.
     */
    public static Animation boolToAnimation(boolean b) {
        Animation a = new AlphaAnimation(0, 1);
        a.setDuration(150);

        Animation a2 = new AlphaAnimation(1, 0);
        a2.setDuration(100);

        return b ? a : a2;
    }

    /**
     * Sends a GET to updateUserName with the active user id and the name, spaces escaped as %20.
     * Only a successful reply stores the name in the session and refreshes the crash report tags;
     * errors are only logged. The label has already been changed by the caller either way.
     */
    public void sendNewName(String name) {
        String requestUrl = "http://service-host.example/Service.svc/updateUserName?userId=%s&newName=%s";

        requestUrl = String.format(requestUrl,
                SessionManager.getInstance().userSession.getActiveUserId(), name.replace(" ", "%20"));

        StringRequest newNameRequest = new StringRequest(Request.Method.GET, requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                        SessionManager.getInstance().userSession.setActiveUserName(name);
                        invalidateMenu();
                        if (SessionManager.getInstance().userSession.hasUser()) {
                            Crashlytics.setUserIdentifier(SessionManager.getInstance().userSession.getActiveUserId());
                            Crashlytics.setUserName(SessionManager.getInstance().userSession.getActiveUserName());
                            Crashlytics.setUserEmail(SessionManager.getInstance().userSession.getActiveUserEmail());
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, error.toString());
                    }
                }
        );
        RequestManager.getInstance(getActivity().getApplicationContext()).addToRequestQueue(newNameRequest);

    }
}
