/*
 * Lists the active user's chats and refreshes them on a swipe down and on every resume. A refresh
 * fetches the chats with a Volley GET and replaces the list contents. It also records personal
 * chats in SessionManager and marks followed private chats as authorized in
 * PrivateChatApprovalDao. Pushed messages update the matching row's unread count and last-message
 * preview. Tapping a row opens ChatFragment, with arguments built from the
 * ChatSettingsDialogFragment keys.
 */
package com.renlerex.toki.Fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renlerex.toki.R;
import com.renlerex.toki.Views.GeneralSwipeRefreshLayout;
import com.renlerex.toki.adapters.ChatArrayAdapter;
import com.renlerex.toki.communication.INotificationManagerListener;
import com.renlerex.toki.communication.TokiNotificationManager;
import com.renlerex.toki.datamodel.ChatDescription;
import com.renlerex.toki.datamodel.ChatMessage;
import com.renlerex.toki.utils.RequestManager;
import com.renlerex.toki.utils.SessionManager;
import com.renlerex.toki.utils.dal.PrivateChatApprovalDao;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This fragment lists the chats of the active user.
 * The list can be refreshed by swiping down.
 */
public class MyChatsFragment extends ListFragment
        implements SwipeRefreshLayout.OnRefreshListener, INotificationManagerListener {


    CopyOnWriteArrayList<ChatDescription> _chats; // a pushed message reads it on another thread
    ChatArrayAdapter _adapter;
    GeneralSwipeRefreshLayout _swipeLayout;
    /**
     * Shown instead of fetching when no user is signed in.
     */
    private LinearLayout _emptyLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_messages, container, false);

        _swipeLayout = (GeneralSwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        _swipeLayout.setOnRefreshListener(this);

        _swipeLayout.setColorScheme(R.color.holo_blue_bright,
                R.color.holo_blue_dark,
                R.color.holo_blue_light,
                R.color.holo_blue_dark);

        // The list object is kept across view recreation because the adapter and the message
        // callback both hold a reference to it.
        if (_chats == null) {
            _chats = new CopyOnWriteArrayList<ChatDescription>();
        }

        _adapter = new ChatArrayAdapter(getActivity(), _chats);
        setListAdapter(_adapter);

        // Returns true unless the list sits at its very top: either the first visible row is past
        // index 0, or row 0 is partly scrolled off. The swipe layout starts a refresh only when
        // this returns false.
        _swipeLayout.setOnChildScrollUpListener(new GeneralSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canChildScrollUp() {
                return MyChatsFragment.this.getListView().getFirstVisiblePosition() > 0
                        || (MyChatsFragment.this.getListView().getChildAt(0) != null
                        && MyChatsFragment.this.getListView().getChildAt(0).getTop() < 0);
            }
        });

        _emptyLayout = (LinearLayout) rootView.findViewById(R.id.empty_layout);


        return rootView;
    }

    @Override
    public void onRefresh() {
        // Without a signed-in user, no request is made and only the empty layout is shown.
        if (!SessionManager.getInstance().userSession.hasUser()) {
            _emptyLayout.setVisibility(View.VISIBLE);
        } else {
            _emptyLayout.setVisibility(View.GONE);

            // The Handler is bound to the calling thread's looper; a delay of 0 builds and queues
            // the request on a later pass of that loop.
            Handler h = new Handler();

            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String url = "https://chatapp.example/Service.svc/GetChatsByUserID";
                    url += String.format("?UserID=%s", SessionManager.getInstance().userSession.getActiveUserId());
                    StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                            new Response.Listener<String>() {

                                @Override
                                public void onResponse(String response) {
                                    Log.d("Toki", response);
                                    try {
                                        // The old entries are cleared before parsing, so the list
                                        // reflects only this response.
                                        _chats.clear();
                                        JSONObject obj = new JSONObject(response);
                                        JSONArray arr = new JSONArray(obj.getString("d"));
                                        for (int i = 0; i < arr.length(); i++) {
                                            JSONObject chat = (JSONObject) arr.get(i);
                                            String chatId = chat.getString("ChatID");
                                            // Skips a chat whose ChatID already appeared earlier
                                            // in the same response. The check is a linear scan, so
                                            // each refresh costs quadratic time in the number of
                                            // chats.
                                            if (!containsId(_chats, chatId)) {
                                                ChatDescription chatD = new ChatDescription(chat);
                                                // Distance is set to -1 for every chat in this list.
                                                chatD.Distance = -1;

                                                // Tell session manager that we've interacted w/ this user
                                                if (chatD.IsPersonal) SessionManager.getInstance().putPrivateChat(chatD.getOtherUserId(), chatD.ChatID);

                                                _chats.add(chatD);

                                                // A private chat that the user follows is recorded
                                                // as authorized for the active user ID.
                                                if (SessionManager.getInstance().userSession.hasUser() &&
                                                        chatD.IsPrivate && chatD.isFollowing) {
                                                    String userId = SessionManager.getInstance().userSession.getActiveUserId();
                                                    PrivateChatApprovalDao.getInstance(getActivity()).markChatAsAuthorized(userId, chatD.ChatID);
                                                }
                                            }
                                        }

                                    } catch (JSONException e) {
                                        // After a parse error, the list may hold the entries added
                                        // before the failure; the adapter is still notified and
                                        // the spinner stopped below.
                                        e.printStackTrace();
                                    }
                                    Log.d("Toki", "chats: " + _chats.size());

                                    _adapter.notifyDataSetChanged();
                                    _swipeLayout.setRefreshing(false);
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network error, the spinner is stopped and the list keeps its
                            // previous contents.
                            Log.e("Toki", String.valueOf(error.getMessage()));
                            _swipeLayout.setRefreshing(false);
                        }
                    });

                    RequestManager.getInstance(getActivity().getApplicationContext()).addToRequestQueue(stringRequest);
                }

            }, 0);
        }

    }

    /**
     * Linear search by ChatID; returns false for an empty list.
     */
    public static boolean containsId(List<ChatDescription> chats, String id) {
        for (ChatDescription chat : chats) {
            if (chat.ChatID.equals(id)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setElevation(0);
        // The listener and adapter are set again on every resume, and a refresh follows each time
        // the fragment comes back into view.
        _swipeLayout.setOnRefreshListener(this);
        setListAdapter(_adapter);
        onRefresh();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatDescription item = (ChatDescription) getListAdapter().getItem(position);
                viewExistingChat(item);
            }
        });

        TokiNotificationManager.registerAsMessageObserver(this);
    }

    @Override
    public boolean onNewMessageReceived(ChatMessage message) {
        if (_chats != null) {
            for (ChatDescription chat : _chats) {
                if (chat.ChatID.equals(message.ChatID)) {
                    // The counter and preview fields change off the UI thread, and the adapter is
                    // told about it through runOnUiThread.
                    chat.notificationCount++;
                    chat.LastMessage = message.ChatMessage;
                    chat.LastMessageUserName = message.UserName;
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _adapter.notifyDataSetChanged();
                            }
                        });
                        // Returns whether this fragment is visible. When no chat matches, or when
                        // the fragment has no activity, it returns false, though in the second
                        // case the counters were already updated.
                        return isVisible();
                    }
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Lat and Lon must be numeric strings, because Float.parseFloat throws on anything else; a
     * chat with no location is expected to carry 0 for both.
     */
    private void viewExistingChat(ChatDescription item) {
        Fragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putString(ChatSettingsDialogFragment.CHAT_SETTINGS_CHAT_ID, item.ChatID);
        args.putBoolean(ChatSettingsDialogFragment.CHAT_SETTINGS_IS_PERSONAL, item.IsPersonal);
        args.putString(ChatSettingsDialogFragment.CHAT_SETTINGS_CHAT_OWNER_ID, item.UserID);
        args.putString(ChatSettingsDialogFragment.CHAT_SETTINGS_CHAT_SECONDARY_ID, item.SecondaryID);
        args.putString(ChatSettingsDialogFragment.CHAT_SETTINGS_TITLE, item.Name);
        args.putString(ChatSettingsDialogFragment.CHAT_SETTINGS_DESCRIPTION, item.Description);
        args.putBoolean(ChatSettingsDialogFragment.CHAT_SETTINGS_FOLLOWING, item.isFollowing);
        args.putBoolean(ChatSettingsDialogFragment.CHAT_SETTINGS_NOTIFICATIONS, item.pushEnabled);
        args.putFloat(ChatSettingsDialogFragment.CHAT_SETTINGS_LAT, Float.parseFloat(item.Lat));
        args.putFloat(ChatSettingsDialogFragment.CHAT_SETTINGS_LON, Float.parseFloat(item.Lon));
        fragment.setArguments(args);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The replacement is added to the back stack, so Back returns to this list.
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.replace(R.id.container, fragment, "ChatFragment")
                .addToBackStack("ChatFragment")
                .commit();
    }

}
