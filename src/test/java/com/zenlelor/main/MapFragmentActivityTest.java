/*
 * Runs MapFragmentActivity against the local merchant server and checks what appears on screen.
 * That means the markers, which the map view lists as rows of merchant names, the category menu
 * and the marker popup. Every test resets statics and starts its own server, which is stopped
 * afterwards. start waits until all three downloaded merchants are drawn before any check runs.
 * The first test follows the markers through checkbox changes. The second walks the popup buttons
 * for a merchant with a phone number and one without.
 */
package com.zenlelor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;
import com.zenlelor.AppTestSupport;
import com.zenlelor.db.DatabaseHelper;
import com.zenlelor.helpers.BitcoinProximityService;
import com.zenlelor.helpers.LocationUpdateService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.resetStatics();
        // The activity requests categories and merchants on create, so the server must be running
        // before it starts.
        server = AppTestSupport.startMerchantServer();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static List<String> markers(Activity activity) {
        return AppTestSupport.screenTexts(AppTestSupport.mapView(activity));
    }

    /** Starts the activity and waits until the downloaded merchants stand on the map. */
    private static MapFragmentActivity start(Intent intent) throws Exception {
        MapFragmentActivity activity = Robolectric.buildActivity(MapFragmentActivity.class, intent).setup().get();
        // Three markers mean the category sync, the merchant download and the first draw have all
        // finished; waitFor fails after thirty seconds otherwise.
        AppTestSupport.waitFor(() -> markers(activity).size() == 3);
        return activity;
    }

    @Test
    public void startListsCategoriesAndMarkersFollowTheSelection() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher entry must be this activity, and the running application must be
        // MyApplication for the foreground count to work.
        assertEquals(MapFragmentActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(app instanceof MyApplication);
        MapFragmentActivity activity = start(launch);
        assertEquals("Zenlelor", activity.getActionBar().getTitle());
        // Services start in onCreate's order: location tracking first, then the proximity service.
        assertEquals(LocationUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(BitcoinProximityService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(Arrays.asList("Satoshi Grill", "Block Pizza", "Node Books"), markers(activity));

        ListView menu = activity.findViewById(R.id.menu_list);
        // Row 0 is the header, row 1 is Restaurants (category 1) and row 2 is Shops (category 2);
        // both start ticked.
        assertEquals(Arrays.asList("Categories", "Restaurants", "[x]", "Shops", "[x]"), AppTestSupport.screenTexts(menu));
        // Tapping the Shops row unticks it, removes Node Books and saves cat2 as false.
        menu.getChildAt(2).performClick();
        assertEquals(Arrays.asList("Satoshi Grill", "Block Pizza"), markers(activity));
        assertFalse(app.getSharedPreferences(MenuAdapter.prefsName, 0).getBoolean("cat2", true));
        ((CheckBox) menu.getChildAt(1).findViewById(R.id.menurow_counter)).performClick();
        // With Restaurants unticked as well no category is selected, so the map shows nothing
        // rather than everything.
        assertEquals(Arrays.asList(), markers(activity));
        menu.getChildAt(2).performClick();
        // Ticking Shops again on its own brings back only Node Books.
        assertEquals(Arrays.asList("Node Books"), markers(activity));
    }

    @Test
    public void markerTapOpensThePopupWithWorkingButtons() throws Exception {
        // With the SIM ready, the first popup's call button is expected to open the dialer.
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        MapFragmentActivity activity = start(new Intent(app, MapFragmentActivity.class));
        // The first child of the map view holds one row per marker, in the order the markers were
        // added.
        ViewGroup rows = (ViewGroup) ((ViewGroup) AppTestSupport.mapView(activity)).getChildAt(0);

        rows.getChildAt(0).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Close", "Satoshi Grill", "Grill", "Bahnhofstrasse 1", "8001, Zurich", "Burgers",
                "+41441234567", "Call", "Drive", "Contact", "Add to favourites"), AppTestSupport.screenTexts(popup.getWindow().getDecorView()));
        // Opening the popup also logs the merchant name under the EasyTracker tag.
        assertTrue(ShadowLog.getLogsForTag("EasyTracker").get(0).msg.contains("Satoshi Grill"));

        popup.findViewById(R.id.call_button).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+41441234567", dial.getDataString());
        // With checkActivities(true), Robolectric starts only intents some activity can handle.
        // The drive intent then fails and the popup shows its toast, and the check is switched off
        // again straight after.
        shadowOf(app).checkActivities(true);
        popup.findViewById(R.id.drive_button).performClick();
        shadowOf(app).checkActivities(false);
        assertEquals("No navigation app found", ShadowToast.getTextOfLatestToast());
        popup.findViewById(R.id.contacts_button).performClick();
        Intent contact = shadowOf(activity).getNextStartedActivity();
        // The contact button puts the merchant name into the insert intent.
        assertEquals("Satoshi Grill", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));

        Button favourite = popup.findViewById(R.id.favourites_button);
        // Each tap flips both the label and the stored favourite flag of merchant 11.
        favourite.performClick();
        assertEquals("Remove from favourites", favourite.getText().toString());
        assertTrue(DatabaseHelper.getInstance(app).getMerchant(11).getIsFavourite());
        favourite.performClick();
        assertEquals("Add to favourites", favourite.getText().toString());
        assertFalse(DatabaseHelper.getInstance(app).getMerchant(11).getIsFavourite());
        popup.findViewById(R.id.close_button).performClick();
        assertFalse(popup.isShowing());

        // "n/a" is blanked, and without a number the call button is faded and does nothing.
        rows.getChildAt(1).performClick();
        popup = ShadowDialog.getLatestDialog();
        // Compared with Satoshi Grill, three text lines are missing and the button labels are
        // unchanged.
        assertEquals(Arrays.asList("Close", "Block Pizza", "Limmatquai 2", "8001, Zurich", "Call", "Drive", "Contact",
                "Add to favourites"), AppTestSupport.screenTexts(popup.getWindow().getDecorView()));
        assertEquals(0.3f, popup.findViewById(R.id.call_button).getAlpha(), 0.001f);
        popup.findViewById(R.id.call_button).performClick();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
