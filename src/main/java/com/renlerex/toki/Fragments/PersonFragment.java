/*
 * Shows another user's profile, built from the "UserID", "UserName" and "Distance" arguments.
 * onCreateView loads the profile picture twice through Volley. One load fills the circular image,
 * whose observer reveals it and hides the spinner. The other fetches the raw bitmap, blurs it with
 * RenderScript and cross-fades it into the background. The message button leads to the new-user
 * fragment when nobody is signed in, to a known private chat fetched through ApiHandler, or to a
 * server call that creates one, and each chat path replaces the container with a ChatFragment. The
 * report button asks for confirmation in a dialog before calling ApiHandler.reportUser.
 */
package com.renlerex.toki.Fragments;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.renlerex.toki.R;
import com.renlerex.toki.Views.CircleNetworkImageView;
import com.renlerex.toki.datamodel.ChatDescription;
import com.renlerex.toki.utils.ApiHandler;
import com.renlerex.toki.utils.FormattingUtil;
import com.renlerex.toki.utils.RequestManager;
import com.renlerex.toki.utils.SessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs its arguments bundle set before the view is created, since onCreateView reads
 * getArguments() without a null check.
 */
public class PersonFragment extends Fragment {

    /**
     * Used to build the profile image URL and to report, look up or create a chat with this user.
     */
    private String _personUserId;
    /**
     * Shown as the title, put into the report dialog message, and sent as the invited name when a
     * chat is created.
     */
    private String _personUserName;
    /**
     * Spinner over the profile image, hidden once the image load succeeds or fails.
     */
    ProgressBar _progress;
    /**
     * Shown while a chat is being opened. Failure paths set it to INVISIBLE, which keeps its
     * layout space.
     */
    ProgressBar _messageProgress;
    CircleNetworkImageView _profileImage;

    TextView _userName;
    TextView _distance;

    ImageView _background;

    Button _messageUserButton;
    Button _reportUserButton;

    /**
     * Shared loader taken from the RequestManager singleton and fetched only while this field is
     * null.
     */
    ImageLoader _imageLoader;

