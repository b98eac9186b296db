/*
 * Pins the rules LocationUtils.isBetterLocation uses when a new fix competes with the stored best
 * one. The fixes from at differ only in latitude, time, accuracy and provider; longitude is always
 * 8.0.
 */
package com.zenlelor.helpers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationUtilsTest {

    private static Location at(double latitude, long time, float accuracy, String provider) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(8.0);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }

    /** 0.0072 degrees of latitude are about 800 m. */
    @Test
    public void fixesWithinOneKilometreDoNotMoveTheBestFix() {
        Location best = at(47.0, 0, 50, LocationManager.GPS_PROVIDER);
        LocationUtils.setPreviousBestLocation(best);
        // Any fix beats having none.
        assertTrue(LocationUtils.isBetterLocation(best, null));
        // About 800 m away, ten minutes newer and five times as accurate, yet not better, and the
        // stored best fix is left as it was.
        assertFalse(LocationUtils.isBetterLocation(at(47.0072, 600000, 10, LocationManager.GPS_PROVIDER), best));
        assertSame(best, LocationUtils.getPreviousBestLocation());
        // 0.0144 degrees is about 1600 m; at twenty minutes newer with equal accuracy this fix is
        // better.
        assertTrue(LocationUtils.isBetterLocation(at(47.0144, 1200000, 50, LocationManager.GPS_PROVIDER), best));
    }

    @Test
    public void timeAccuracyAndProviderDecideBeyondOneKilometre() {
        Location best = at(47.0, 600000, 100, LocationManager.GPS_PROVIDER);
        // 0.1 degrees of latitude is about 11 km. A fix 200 s older loses even at accuracy 10,
        // while one 100 s older with accuracy 50 wins.
        assertFalse(LocationUtils.isBetterLocation(at(47.1, 400000, 10, LocationManager.GPS_PROVIDER), best));
        assertTrue(LocationUtils.isBetterLocation(at(47.1, 500000, 50, LocationManager.GPS_PROVIDER), best));
        // A minute newer wins with accuracy 150 m worse from the same provider. It loses from
        // another provider or at 250 m worse. A minute older at equal accuracy also loses.
        assertTrue(LocationUtils.isBetterLocation(at(47.1, 660000, 250, LocationManager.GPS_PROVIDER), best));
        assertFalse(LocationUtils.isBetterLocation(at(47.1, 660000, 250, LocationManager.NETWORK_PROVIDER), best));
        assertFalse(LocationUtils.isBetterLocation(at(47.1, 660000, 350, LocationManager.GPS_PROVIDER), best));
        assertFalse(LocationUtils.isBetterLocation(at(47.1, 540000, 100, LocationManager.GPS_PROVIDER), best));
    }
}
