/*
 * Holds the C2D_MESSAGE and MAPS_RECEIVE permission names as string constants.
 */
package com.lannora.fanly;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.lannora.fanly.permission.C2D_MESSAGE";
        public static final java.lang.String MAPS_RECEIVE="com.google.maps.android.utils.permission.MAPS_RECEIVE";
    }
}
