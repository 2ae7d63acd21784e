// Stand-in for Google Play services' ConnectionResult: why a stand-in GoogleApiClient could not connect, with the
// PendingIntent (the stand-in account picker) that resolves it.
package com.google.android.gms.common;

import android.app.PendingIntent;

public class ConnectionResult {

    private final PendingIntent _resolution;

    public ConnectionResult(PendingIntent resolution) {
        _resolution = resolution;
    }

    public boolean hasResolution() {
        return _resolution != null;
    }

    public PendingIntent getResolution() {
        return _resolution;
    }
}
