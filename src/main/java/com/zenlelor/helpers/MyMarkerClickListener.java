/*
 * Opens a merchant detail dialog when a map marker is tapped. onMarkerClick asks the
 * MapFragmentActivity set through setCallerActivity to map the marker to a Merchant.
 * showPopUpForMerchant then logs an analytics event, builds a top-left dialog below the action bar
 * and fills it with the merchant's fields. It also wires buttons for dialing, navigation, adding a
 * contact and toggling the favourite flag through DatabaseHelper. setCallerActivity must be called
 * before the first tap, since every step goes through that activity.
 */
package com.zenlelor.helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlelor.db.DatabaseHelper;
import com.zenlelor.main.MapFragmentActivity;
import com.zenlelor.main.R;
import com.zenlelor.models.Merchant;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class MyMarkerClickListener implements GoogleMap.OnMarkerClickListener {

    private MapFragmentActivity callerActivity;

    private static final String LOG = MyMarkerClickListener.class.getName();

    /**
     * The activity receives this code in onActivityResult when the contact insert screen returns.
     */
    private static final int INSERT_CONTACT_REQUEST = 2;

    @Override
    public boolean onMarkerClick(final Marker marker) {
        // Starts true, so a tap that throws, including one made while callerActivity is still
        // null, is still reported as handled. Returning true tells GoogleMap the tap was consumed,
        // so its default marker behaviour does not run.
        boolean handled = true;

        try {
            Merchant merchant = callerActivity.getMerchantFromMarker(marker);
            handled = showPopUpForMerchant(merchant);
        }catch (Exception e){
            e.printStackTrace();
        }
        return handled;
    }

    public boolean showPopUpForMerchant (final Merchant merchant) {
        final Dialog d = new Dialog(callerActivity);

        EasyTracker myTracker = EasyTracker.getInstance(callerActivity);
        // Sends category "View Merchant" with the merchant's name as the action. The "&sc"="start"
        // parameter makes this hit begin a new Analytics session.
        myTracker.send(MapBuilder.createEvent("View Merchant", // Event
                // category
                // (required)
                merchant.getName(), // Event action (required)
                null, // Event label
                null) // Event value
                .set("&sc", "start") // Start a new session
                .build());

        // Must come before setContentView, because Android rejects window features requested after
        // the content is set.
        d.requestWindowFeature( Window.FEATURE_NO_TITLE );
        d.setContentView(R.layout.map_popup);

        Window window = d.getWindow();
        window.setBackgroundDrawableResource(R.color.popup);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.LEFT | Gravity.TOP;
        // Clears dimming so the map behind the popup stays fully visible.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        int popupoffset = callerActivity.getActionBar().getHeight();
        // Placing the dialog's top edge at the action bar height keeps the bar uncovered, and x =
        // 0 pins it to the left edge.
        wlp.y = popupoffset;
        wlp.x = 0;
        window.setAttributes(wlp);

        Button closeButton = (Button) d.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                d.cancel();
            }
        });

        // Any field equal to "n/a" in any letter case becomes an empty string, so the placeholder
        // is never shown. Each getter must return non-null, or equalsIgnoreCase throws and
        // onMarkerClick catches it.
        String name = merchant.getName().equalsIgnoreCase("n/a") ? "" : merchant.getName();
        String street = merchant.getStreet().equalsIgnoreCase("n/a") ? "" : merchant.getStreet();
        String city = merchant.getCity().equalsIgnoreCase("n/a") ? "" : merchant.getCity();
        String plz = merchant.getZip().equalsIgnoreCase("n/a") ? "" : merchant.getZip();
        String phone = merchant.getPhone().equalsIgnoreCase("n/a") ? "" : merchant.getPhone();
        String description = merchant.getDescription().equalsIgnoreCase("n/a") ? "" : merchant.getDescription() ;
        String subcategory = merchant.getSubcategory().equalsIgnoreCase("n/a") ? "" : merchant.getSubcategory();

        TextView popTitle = (TextView) d.findViewById(R.id.popTitle);
        TextView popSubtitle = (TextView) d.findViewById(R.id.popSubtitle);
        TextView popAddress = (TextView) d.findViewById(R.id.popAddress);
        TextView popCity = (TextView) d.findViewById(R.id.popCity);
        TextView popDescription = (TextView) d.findViewById(R.id.popDescription);
        TextView popPhone = (TextView) d.findViewById(R.id.popPhone);

        popTitle.setText(name);
        popSubtitle.setText(subcategory);
        popAddress.setText(street);
        // Example: zip "8001" and city "Zurich" give "8001, Zurich". With only one of them present
        // the concatenation shows it alone with no comma, and if both are empty the line is blank.
        if(!plz.isEmpty() && !city.isEmpty()) {
            popCity.setText(plz + ", " + city);
        }else{
            popCity.setText(plz+city);
        }
        popDescription.setText(description);
        popPhone.setText(phone);

        Button call_button = (Button) d.findViewById(R.id.call_button);

        // Dialing is wired only when there is a number and the SIM is ready. Otherwise the button
        // is faded to 30% opacity and has no click handler, so taps do nothing.
        if(!phone.isEmpty() && !phone.equalsIgnoreCase("n/a") && isTelephonyEnabled()){
            call_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    // ACTION_DIAL opens the dialer with the number filled in; the user still has
                    // to press call.
                    callIntent.setData(Uri.parse(String.format("tel:%s", phone)));
                    callerActivity.startActivity(callIntent);
                }
            });
        }else{
            call_button.setAlpha(.3f);
        }

        Button directions_button = (Button) d.findViewById(R.id.drive_button);
        directions_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Uses the raw latitude and longitude. startActivity throws when no app handles
                // the google.navigation scheme, and the catch below turns that into a toast.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("google.navigation:q="+merchant.getLat()+","+merchant.getLon()));
                try {
                    callerActivity.startActivity(intent);
                } catch (Exception e) {
                    Toast.makeText(callerActivity.getApplicationContext(),
                            callerActivity.getString(R.string.no_navigation_app), Toast.LENGTH_SHORT).show();
                }
            }
        });

        Button add_contact_button = (Button) d.findViewById(R.id.contacts_button);
        add_contact_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent contactsIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
                contactsIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);

                // Reads the raw getters, not the blanked strings above, so an "n/a" value is
                // passed to the contact form as it is.
                contactsIntent .putExtra(ContactsContract.Intents.Insert.NAME, merchant.getName())
                        .putExtra(ContactsContract.Intents.Insert.PHONE, merchant.getPhone())
                        .putExtra(ContactsContract.Intents.Insert.EMAIL, merchant.getEmail());
                contactsIntent  .setType(ContactsContract.Contacts.CONTENT_TYPE);

                // Only on versions above ICE_CREAM_SANDWICH does this extra ask the contacts app
                // to close after saving and return here.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    contactsIntent .putExtra("finishActivityOnSaveCompleted", true);
                }

                callerActivity.startActivityForResult(contactsIntent , INSERT_CONTACT_REQUEST);
            }
        });

        final Button add_favourite_button = (Button) d.findViewById(R.id.favourites_button);
        add_favourite_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The in-memory flag is flipped before the database write. The count that
                // setFavouriteMerchant returns decides whether the button is redrawn.
                merchant.setIsFavourite(!merchant.getIsFavourite());
                int ret = DatabaseHelper.getInstance(callerActivity.getBaseContext()).setFavouriteMerchant(merchant);
                if(ret > 0) {
                    // The selected state is always the inverse of the favourite flag, the same
                    // rule as the initial setup below, so both places must change together.
                    add_favourite_button.setSelected(!merchant.getIsFavourite());
                    add_favourite_button.setText(merchant.getIsFavourite() ? R.string.remove_from_favourites : R.string.add_favourites);
                }
            }
        });
        // The initial label and selected state come from the merchant's stored flag.
        add_favourite_button.setText(merchant.getIsFavourite() ? R.string.remove_from_favourites : R.string.add_favourites);
        add_favourite_button.setSelected(!merchant.getIsFavourite());

        d.show();

        return true;
    }

    private boolean isTelephonyEnabled(){
        TelephonyManager tm = (TelephonyManager)callerActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null){
            int simState = tm.getSimState();
            // Only SIM_STATE_READY counts. Absent, locked or unknown SIM states return false, as
            // does a missing telephony service.
            if (simState == TelephonyManager.SIM_STATE_READY)
                return true;
        }
        return false;
    }

    public void setCallerActivity(MapFragmentActivity callerActivity) {
        this.callerActivity = callerActivity;
    }

}
