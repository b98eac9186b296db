/*
 * Checks merchant and category storage against the data file the local merchant server also
 * answers with. That file holds three merchants under two categories: ids 11 and 12 in category 1
 * and id 21 in category 2. Every test first resets statics and imports the file again. The cases
 * cover filtering by category and radius, JSON reimport and rejected input, favourites, updates
 * and deletions.
 */
package com.zenlelor.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenlelor.AppTestSupport;
import com.zenlelor.models.Category;
import com.zenlelor.models.Merchant;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private DatabaseHelper db;

    @Before
    public void fill() throws Exception {
        // resetStatics closes and drops the DatabaseHelper singleton, so getInstance opens a new
        // one for this test.
        AppTestSupport.resetStatics();
        db = AppTestSupport.fillDatabase(RuntimeEnvironment.getApplication());
    }

    private static List<String> names(List<Merchant> merchants) {
        List<String> names = new ArrayList<>();
        for (Merchant merchant : merchants) {
            names.add(merchant.getName());
        }
        return names;
    }

    @Test
    public void merchantsAreFilteredByCategoryAndRadius() {
        assertEquals(3, db.getMerchantCount());
        // The newest updated_at among the imported merchants; the reimport test raises it to 4000.
        assertEquals(3000, db.getMerchantLastTimestamp());
        assertEquals(Arrays.asList("Satoshi Grill", "Block Pizza", "Node Books"), names(db.getAllMerchants()));
        assertEquals(Arrays.asList("Satoshi Grill", "Block Pizza"), names(db.getAllMerchants(Arrays.asList(1L))));
        // Category 3 has no rows here, so it adds nothing and causes no failure.
        assertEquals(Arrays.asList("Node Books"), names(db.getAllMerchants(Arrays.asList(2L, 3L))));
        // Zurich main station: both Zurich merchants lie within 1000 m, Bern does not.
        assertEquals(Arrays.asList("Satoshi Grill", "Block Pizza"), names(db.getAllMerchants(Collections.emptySet(), 47.3769, 8.5417, 1000F)));
        // Radius and category combine: category 2 holds only Node Books in Bern, so nothing in it
        // lies within 1000 m of Zurich station.
        assertEquals(Arrays.asList(), names(db.getAllMerchants(Arrays.asList(2L), 47.3769, 8.5417, 1000F)));
        // 1500 m north of Satoshi Grill is out of range.
        assertEquals(Arrays.asList(), names(db.getAllMerchants(Collections.emptySet(), 47.3904, 8.5417, 1000F)));

        Merchant merchant = db.getMerchant(11);
        assertEquals("Bahnhofstrasse 1", merchant.getStreet());
        assertEquals(1, merchant.getCat_id());
        assertEquals(47.3769F, merchant.getLat(), 0.00001F);
        assertTrue(merchant.getActive());
        // An unknown id gives null, not an empty Merchant.
        assertNull(db.getMerchant(99));
    }

    @Test
    public void reimportReplacesAndBadJsonWritesNothing() throws Exception {
        // The first merchant in the file is id 11. Importing it again with a new name and
        // updated_at must overwrite the existing row.
        JSONObject changed = new JSONObject(new String(Files.readAllBytes(AppTestSupport.MERCHANT_DATA.toPath())))
                .getJSONArray("merchants").getJSONObject(0).put("name", "Satoshi Diner").put("updated_at", 4000);
        assertEquals(11, db.createMerchantJSON(changed));
        // The same object is reused with id 13 and a cat_id that is not a number. The import
        // returns 0, and the count staying at 3 shows no row was written.
        assertEquals(0, db.createMerchantJSON(changed.put("id", 13).put("cat_id", "none")));
        assertEquals(3, db.getMerchantCount());
        assertEquals("Satoshi Diner", db.getMerchant(11).getName());
        assertEquals(4000, db.getMerchantLastTimestamp());
    }

    @Test
    public void favouriteIsStoredAndCleared() {
        Merchant merchant = db.getMerchant(12);
        merchant.setIsFavourite(true);
        // Storing true and then false shows the flag is written both ways and that
        // getFavouriteMerchants follows it.
        db.setFavouriteMerchant(merchant);
        assertTrue(db.getMerchant(12).getIsFavourite());
        assertEquals(Arrays.asList("Block Pizza"), names(db.getFavouriteMerchants()));
        merchant.setIsFavourite(false);
        db.setFavouriteMerchant(merchant);
        assertEquals(Arrays.asList(), names(db.getFavouriteMerchants()));
    }

    @Test
    public void updateAndDeleteMerchant() {
        Merchant merchant = db.getMerchant(21);
        merchant.setName("Node Books & Maps");
        merchant.setCat_id(1);
        // updateMerchant returns the rows changed, 1 here. Moving Node Books to category 1 puts it
        // in that filter after the two Zurich merchants.
        assertEquals(1, db.updateMerchant(merchant));
        assertEquals(Arrays.asList("Satoshi Grill", "Block Pizza", "Node Books & Maps"), names(db.getAllMerchants(Arrays.asList(1L))));
        db.deleteMerchant(11);
        assertEquals(2, db.getMerchantCount());
        assertNull(db.getMerchant(11));
    }

    @Test
    public void categoriesAreCreatedUpdatedAndDeleted() {
        Category cafes = new Category();
        cafes.setCatname("Cafes");
        // createCategory returns the new id, 3 after the two imported categories.
        cafes.set_id(db.createCategory(cafes));
        assertEquals(3, cafes.get_id());
        cafes.setCatname("Coffee");
        assertEquals(1, db.updateCategory(cafes));

        Category restaurants = db.getAllCategorys().get(0);
        assertEquals("Restaurants", restaurants.getCatname());
        // With true, merchants 11 and 12 of Restaurants go too, leaving only Node Books.
        db.deleteCategory(restaurants, true);
        assertEquals(Arrays.asList("Node Books"), names(db.getAllMerchants()));
        assertEquals(1, db.getMerchantCount());

        // Without its merchants: the row stays, but no longer joins to a category.
        db.deleteCategory(db.getAllCategorys().get(0), false);
        assertEquals(1, db.getMerchantCount());
        assertEquals(Arrays.asList(), names(db.getAllMerchants()));
        // The deleted first category was id 2, so only the created category remains, under its
        // updated name.
        assertEquals("Coffee", db.getAllCategorys().get(0).getCatname());
        assertEquals(1, db.getAllCategorys().size());
    }
}
