/*
 * Runs location tracking. On start it publishes itself through a static field and makes
 * LocationUtils create and connect its Play services LocationClient, with this service as the
 * connection callback. Once connected it subscribes to updates and broadcasts the last known fix.
 * Each later fix that LocationUtils.isBetterLocation accepts is stored as the best location, saved
 * to the default preferences and broadcast under the "com.zenlelor.updateLocation" action.
 * onDestroy unsubscribes this listener from the client.
 */
package com.zenlelor.helpers;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;

public class LocationUpdateService extends Service implements LocationListener,
        GooglePlayServicesClient.ConnectionCallbacks {

    private final String TAG = "LocationUpdateService";
    private static LocationUpdateService instance = null;

    public LocationUpdateService() {
    }

    public static LocationUpdateService getInstance() {
        return instance;
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must come before the LocationUtils call below, because the LocationUtils constructor
        // passes getInstance() to the LocationClient as its connection callbacks. On later starts
        // the existing LocationUtils is reused and its client, if already connected, subscribes
        // this service again, since onDestroy unsubscribed the last one.
        instance = this;
        Log.e(TAG, "Started " + TAG + " service");
        if (LocationUtils.getInstance(getBaseContext()).getLocationClient().isConnected()) {
            onConnected(null);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Runs once connect() from the LocationUtils constructor succeeds. The request asks for
        // updates every 3,600,000 ms, no faster than every 300,000 ms, and only after 1000 m of
        // movement.
        LocationClient locationClient = LocationUtils.getInstance(getBaseContext()).getLocationClient();
        locationClient.requestLocationUpdates(LocationUtils.getInstance(getBaseContext()).getLocationRequest(), instance);
        // Sends the client's cached last fix at once, so receivers have a position before the
        // first update arrives. broadcastLocation ignores a null fix.
        broadcastLocation(locationClient.getLastLocation());
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "Destroyed " + TAG + " service");
        LocationClient locationClient = LocationUtils.getInstance(getBaseContext()).getLocationClient();
        locationClient.removeLocationUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (LocationUtils.isBetterLocation(location, LocationUtils.getPreviousBestLocation())) {
            // If the new location is better than the previous best
            // location use the new location
            LocationUtils.setPreviousBestLocation(location);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = settings.edit();
            // Stored as the doubles' bits, so no precision is lost.
            editor.putLong("prevLatitude", Double.doubleToRawLongBits(location.getLatitude()));
            editor.putLong("prevLongitude", Double.doubleToRawLongBits(location.getLongitude()));
            // Commit the edits!
            editor.commit();
            broadcastLocation(location);
        }
    }

    private void broadcastLocation(Location location) {
        if (location == null) return;
        // Receivers of this action read the doubles "Latitude" and "Longitude" and the String
        // "Provider".
        Intent intent = new Intent();
        intent.setAction("com.zenlelor.updateLocation");
        try {
            intent.putExtra("Latitude", location.getLatitude());
            intent.putExtra("Longitude", location.getLongitude());
            intent.putExtra("Provider", location.getProvider());
        } catch (NullPointerException e) {
            return;
        }

        sendBroadcast(intent);
        Log.e(TAG, "sent location update broadcast");
    }


}
