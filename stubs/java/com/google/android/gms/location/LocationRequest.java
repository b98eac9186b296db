/*
 * Stand-in (stubs/) for Google Play services' LocationRequest: keeps the settings that
 * LocationClient hands on to Android's LocationManager.
 */
package com.google.android.gms.location;

import android.location.LocationManager;

public class LocationRequest {

    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    long fastestInterval;
    float smallestDisplacement;
    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** The stand-in asks the platform no more often than the fastest interval, so it keeps no other. */
    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacement = meters;
        return this;
    }

    /** Balanced power is served by the network provider, any other priority by GPS. */
    String provider() {
        return priority == PRIORITY_BALANCED_POWER_ACCURACY ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
    }
}
