package com.renlerex.toki.utils;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renlerex.toki.communication.URLConnectionReader;
import com.renlerex.toki.datamodel.TokiUserSession;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The calls to the chat service that are not made by the screens themselves. Each one is a single
 * request through RequestManager; answers go to the listener given, if any.
 */
public class ApiHandler {

    private static final String SERVICE_URL = "http://chat-service.example/Service.svc/";

    /**
     * The user whose stream of pushed messages was started, null before the first start.
     */
    static String _listeningUserId;

    private static final Response.Listener<String> LOG_RESPONSE_LISTENER = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            Log.d("toki", response);
        }
    };

    private static final Response.ErrorListener LOG_ERROR_LISTENER = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e("toki", String.valueOf(error));
        }
    };

    private static TokiUserSession session() {
        return SessionManager.getInstance().userSession;
    }

    private static void get(Context context, String methodAndQuery, Response.Listener<String> listener) {
        StringRequest request = new StringRequest(Request.Method.GET, SERVICE_URL + methodAndQuery,
                listener == null ? LOG_RESPONSE_LISTENER : listener, LOG_ERROR_LISTENER);
        RequestManager.getInstance(context.getApplicationContext()).addToRequestQueue(request);
    }

    /**
     * Tells the service the signed-in user is in the app, and starts listening to the messages the
     * service pushes to that user (once per user).
     */
    public static void informUserLoggedIn(Context context) {
        if (session().hasUser()) {
            String userId = session().getActiveUserId();
            get(context, "UserLoggedIn?UserID=" + userId, null);
            if (!userId.equals(_listeningUserId)) {
                _listeningUserId = userId;
                URLConnectionReader.start(SERVICE_URL + "Listen?UserID=" + userId);
            }
        }
    }

    public static void informUserLeftApp(Context context) {
        if (session().hasUser()) {
            get(context, "UserLeftApp?UserID=" + session().getActiveUserId(), null);
        }
    }

    /**
     * The listener gets the service's answer as it is: {"d":"<chat JSON>"}.
     */
    public static void getChatInfo(Context context, Response.Listener<String> listener, String chatId) {
        String query = "GetChatInfo?ChatID=" + chatId;
        if (session().hasUser()) {
            query += "&UserID=" + session().getActiveUserId();
        }
        get(context, query, listener);
    }

    /**
     * The listener gets the service's answer as it is: {"d":"<JSON array of Person>"}.
     */
    public static void getChatMembers(Context context, Response.Listener<String> listener, String chatId) {
        get(context, "GetChatMembers?ChatID=" + chatId, listener);
    }

    public static void registerForNotifications(Context context, String regid) {
        if (session().hasUser()) {
            get(context, "RegisterForNotifications?UserID=" + session().getActiveUserId()
                    + "&RegID=" + FormattingUtil.formatTextForUrl(regid), null);
        }
    }

    /**
     * The active user, as the chat's owner, lets the user into the chat or rejects the request.
     */
    public static void authorizeOrRejectUserIntoChat(Context context, String chatId, String userId, boolean reject) {
        get(context, "AuthorizeUserIntoChat?ChatID=" + chatId + "&UserID=" + userId
                + "&ApproverID=" + session().getActiveUserId() + "&Reject=" + reject, null);
    }

    public static void setAllowNearby(Context context, boolean nearbyAllow) {
        get(context, "SetNearbyAllow?UserID=" + session().getActiveUserId() + "&NearbyAllow=" + nearbyAllow, null);
    }

    public static void updateChatSettings(Context context, String chatId, String title, String description) {
        get(context, "UpdateChat?ChatID=" + chatId + "&UserID=" + session().getActiveUserId()
                + "&Name=" + FormattingUtil.formatTextForUrl(title)
                + "&Description=" + FormattingUtil.formatTextForUrl(description), null);
    }

    public static void joinOrUpdateChat(Context context, String chatId, boolean isFollowing, boolean wantsNotifications) {
        get(context, "JoinChat?ChatID=" + chatId + "&UserID=" + session().getActiveUserId()
                + "&IsFollowing=" + isFollowing + "&PushEnabled=" + wantsNotifications, null);
    }

    public static void deleteChat(Context context, String chatId) {
        get(context, "DeleteChat?ChatID=" + chatId + "&UserID=" + session().getActiveUserId(), null);
    }

    public static void reportUser(Context context, String userId) {
        get(context, "ReportUser?UserID=" + session().getActiveUserId() + "&ReportedUserID=" + userId, null);
    }

    /**
     * Posts the picture to the chat as a message of the user. The answer holds MessageID and
     * AttachmentID at its top level. userName comes already encoded for the URL.
     */
    public static void uploadAttachmentToChat(RequestManager requestManager, String userId, String userName, String chatId,
                                              File file, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        upload(requestManager, "UploadAttachment?ChatID=" + chatId + "&UserID=" + userId + "&userName=" + userName,
                file, listener, errorListener);
    }

    /**
     * Posts the picture as the user's profile picture.
     */
    public static void uploadUserProfilePicture(RequestManager requestManager, String userId, File file,
                                                Response.Listener<String> listener, Response.ErrorListener errorListener) {
        upload(requestManager, "UploadProfilePicture?UserID=" + userId, file, listener, errorListener);
    }

    private static void upload(RequestManager requestManager, String methodAndQuery, File file,
                               Response.Listener<String> listener, Response.ErrorListener errorListener) {
        if (errorListener == null) {
            errorListener = LOG_ERROR_LISTENER;
        }
        final byte[] body;
        try {
            body = readBytes(file);
        } catch (IOException e) {
            errorListener.onErrorResponse(new VolleyError(e));
            return;
        }
        StringRequest request = new StringRequest(Request.Method.POST, SERVICE_URL + methodAndQuery,
                listener == null ? LOG_RESPONSE_LISTENER : listener, errorListener) {
            @Override
            public byte[] getBody() {
                return body;
            }

            @Override
            public String getBodyContentType() {
                return "image/png";
            }
        };
        // An upload is not sent twice: a retry would post the picture again
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestManager.addToRequestQueue(request);
    }

    private static byte[] readBytes(File file) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
