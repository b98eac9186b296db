/*
 * Keeps a LocationBroadcastReceiver registered for the "com.zenlelor.updateLocation" action
 * for as long as the service is alive. LocationUpdateService broadcasts that action with each
 * accepted fix. Registration happens in onCreate and is undone in onDestroy, so the two must stay
 * paired.
 */
package com.zenlelor.helpers;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.zenlelor.main.LocationBroadcastReceiver;

public class BitcoinProximityService extends Service {

    private LocationBroadcastReceiver locationBroadcastReceiver;
    private String TAG = "BitcoinProximityService";

    @Override
    public void onCreate() {
        super.onCreate();
        locationBroadcastReceiver = new LocationBroadcastReceiver();
        registerReceiver(locationBroadcastReceiver, new IntentFilter("com.zenlelor.updateLocation"));
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e(TAG, "Started " + TAG + " service");
        // START_NOT_STICKY means the system does not recreate the service after killing it. It
        // runs again only on a new start call.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind, so the service is used only through start
        // calls.
        return null;
    }

    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "Destroyed "+ TAG +" service");
        unregisterReceiver(locationBroadcastReceiver);
    }
}