    /**
     * Created lazily by quickBlur and reused for later blurs. onDestroy releases it and sets it to
     * null.
     */
    RenderScript _rs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Tells the host activity that this fragment takes part in the options menu.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.fragment_person, container, false);

        _messageUserButton = (Button) rootView.findViewById(R.id.messageUserButton);
        _reportUserButton = (Button) rootView.findViewById(R.id.reportUserButton);
        _profileImage = (CircleNetworkImageView) rootView.findViewById(R.id.personProfileImage);
        _background = (ImageView) rootView.findViewById(R.id.personBlurredBackground);
        _userName = (TextView) rootView.findViewById(R.id.personNameText);
        _distance = (TextView) rootView.findViewById(R.id.personDistanceText);
        _progress = (ProgressBar) rootView.findViewById(R.id.personProgress);
        _messageProgress = (ProgressBar) rootView.findViewById(R.id.personMessageProgress);

        _personUserId = this.getArguments().getString("UserID");
        _personUserName = this.getArguments().getString("UserName");
        // Defaults to -1 when the argument is absent, and a negative value leaves the distance
        // text untouched.
        int distance = this.getArguments().getInt("Distance", -1);

        _userName.setText(_personUserName);
        String awaySuffix = "";
        // For example, 0 shows the formatted distance with no suffix, 5 shows it followed by "
        // away", and -1 sets no text.
        if(distance > 0){
            awaySuffix = " away";
        }
        if(distance >= 0) {
            _distance.setText(FormattingUtil.getDistanceText(distance) + awaySuffix);
        }

        if(_imageLoader == null)
        _imageLoader = RequestManager.getInstance(getActivity().getApplicationContext()).getImageLoader();

        // Runs when the NetworkImageView's load completes, so the reveal animation starts only
        // once a picture is there to show.
        _profileImage.setResponseObserver(new NetworkImageView.ResponseObserver(){
            @Override
            public void onSuccess() {
                showProfileImage();
                _progress.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                _progress.setVisibility(View.GONE);
            }
        });

        String url = "http://chatapp.example/userPic/%s/profile.png";
        // The single %s takes _personUserId, giving a per-user picture path.
        String profileImageUrl = String.format(url, _personUserId);
        // Starts the load through the shared ImageLoader. The result reaches the observer above.
        _profileImage.setImageUrl(profileImageUrl, _imageLoader);

        //_profileImage is hidden to animated in when finished loading (@see onSuccess);

        ImageRequest ir = new ImageRequest(profileImageUrl, new Response.Listener<Bitmap>(){
            @Override
            public void onResponse(Bitmap response){
                Log.d("toki", "got image");
                // Volley can deliver after the fragment has been detached, and getResources()
                // throws IllegalStateException on a fragment that is not added.
                if (!isAdded()) return; // the user has left
                // Clearing the drawable first means setImageDrawableWithFade finds no old value
                // and sets the blurred image directly instead of cross-fading.
                _background.setImageDrawable(null);
                // quickBlur blurs the response bitmap in place with radius 12 and returns that
                // same object.
                BitmapDrawable drawable = new BitmapDrawable(getResources(), quickBlur(response, 12.0f));
                // An alpha of 50 out of 255 keeps the blurred background faint, at about 20%
                // opacity.
                drawable.setAlpha(50);
                setImageDrawableWithFade(_background, drawable);
            }
        }, 0, 0,  Bitmap.Config.ARGB_8888, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error){
                // no network response when the request fails before reaching the server
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    // Logs the server's error body as text.
                    Log.e("toki", new String(error.networkResponse.data));
                }
            }
        });

        // The same URL is fetched again here for the raw bitmap. A max size of 0, 0 asks Volley to
        // decode at full size, and ARGB_8888 matches the four-channel U8_4 element that quickBlur
        // uses.
        RequestManager.getInstance(getActivity().getApplicationContext()).addToRequestQueue(ir);

        // The enabled state is read from the session once, when the view is created.
        _messageUserButton.setEnabled(SessionManager.getInstance().userSession.hasUser());
        _messageUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPrivateMessageButtonClick(v);
            }
        });

        _reportUserButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onReportButtonClick(v);
            }
        });
        return rootView;
    }

    /**
     * v is the report button. After the user confirms, it is disabled and retitled so the report
     * cannot be sent again, while the negative button does nothing beyond dismissing the dialog.
     */
    protected void onReportButtonClick(final View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // report_user_description is a format string that receives the person's name.
        builder.setMessage(String.format(getResources().getString(R.string.report_user_description), _personUserName))
                .setPositiveButton(R.string.authorize_into_chat_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        ApiHandler.reportUser(getActivity(), _personUserId);
                        v.setEnabled(false);
                        ((TextView)v).setText("Thank you. We'll review your report.");
                    }
                })
                .setNegativeButton(R.string.authorize_into_chat_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * With both an old and a new drawable, builds a two-layer TransitionDrawable and fades over
     * 300 ms. Cross-fade mode also fades the old layer out instead of leaving it underneath.
     * Otherwise it sets the new value directly, including null.
     */
    public static void setImageDrawableWithFade(ImageView imageView, Drawable newValue) {
        Drawable oldValue = imageView.getDrawable();
        if (oldValue != null && newValue != null) {
            Drawable[] arrayDrawable = new Drawable[2];
            arrayDrawable[0] = oldValue;
            arrayDrawable[1] = newValue;
            TransitionDrawable transitionDrawable = new TransitionDrawable(arrayDrawable);
            transitionDrawable.setCrossFadeEnabled(true);
            imageView.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(300);
        } else {
            imageView.setImageDrawable(newValue);
        }
    }

    /**
     * Copies the bitmap into a RenderScript allocation, blurs it into a second allocation of the
     * same type, and writes the result back over the input. ScriptIntrinsicBlur accepts radii
     * above 0 and up to 25.
     */
    public Bitmap quickBlur(Bitmap bitmap, float radius){
        if(_rs == null)_rs = RenderScript.create(getActivity().getApplicationContext());
        final Allocation input = Allocation.createFromBitmap(_rs, bitmap);
        final Allocation output = Allocation.createTyped(_rs, input.getType());
        final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(_rs, Element.U8_4(_rs));
        script.setRadius(radius);
        script.setInput(input);
        script.forEach(output);
        // Overwrites the caller's pixels, so the returned bitmap is the input object itself.
        output.copyTo(bitmap);
        // Only the per-call allocations and the script are freed here, while the RenderScript
        // context in _rs is kept for reuse.
        input.destroy();
        output.destroy();
        script.destroy();
        return bitmap;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (_rs != null) _rs.destroy();
        _rs = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows progress and tints the button, then takes one of three routes. Parse and network
     * failures restore the spinner to INVISIBLE and the text to white, as does
     * showPrivateChatFragment.
     */
    public void onPrivateMessageButtonClick(View messageButton) {
        _messageProgress.setVisibility(View.VISIBLE);
        _messageUserButton.setTextColor(getResources().getColor(R.color.blue_thin_frame));

        //if user is not logged in, show new user login fragment

        if(!SessionManager.getInstance().userSession.hasUser()){
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.setCustomAnimations(R.anim.fragment_slide_in_right, R.anim.fragment_slide_out_right_fade, R.anim.fragment_slide_in_left, R.anim.fragment_slide_out_left_fade);
            // Reuses a "NewUser" fragment already known to the manager by tag, reattaching it if
            // it is detached, rather than always creating a new one.
            Fragment fragment = fragmentManager.findFragmentByTag("NewUser");
            if (fragment == null) {
                fragment = new NewUserFragment();
            } else if (fragment.isDetached()) {
                ft.attach(fragment);
            }
            // Adding to the back stack lets Back return to this profile.
            ft.replace(R.id.container, fragment, "NewUser").addToBackStack("NewUser").commit();
            return;
        }

        // An empty or null id from the session means no private chat is known yet, so the else
        // branch asks the server to create one.
        final String chatID = SessionManager.getInstance().getPrivateChatIdForUser(_personUserId);
        if (!TextUtils.isEmpty(chatID)) {
            //Get the chat info
            ApiHandler.getChatInfo(getActivity().getApplicationContext(), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Volley may deliver after the user has left, when viewExistingChat could no
                    // longer reach the activity.
                    if (!isAdded()) return; // the user has left
                    try {
                        // The payload arrives as a JSON string under "d", so it is parsed twice.
                        // For example, {"d":"{\"ChatID\":\"7\"}"} first yields the inner text and
                        // then an object holding ChatID 7.
                        JSONObject json = new JSONObject(response);//get the "d" object
                        String resp = json.getString("d");
                        json = new JSONObject(resp);
                        ChatDescription item = new ChatDescription(json);
                        viewExistingChat(item);

                    } catch (JSONException e) {
                        // A malformed reply ends here and restores the message button.
                        e.printStackTrace();
                        _messageProgress.setVisibility(View.INVISIBLE);
                        _messageUserButton.setTextColor(Color.WHITE);
                    }
                }
            }, chatID);
        } else {
            createNewPersonalChat();
        }
    }


    /**
     * Asks the server, via a GET with query parameters, to create or return the private chat
     * between the active user and this person.
     */
    private void createNewPersonalChat() {
        //call to server to create new private chat room
        String url = "http://chatapp.example/Service.svc/CreateNewPersonalChat?invitedName=%s&userID=%s&invitedUserID=%s&isPrivate=1&desctiption=%s";
        // The name goes through formatTextForUrl, and the description placeholder receives an
        // empty string.
        String requestUrl = String.format(url, FormattingUtil.formatTextForUrl(_personUserName), SessionManager.getInstance().userSession.getActiveUserId(), _personUserId, "");

        StringRequest personalChatRequest = new StringRequest(Request.Method.GET, requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("Toki", response);
                if (!isAdded()) return; // the user has left

                try {
                    JSONObject jsonResponse = new JSONObject(response);
                    String chatJson = jsonResponse.getString("d");
                    JSONObject chat = new JSONObject(chatJson);
                    ChatDescription item = new ChatDescription(chat);
                    // Each getString or getBoolean throws JSONException when its key is missing,
                    // which sends control to the catch and restores the button.
                    item.ChatID = chat.getString("ChatID");
                    item.UserID = chat.getString("UserID");
                    item.Name = chat.getString("Name");
                    String lastUpdated = chat.getString("LastUpdated");
                    // Keeps only the digits, so "x12-34" becomes 1234. A value with no digits
                    // leaves an empty string, and parseLong then throws NumberFormatException,
                    // which the JSONException catch does not handle.
                    item.LastUpdated = Long.parseLong(lastUpdated.replaceAll("\\D+",""));
                    item.IsPrivate = chat.getBoolean("IsPrivate");
                    item.isFollowing = chat.getBoolean("isFollowing");
                    item.pushEnabled = chat.getBoolean("pushEnabled");
                    item.IsPersonal = chat.getBoolean("IsPersonal");
                    // An empty ChatID sends the whole chat JSON text to showPrivateChatFragment as
                    // its chatId argument. A filled one opens the chat with its full settings.
                    if(TextUtils.isEmpty(item.ChatID)) {
                        Log.d("Toki", "starting new chat: "+chatJson);
                        //start a new chat with the "chatId"
                        showPrivateChatFragment(chatJson);
                    } else{
                        Log.d("Toki", "existing chat: "+item.ChatID);
                        //existing chat, start chat with "ChatID"
                        viewExistingChat(item);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    _messageProgress.setVisibility(View.INVISIBLE);
                    _messageUserButton.setTextColor(Color.WHITE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // String.valueOf turns a null message into "null" so Log.e gets a non-null string.
                Log.e("Toki", String.valueOf(error.getMessage()));
                _messageProgress.setVisibility(View.INVISIBLE);
                _messageUserButton.setTextColor(Color.WHITE);
            }
        });

        // The request uses the shared queue, and its listeners run on the main thread.
        RequestManager.getInstance(getActivity().getApplicationContext()).addToRequestQueue(personalChatRequest);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        // Sets the support action bar elevation to 30 each time this profile becomes visible.
        super.onResume();
        ((ActionBarActivity) getActivity()).getSupportActionBar().setElevation(30f);
    }

    /**
     * Stores whatever string it receives as the chat id and marks the chat as personal. From
     * createNewPersonalChat, that string is the full chat JSON text.
     */
    public void showPrivateChatFragment(String chatId){
        Fragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString("CHAT_SETTINGS_CHAT_ID", chatId);
        args.putBoolean("CHAT_SETTINGS_IS_PERSONAL", true);
        fragment.setArguments(args);

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        _messageProgress.setVisibility(View.INVISIBLE);
        _messageUserButton.setTextColor(Color.WHITE);
        ft.replace(R.id.container, fragment, "ChatFragment").addToBackStack("ChatFragment").commit();

    }

    @SuppressLint("NewApi")
    public void showProfileImage(){
        // Circular reveal exists only from API 21, and older devices just make the image visible.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Midpoint of the view's edges, so left 100 and right 300 give cx 200.
            int cx = (_profileImage.getLeft() + _profileImage.getRight()) / 2;
            int cy = (_profileImage.getTop() + _profileImage.getBottom()) / 2;
            // The larger side becomes the end radius, so a 200 by 160 image reveals out to radius
            // 200.
            int finalRadius = Math.max(_profileImage.getWidth(), _profileImage.getHeight());
            Animator anim = ViewAnimationUtils.createCircularReveal(_profileImage, cx, cy, 0, finalRadius);
            _profileImage.setVisibility(View.VISIBLE);
            anim.start();
        }else{
            //reveal without animation
            _profileImage.setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Copies the chat's fields into ChatFragment arguments. Float.parseFloat throws
	 * NullPointerException on a null Lat or Lon and NumberFormatException on non-numeric text, and
	 * neither of its callers catches these.
	 */
	private void viewExistingChat(ChatDescription item) {
		Fragment fragment = new ChatFragment();
		Bundle args = new Bundle();
		args.putString("CHAT_SETTINGS_CHAT_ID", item.ChatID);
		args.putBoolean("CHAT_SETTINGS_IS_PERSONAL", item.IsPersonal);
		args.putString("CHAT_SETTINGS_CHAT_OWNER_ID", item.UserID);
		args.putString("CHAT_SETTINGS_CHAT_SECONDARY_ID", item.SecondaryID);
		args.putString("CHAT_SETTINGS_TITLE", item.Name);
		args.putString("CHAT_SETTINGS_DESCRIPTION", item.Description);
		args.putBoolean("CHAT_SETTINGS_FOLLOWING", item.isFollowing);
		args.putBoolean("CHAT_SETTINGS_NOTIFICATIONS", item.pushEnabled);
		args.putFloat("CHAT_SETTINGS_LAT", Float.parseFloat(item.Lat));
		args.putFloat("CHAT_SETTINGS_LON", Float.parseFloat(item.Lon));

		fragment.setArguments(args);
		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Uses the activity's support fragment manager, while showPrivateChatFragment uses
		// getFragmentManager(). Both replace the same container under the "ChatFragment" back
		// stack entry.
		ft.replace(R.id.container, fragment, "ChatFragment").addToBackStack("ChatFragment").commit();
	}

}
