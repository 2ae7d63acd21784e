/*
 * Holds permission name strings as constants in a nested permission class.
 */
package com.renlerex.toki;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.renlerex.toki.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE="com.vogella.android.locationapi.maps.permission.MAPS_RECEIVE";
    }
}
