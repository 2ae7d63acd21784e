// Stand-in for Google Play services' Status: the outcome handed to a ResultCallback (0 = success).
package com.google.android.gms.common.api;

public final class Status {

    private final int _statusCode;

    public Status(int statusCode) {
        _statusCode = statusCode;
    }

    public boolean isSuccess() {
        return _statusCode == 0;
    }
}
