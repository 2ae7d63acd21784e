// Stand-in for Google Play services' Api: names a service a stand-in GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api {

    private final String _name;

    public Api(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }
}
