/*
 * Turns a location broadcast into a notification about nearby merchants, but only while the app is
 * not in the foreground. onReceive reads the fix from the intent extras and collects the ids of
 * categories not switched off in the "selectedCategories" preferences. It asks the database helper
 * for merchants in those categories, passing the fix and 1000.0F. If any match, it builds a
 * notification showing the count, with vibration and sound taken from the default preferences and
 * a tap that opens the map activity at the fix. When exactly one merchant matches, its id is
 * written into the incoming intent and read back later to add Call and View actions.
 */
package com.zenlelor.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenlelor.db.DatabaseHelper;
import com.zenlelor.models.Category;
import com.zenlelor.models.Merchant;

import java.util.ArrayList;
import java.util.List;

public class LocationBroadcastReceiver extends BroadcastReceiver {

    /**
     * Fixed id, so each new notification replaces the earlier one instead of adding another.
     */
    private final int notifyID = 1;
    /**
     * Request code shared by the dial action and the content intent; their intents target
     * different components, so they stay separate pending intents.
     */
    private final int idOfPendingIntent = 123;
    private final int idOfViewIntent = 124;

    public static final String TAG = "LocationBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.e(TAG, "received from service");
        // While the app is in the foreground, nothing is queried or shown.
        if (MyApplication.getIsForeground()) {
            Log.e(TAG, "app in foreground do not receive broadcast");
        } else {
            Log.e(TAG, "received from service not fg");
            Bundle bundle = intent.getExtras();
            // getDouble returns 0.0 for a missing key, so a broadcast without coordinates searches
            // around 0,0.
            double latitude = bundle.getDouble("Latitude");
            double longitude = bundle.getDouble("Longitude");

            DatabaseHelper db_helper = DatabaseHelper.getInstance(context);

            /* get all categories */
            List<Category> catList = db_helper.getAllCategorys();

            // selected categories are stored in shared preferences
            SharedPreferences prefs = context.getSharedPreferences(
                    "selectedCategories", Context.MODE_PRIVATE);


            List<Long> selectedCategoryIds = new ArrayList<Long>();

            for (Category cat : catList) {
                // Categories are visible unless explicitly set to false, so categories never
                // toggled are included; category 7 is read from key "cat7".
                boolean categoryVisible = prefs.getBoolean("cat" + cat.get_id(), true);
                if (categoryVisible) {
                    selectedCategoryIds.add(cat.get_id());
                }
            }

            List<Merchant> merchantsNear = db_helper.getAllMerchants(selectedCategoryIds, latitude, longitude, 1000.0F);

            if (merchantsNear.size() == 0) {
                // no merchants near show nothing
            } else {
                int count = merchantsNear.size();

                // Only a single match records an id; with two or more matches, the Call and View
                // actions are never added.
                if (merchantsNear.size() == 1) {
                    // store the merchant id in the received intent
                    intent.putExtra("merchantId", merchantsNear.get(0).get_id());
                }

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(context);
                mBuilder.setSmallIcon(R.drawable.notification_icon);
                mBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
                mBuilder.setContentText(String.format("%d Merchants near", count));
                mBuilder.setTicker(String.format("%d Merchants near", count));
                mBuilder.setAutoCancel(true);
                mBuilder.getNotification().flags |= Notification.FLAG_AUTO_CANCEL;

                // Action buttons need API 16 or later, and getLongExtra defaults to 0, so the id
                // check is false when no single merchant was stored.
                if (Build.VERSION.SDK_INT >= 16
                        && intent.getLongExtra("merchantId", 0) > 0) {

                    Merchant merchant = DatabaseHelper.getInstance(context).getMerchant(intent.getLongExtra("merchantId", 0));

                    // A phone of "n/a" becomes empty, which skips the actions below.
                    String phone = (merchant.getPhone().equalsIgnoreCase("n/a")) ? "" : merchant.getPhone();

                    // Both actions are added only when the merchant has a phone and the SIM is
                    // ready; a merchant without a phone gets neither Call nor View.
                    if(!phone.isEmpty() && !phone.equalsIgnoreCase("n/a") && isTelephonyEnabled(context)) {
                        Intent callIntent = new Intent(Intent.ACTION_DIAL);
                        callIntent.setData(Uri.parse(String.format("tel:%s", phone)));

                        PendingIntent pIntent = PendingIntent.getActivity(context, idOfPendingIntent,
                                callIntent, 0);
                        mBuilder.addAction(R.drawable.phone_button, "Call", pIntent);
                        // View opens the map centred on the merchant, as the notification does on the fix.
                        Intent viewIntent = new Intent(context, MapFragmentActivity.class);
                        viewIntent.putExtra("is_notification", true);
                        // Cast so these extras are stored as doubles, the same type the content
                        // intent uses for these keys.
                        viewIntent.putExtra("Latitude", (double) merchant.getLat());
                        viewIntent.putExtra("Longitude", (double) merchant.getLon());
                        mBuilder.addAction(R.drawable.map_button, "View", PendingIntent.getActivity(context,
                                idOfViewIntent, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT));
                    }


                }

                //vibration settings
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Vibration is off unless enabled; the pattern waits 0 ms, vibrates 500 ms, pauses
                // 250 ms, then vibrates 500 ms.
                Boolean vibration_on = prefs.getBoolean("pref_alarm_vibration_on", false);
                if (vibration_on) {
                    long[] pattern = new long[]{0, 500, 250, 500};
                    mBuilder.setVibrate(pattern);
                }

                //notification sound settings
                Boolean soundNotification = prefs.getBoolean("pref_alarm_sound_on", true);
                // Sound is on by default and uses the chosen sound URI, or the system default
                // notification sound when none is stored.
                if (soundNotification) {
                    mBuilder.setSound(Uri.parse(prefs.getString("pref_alarm_sound",
                            Settings.System.DEFAULT_NOTIFICATION_URI.toString())));
                }

                Intent resultIntent = new Intent(context, MapFragmentActivity.class);
                resultIntent.putExtra("is_notification", true);
                resultIntent.putExtra("Latitude", latitude);
                resultIntent.putExtra("Longitude", longitude);

                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);

                // Builds the back stack from the parent declared for MapFragmentActivity, so Back
                // after the tap leads to that parent.
                stackBuilder.addParentStack(MapFragmentActivity.class);

                stackBuilder.addNextIntent(resultIntent);

                // FLAG_UPDATE_CURRENT replaces the extras of any existing matching pending intent,
                // so a tap uses the latest coordinates.
                PendingIntent resultPendingIntent =
                        stackBuilder.getPendingIntent(
                                idOfPendingIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT
                        );

                mBuilder.setContentIntent(resultPendingIntent);
                NotificationManager mNotificationManager =
                        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // notifyID identifies the notification, e.g. to cancel it later
                mNotificationManager.notify(notifyID, mBuilder.build());
            }
        }
    }

    /**
     * Returns true only when a telephony service exists and its SIM state is READY; a missing
     * service, or any other SIM state, returns false.
     */
    private boolean isTelephonyEnabled(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
            if (tm.getSimState() == TelephonyManager.SIM_STATE_READY)
                return true;
            else
                return false;
        else
            return false;
    }
}
