/*
 * Draws merchants from the local database as map markers, filtered by the categories ticked in the
 * side menu. It also keeps a table from each marker to its merchant, so a tapped marker can be
 * looked up. Control runs from onCreate to the HttpHelper category sync and then to
 * onFinishedCategoriesUpdate. That callback rebuilds the menu and starts either a full or an
 * incremental merchant download. startMap redraws the markers and runs again after every checkbox
 * change. The point and zoom kept in AppSingleton, set here when the app is opened from a
 * notification, decide where the camera goes on each redraw.
 */
package com.zenlelor.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.zenlelor.db.DatabaseHelper;
import com.zenlelor.helpers.AppSingleton;
import com.zenlelor.helpers.BitcoinProximityService;
import com.zenlelor.helpers.LocationUpdateService;
import com.zenlelor.helpers.MyMarkerClickListener;
import com.zenlelor.models.Category;
import com.zenlelor.models.Merchant;
import com.zenlelor.net.HttpHelper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher: a map with one marker per merchant of the selected categories and a side menu of
 * category checkboxes. On create it starts the location services, syncs the categories and then
 * downloads the merchants through HttpHelper, which reports back through UpdateActivity.
 */
public class MapFragmentActivity extends Activity implements UpdateActivity {

    /** The zoom the map takes when opened from a "merchants near" notification. */
    private static final int NOTIFICATION_ZOOM = 15;

    /**
     * Assigned in onCreate, so it refers to the most recently created map activity.
     */
    public static MapFragmentActivity mapActivity;

    private GoogleMap map;
    private MenuAdapter menuAdapter;
    /**
     * Filled by startMap for the markers it adds and cleared together with the map, so a marker
     * from an earlier draw never resolves to a merchant.
     */
    private final Map<Marker, Merchant> merchantsByMarker = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mapActivity = this;
        setContentView(R.layout.activity_map);

        MyMarkerClickListener markerClickListener = new MyMarkerClickListener();
        markerClickListener.setCallerActivity(this);
        map = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
        map.setOnMarkerClickListener(markerClickListener);

        // Each checkbox change is saved by the adapter, then the markers are redrawn for it.
        menuAdapter = new MenuAdapter(this) {
            @Override
            public void saveCheckboxChange(long category_id, Boolean isChecked) {
                super.saveCheckboxChange(category_id, isChecked);
                // The adapter saves first, so startMap reads checkbox values that already include
                // this change.
                startMap();
            }
        };
        ((ListView) findViewById(R.id.menu_list)).setAdapter(menuAdapter);

        Intent intent = getIntent();
        // Only a notification launch sets the camera target, and a missing coordinate extra reads
        // as 0. With zoom 15 the next startMap centres there, as the notification test checks with
        // 47.3772, 8.5423.
        if (intent.getBooleanExtra("is_notification", false)) {
            AppSingleton.getInstance().setSelectedPoint(new LatLng(
                    intent.getDoubleExtra("Latitude", 0), intent.getDoubleExtra("Longitude", 0)));
            AppSingleton.getInstance().setSelectedZoom(NOTIFICATION_ZOOM);
        }

        // LocationUpdateService is started before BitcoinProximityService, and the activity test
        // checks this order.
        startService(new Intent(this, LocationUpdateService.class));
        startService(new Intent(this, BitcoinProximityService.class));

        HttpHelper httpHelper = new HttpHelper();
        httpHelper.delegate = this;
        // Only the category sync starts here; merchants are requested from
        // onFinishedCategoriesUpdate once it reports back.
        httpHelper.getCategories();
    }

    @Override
    public void onFinishedCategoriesUpdate() {
        DatabaseHelper db_helper = DatabaseHelper.getInstance(this);
        // Clearing first keeps a repeated sync from listing the categories twice.
        menuAdapter.clear();
        menuAdapter.addHeader("Categories");
        for (Category category : db_helper.getAllCategorys()) {
            // Each row carries its category id, which the checkbox state is keyed by.
            MenuItemModel item = new MenuItemModel(category.getCatname(), -1);
            item.cat_id = category.get_id();
            menuAdapter.addItem(item);
        }

        HttpHelper httpHelper = new HttpHelper();
        httpHelper.delegate = this;
        // An empty table gets the full list. Otherwise only changes newer than the latest stored
        // timestamp are requested, for example 3000 when the newest imported merchant has
        // updated_at 3000.
        if (db_helper.getMerchantCount() == 0) {
            httpHelper.getMerchants();
        } else {
            httpHelper.updateMerchants(db_helper.getMerchantLastTimestamp());
        }
    }

    @Override
    public void onFinishedDownload() {
    }

    @Override
    public void startMap() {
        map.clear();
        merchantsByMarker.clear();

        List<Long> selected = new ArrayList<>();
        // getCheckboxValues maps each category id to its ticked state. With Shops (id 2) unticked,
        // selected is [1] and only the two Restaurants markers are drawn.
        for (Object entry : menuAdapter.getCheckboxValues().entrySet()) {
            Map.Entry<Long, Boolean> category = (Map.Entry<Long, Boolean>) entry;
            if (category.getValue()) {
                selected.add(category.getKey());
            }
        }
        // An empty list would select every category, so with none ticked no marker is shown.
        if (!selected.isEmpty()) {
            for (Merchant merchant : DatabaseHelper.getInstance(this).getAllMerchants(selected)) {
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(new LatLng(merchant.getLat(), merchant.getLon()))
                        .title(merchant.getName()));
                merchantsByMarker.put(marker, merchant);
            }
        }

        LatLng selectedPoint = AppSingleton.getInstance().getSelectedPoint();
        // Without a selected point the camera stays where it is. With one, it is moved on every
        // redraw, including after a checkbox change.
        if (selectedPoint != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(selectedPoint, AppSingleton.getInstance().getSelectedZoom()));
        }
    }

    @Override
    public Context getAppContext() {
        return getApplicationContext();
    }

    public Merchant getMerchantFromMarker(Marker marker) {
        // Returns null for a marker the latest startMap did not add.
        return merchantsByMarker.get(marker);
    }
}
