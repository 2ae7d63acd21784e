// Stand-in for the Facebook SDK 3 Session: a login of the one stand-in Facebook account (facebook.id in
// stub-accounts.properties), kept in memory only. Its access token is "<facebook.id>:<random uuid>"; the
// stand-in Graph in stubs/service knows the account by the part before ':'. The callbacks of the live
// UiLifecycleHelpers are told when the active session opens or closes.
package com.facebook;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session _activeSession;
    private static final List<StatusCallback> _callbacks = new ArrayList<StatusCallback>();

    private final String _accessToken;
    private SessionState _state = SessionState.OPENED;

    private Session(String accessToken) {
        _accessToken = accessToken;
    }

    public static Session getActiveSession() {
        return _activeSession;
    }

    public final boolean isOpened() {
        return _state.isOpened();
    }

    public final boolean isClosed() {
        return _state.isClosed();
    }

    public final SessionState getState() {
        return _state;
    }

    public final String getAccessToken() {
        return _accessToken;
    }

    // Used by the stand-in LoginButton: logs the stand-in account in as the active session
    public static Session openActiveSession() {
        Properties account = new Properties();
        try (InputStream in = Session.class.getResourceAsStream("/stub-accounts.properties")) {
            account.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("stub-accounts.properties not readable", e);
        }
        _activeSession = new Session(account.getProperty("facebook.id") + ":" + UUID.randomUUID());
        _activeSession.tell();
        return _activeSession;
    }

    // Used by the stand-in LoginButton: logs out
    public void closeAndClearTokenInformation() {
        _state = SessionState.CLOSED;
        tell();
    }

    static void addCallback(StatusCallback callback) {
        if (!_callbacks.contains(callback)) _callbacks.add(callback);
    }

    static void removeCallback(StatusCallback callback) {
        _callbacks.remove(callback);
    }

    private void tell() {
        for (StatusCallback callback : new ArrayList<StatusCallback>(_callbacks)) {
            callback.call(this, _state, null);
        }
    }
}
