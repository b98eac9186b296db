/*
 * Checks, under Robolectric, that each category row writes its flag to the adapter's shared
 * preferences under "cat" plus its cat_id, and that a clicked row acts only for the item it shows
 * at that moment. This holds even when the list hands the row back for another position. A click
 * is expected to flip the stored flag.
 */
package com.zenlelor.main;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MenuAdapterTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened under MenuAdapter.prefsName so the test can seed and read the same flags the adapter
     * writes.
     */
    private final SharedPreferences prefs = app.getSharedPreferences(MenuAdapter.prefsName, Context.MODE_PRIVATE);

    private static MenuItemModel category(String name, long id) {
        MenuItemModel item = new MenuItemModel(name, -1);
        item.cat_id = id;
        return item;
    }

    /** The list hands a row shown for one item back to show another, as it does on scrolling. */
    @Test
    public void aRecycledRowSavesOnlyForTheItemItShows() {
        MenuAdapter adapter = new MenuAdapter(app);
        adapter.addHeader("Categories");
        adapter.addItem(category("Restaurants", 1));
        adapter.addItem(category("Shops", 2));
        adapter.addItem(new MenuItemModel("About", -1, false, false));
        // Shops starts off, so its click should read back true below, while the unwritten cat1
        // falls to its default.
        prefs.edit().putBoolean("cat2", false).commit();

        // Position 0 is the header, so 1 is Restaurants and 2 is Shops; the Restaurants row is
        // then rebound to Shops.
        View row = adapter.getView(1, null, null);
        row = adapter.getView(2, row, null);
        assertTrue(prefs.getBoolean("cat1", true));
        row.performClick();
        assertTrue(prefs.getBoolean("cat2", false));

        // Position 3 is About, not a category: the rebound row must now leave cat2 alone.
        adapter.getView(3, row, null).performClick();
        assertTrue(prefs.getBoolean("cat2", false));

        // The reverse case: a row made for About, rebound to Restaurants, must flip cat1 from its
        // default true to false.
        View plain = adapter.getView(3, null, null);
        adapter.getView(1, plain, null).performClick();
        assertFalse(prefs.getBoolean("cat1", true));
        assertTrue(prefs.getBoolean("cat2", false));
    }
}
