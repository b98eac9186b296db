/*
 * Drives both background services with simulated location fixes and checks the "merchants near"
 * notification they post, its actions and the map it opens. Every fix goes through fix, which
 * moves the clock on ten minutes, lets the main looper deliver the fix, and then reads and cancels
 * notification 1. Each call therefore sees only what its own fix posted. Before each test the
 * statics are reset and the database is filled from the merchant data file. Whether a notification
 * appears at all also depends on the foreground count kept by MyApplication.
 */
package com.zenlelor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.sun.net.httpserver.HttpServer;
import com.zenlelor.AppTestSupport;
import com.zenlelor.helpers.BitcoinProximityService;
import com.zenlelor.helpers.LocationUpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LocationBroadcastReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * Simulated clock in milliseconds. fix adds 600000 before each use, so the first fix is
     * stamped 1600000.
     */
    private long time = 1000000;
    private ServiceController<LocationUpdateService> locationService;

    /** Both services run as the map starts them; the database holds the service's merchants. */
    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetStatics();
        AppTestSupport.fillDatabase(app);
        // Location permissions and a ready SIM are set before the services start, so they start
        // with both in place.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        Robolectric.buildService(BitcoinProximityService.class).create().startCommand(0, 1);
        locationService = Robolectric.buildService(LocationUpdateService.class).create().startCommand(0, 1);
        // Runs whatever the services queued on the main looper before the first fix arrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device reports a fix ten minutes after the previous one. */
    private Notification fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Accuracy stays at 50 and each fix is ten minutes newer, so distance from the last best
        // fix is what can reject one. Every fix in these tests lies well over a kilometre from the
        // one before.
        location.setAccuracy(50);
        location.setTime(time += 600000);
        // Converts the millisecond time to nanoseconds: 1600000 ms becomes 1.6e12 ns.
        location.setElapsedRealtimeNanos(time * 1000000);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(notifications).getNotification(1);
        // Cancelling means a later fix that posts nothing yields null instead of this
        // notification.
        notifications.cancelAll();
        return notification;
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void fixesInTheBackgroundPostMerchantsNear() throws Exception {
        Notification two = fix(47.3772, 8.5423);
        assertEquals("2 Merchants near", text(two));
        assertEquals("Zenlelor", two.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // With two merchants near there are no Call or View actions; with exactly one, as next,
        // there are both.
        assertNull(two.actions);

        Notification one = fix(46.9482, 7.4476);
        assertEquals("1 Merchants near", text(one));
        assertEquals(2, one.actions.length);
        assertEquals("Call", one.actions[0].title.toString());
        assertEquals("View", one.actions[1].title.toString());
        Intent call = shadowOf(one.actions[0].actionIntent).getSavedIntent();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+41311234567", call.getDataString());
        Intent view = shadowOf(one.actions[1].actionIntent).getSavedIntent();
        assertEquals(MapFragmentActivity.class.getName(), view.getComponent().getClassName());
        assertTrue(view.getBooleanExtra("is_notification", false));
        // View targets the merchant itself at 46.9480, 7.4474, not the fix at 46.9482, 7.4476.
        assertEquals(46.9480, view.getDoubleExtra("Latitude", 0), 1e-5);
        assertEquals(7.4474, view.getDoubleExtra("Longitude", 0), 1e-5);

        // Far from every merchant, nothing is posted.
        assertNull(fix(46.0, 7.0));

        // A started activity makes the app count as foreground, which suppresses the notification;
        // stopping it lets the next nearby fix post again.
        ActivityController<Activity> visible = Robolectric.buildActivity(Activity.class).setup();
        assertNull(fix(47.3772, 8.5423));
        visible.stop();
        assertEquals("1 Merchants near", text(fix(46.9482, 7.4476)));
    }

    @Test
    public void aRestartedServiceStillTracksAndSavesTheWholeFix() throws Exception {
        // The fix goes to a second service instance, so tracking must not depend on anything held
        // by the destroyed first one.
        locationService.destroy();
        Robolectric.buildService(LocationUpdateService.class).create().startCommand(0, 1);
        assertEquals("2 Merchants near", text(fix(47.3772, 8.5423)));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The coordinates are saved as the raw bits of a double, so they read back within 1e-9,
        // finer than float precision.
        assertEquals(47.3772, Double.longBitsToDouble(prefs.getLong("prevLatitude", 0)), 1e-9);
        assertEquals(8.5423, Double.longBitsToDouble(prefs.getLong("prevLongitude", 0)), 1e-9);
    }

    @Test
    public void tappingTheNotificationOpensTheMapThere() throws Exception {
        Notification notification = fix(47.3772, 8.5423);
        // The content intent launches a stack of intents, and the last one is the activity brought
        // to the front.
        Intent[] stack = shadowOf(notification.contentIntent).getSavedIntents();
        Intent open = stack[stack.length - 1];
        assertEquals(MapFragmentActivity.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("is_notification", false));
        assertEquals(47.3772, open.getDoubleExtra("Latitude", 0), 1e-9);

        // The map activity syncs categories on create, so the merchant server must be answering
        // first.
        HttpServer server = AppTestSupport.startMerchantServer();
        try {
            MapFragmentActivity activity = Robolectric.buildActivity(MapFragmentActivity.class, open).setup().get();
            GoogleMap map = ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMap();
            // Runs the looper until the map has a camera position.
            AppTestSupport.waitFor(() -> map.getCameraPosition() != null);
            CameraPosition camera = map.getCameraPosition();
            assertEquals(47.3772, camera.target.latitude, 1e-9);
            assertEquals(8.5423, camera.target.longitude, 1e-9);
            // 15 is NOTIFICATION_ZOOM, applied together with the fix's coordinates carried in the
            // intent.
            assertEquals(15, camera.zoom, 0);
        } finally {
            server.stop(0);
        }
    }
}
