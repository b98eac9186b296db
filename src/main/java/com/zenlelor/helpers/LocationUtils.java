/*
 * Owns the single Play services LocationClient and its LocationRequest, and decides whether a new
 * fix should replace the stored best one. The first getInstance call builds the request, creates
 * the client with LocationUpdateService's static instance as connection callbacks and this object
 * as failure listener, then connects. Later calls return the same object. Connection failures are
 * resolved or reported through MapFragmentActivity.mapActivity. The best fix lives in a static
 * field that LocationUpdateService reads and writes around each isBetterLocation check.
 */
package com.zenlelor.helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationManager;

import com.zenlelor.main.MapFragmentActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationRequest;

public class LocationUtils implements GooglePlayServicesClient.OnConnectionFailedListener {

    /*
 * Define a request code to send to Google Play services This code is
 * returned in Activity.onActivityResult
 */
    public final static int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    private LocationManager locationManager;


    public static Location getPreviousBestLocation() {
        return previousBestLocation;
    }

    public static void setPreviousBestLocation(Location previousBestLocation) {
        LocationUtils.previousBestLocation = previousBestLocation;
    }

    /**
     * Shared by all callers and null until the first fix. isBetterLocation treats null as having
     * no fix yet.
     */
    private static Location previousBestLocation = null;

    private LocationRequest mLocationRequest;
    private LocationClient mLocationClient;
    boolean mUpdatesRequested = false;

    // Milliseconds per second
    public static final int MILLISECONDS_PER_SECOND = 1000;
    // Update frequency in seconds
    public static final int UPDATE_INTERVAL_IN_SECONDS = 3600;
    // Update frequency in milliseconds
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    // A fast frequency ceiling in milliseconds
    public static final long FAST_INTERVAL_CEILING_IN_MILLISECONDS = MILLISECONDS_PER_SECOND * LocationUtils.FAST_CEILING_IN_SECONDS;
    // Fast frequency ceiling in seconds
    public static final int FAST_CEILING_IN_SECONDS = 300;

    public static final String APPTAG = "LocationSample";
    /**
     * 120,000 ms. Once two fixes are further apart in time than this, isBetterLocation decides on
     * time alone without comparing accuracy.
     */
    private static final long TWO_MINUTES = 1000 * 60 * 2;

    /**
     * In metres. Used both as the request's smallest displacement and as the minimum distance
     * isBetterLocation requires, so a fix within 1 km of the stored best one is never accepted.
     */
    public static final long SMALLEST_DISPLACEMENT=1000;

    public LocationRequest getLocationRequest() {
        return mLocationRequest;
    }

    public LocationClient getLocationClient() {
        return mLocationClient;
    }

    private LocationUtils(Context c) throws IllegalStateException {
        if (INSTANCE != null) {
            throw new IllegalStateException("Already instantiated");
        }
        // The interval is 1000 × 3600 = 3,600,000 ms and the fastest interval is 1000 × 300 =
        // 300,000 ms. FAST_CEILING_IN_SECONDS is declared after its use, but as a compile-time
        // constant it already holds 300 there.
        mLocationRequest = LocationRequest.create();
        mLocationRequest
                .setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        // Balanced power and accuracy location updates
        mLocationRequest
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        // Only update when the location changes by at least this distance
        mLocationRequest.setSmallestDisplacement(SMALLEST_DISPLACEMENT);

        // Set the fastest update interval to 5 minute, the interval ceiling.
        mLocationRequest
                .setFastestInterval(FAST_INTERVAL_CEILING_IN_MILLISECONDS);

        mUpdatesRequested = true;
        // Create a new location client, using the enclosing class to
        // handle connection failures.
        mLocationClient = new LocationClient(c, LocationUpdateService.getInstance(), this);
        // connect() returns before the connection is made. LocationUpdateService.onConnected
        // subscribes once it succeeds, and onConnectionFailed below runs if it fails.
        mLocationClient.connect();
    }

    private static LocationUtils INSTANCE;

    /**
     * The application context is used so this long-lived object keeps no Activity. Only the first
     * caller's context is used; later contexts are ignored.
     */
    public static LocationUtils getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new LocationUtils(context.getApplicationContext());
        }
        return INSTANCE;
    }

    // Google Play Services failed to connect
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // If the connection completely failed, there's nothing else that
        // can be done.
        if (! connectionResult.hasResolution()) {
            // The error code is passed on with the same request code, because no resolution is
            // available.
            showErrorDialog(connectionResult.getErrorCode());
            return;
        }
        // Otherwise, the error can be solved.
        try {
            // Start an Activity that tries to resolve the error
            connectionResult.startResolutionForResult(MapFragmentActivity.mapActivity, CONNECTION_FAILURE_RESOLUTION_REQUEST);
        } catch (IntentSender.SendIntentException e) {
            // Thrown if Google Play services canceled the original PendingIntent
        }
    }

    private void showErrorDialog(int errorCode) {
        // Get the error dialog from Google Play services and show it, when there is one
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, MapFragmentActivity.mapActivity, CONNECTION_FAILURE_RESOLUTION_REQUEST);
        if (errorDialog != null) {
            errorDialog.show();
        }
    }


    /**
     * Don’t measure the quality of a new location based
     * purely on accuracy. If a new location has a significantly lower
     * accuracy than the previous one, it’s likely that the user has moved
     * and the more accurate fix is no better.
     *
     * @param location            The new Location that you want to evaluate
     * @param currentBestLocation The current Location fix, to which you want to compare the new one
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean betterLocation = false;

        if (currentBestLocation == null) {
            // A new location is always better than no location
            betterLocation = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // timeDelta is in milliseconds. For example, a new fix at 500,000 against a best fix
            // at 350,000 gives 150,000, which is more than 120,000, so the new fix is
            // significantly newer.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // A location closer than the smallest displacement is never better
            if (location.distanceTo(currentBestLocation) < SMALLEST_DISPLACEMENT) {
                betterLocation = false;
            // If it's been more than two minutes since the current location, use the new location
            // because the user has likely moved.
            } else if (isSignificantlyNewer) {
                betterLocation = true;
                // If the new location is more than two minutes older, it must be worse
            } else if (isSignificantlyOlder) {
                betterLocation = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());

                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // Differences above 200 m count as significantly less accurate. Within that margin
                // a newer but less accurate fix can still win through the provider check.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
                // Determine location quality using a combination of timeliness and accuracy
                if (isMoreAccurate) {
                    betterLocation = true;
                } else if (isNewer && !isLessAccurate) {
                    betterLocation = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    betterLocation = true;
                }
            }
        }

        return betterLocation;
    }

    /**
     * in some cases location providers could return null values for their names, so
     * this null-safe comparison is needed
     */
    private static boolean isSameProvider(String provider1, String provider2) {
        // Two null provider names count as the same provider.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

}
