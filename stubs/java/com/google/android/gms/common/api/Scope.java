// Stand-in for Google Play services' Scope: an OAuth scope a stand-in GoogleApiClient asks for.
package com.google.android.gms.common.api;

public final class Scope {

    private final String _uri;

    public Scope(String uri) {
        _uri = uri;
    }

    @Override
    public String toString() {
        return _uri;
    }
}
