// Stand-in for Google Play services' GoogleApiClient: connects to the stand-in device Google account. connect()
// tells, on the main looper, onConnected when the account is signed in, else onConnectionFailed with a
// resolution that opens the stand-in account picker (com.google.android.gms.common.AccountPickerActivity).
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.AccountPickerActivity;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {

        private final Context _context;
        private final List<ConnectionCallbacks> _callbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> _failedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            _context = context.getApplicationContext();
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            _callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            _failedListeners.add(listener);
            return this;
        }

        // There is one stand-in account and it serves every api and scope
        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(_context, _callbacks, _failedListeners);
        }
    }

    private final Context _context;
    private final List<ConnectionCallbacks> _callbacks;
    private final List<OnConnectionFailedListener> _failedListeners;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private boolean _connected;
    private boolean _connecting;

    private GoogleApiClient(Context context, List<ConnectionCallbacks> callbacks,
                            List<OnConnectionFailedListener> failedListeners) {
        _context = context;
        _callbacks = callbacks;
        _failedListeners = failedListeners;
    }

    public Context getContext() {
        return _context;
    }

    /**
     * Unlike Play services, the outcome rests only on the sign-in flag that AccountPickerActivity
     * keeps in SharedPreferences, and onConnectionSuspended is never called.
     */
    public void connect() {
        if (_connected || _connecting) return;
        _connecting = true;
        _handler.post(new Runnable() {
            @Override
            public void run() {
                if (!_connecting) return; // disconnected meanwhile
                _connecting = false;
                if (AccountPickerActivity.isSignedIn(_context)) {
                    _connected = true;
                    for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(_callbacks)) {
                        callbacks.onConnected(null);
                    }
                } else {
                    Intent picker = new Intent(_context, AccountPickerActivity.class);
                    ConnectionResult result = new ConnectionResult(
                            PendingIntent.getActivity(_context, 0, picker, PendingIntent.FLAG_IMMUTABLE));
                    for (OnConnectionFailedListener listener : new ArrayList<OnConnectionFailedListener>(_failedListeners)) {
                        listener.onConnectionFailed(result);
                    }
                }
            }
        });
    }

    // Only ends this connection; the account stays signed in (Plus.AccountApi signs it out)
    public void disconnect() {
        _connected = false;
        _connecting = false;
    }

    public boolean isConnected() {
        return _connected;
    }

    public boolean isConnecting() {
        return _connecting;
    }
}
