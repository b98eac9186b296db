package com.zenlelor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenlelor.db.DatabaseHelper;
import com.zenlelor.helpers.AppSingleton;
import com.zenlelor.helpers.LocationUtils;
import com.zenlelor.main.R;

import merchantservice.MerchantServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared by the tests and the start: the stand-in service, waiting on the main looper, statics. */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /** The stand-in service's data file: the categories and merchants it answers with. */
    public static final File MERCHANT_DATA = new File("stubs/server/merchants.json");

    public static HttpServer startMerchantServer() throws Exception {
        return MerchantServer.start(Integer.getInteger("merchants.port"), MERCHANT_DATA);
    }

    /** Fills the database from the stand-in service's data file, as HttpHelper does from its answers. */
    public static DatabaseHelper fillDatabase(Context context) throws Exception {
        DatabaseHelper db = DatabaseHelper.getInstance(context);
        JSONObject data = new JSONObject(new String(Files.readAllBytes(MERCHANT_DATA.toPath())));
        JSONArray categories = data.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            db.createCategoryJSON(categories.getJSONObject(i));
        }
        JSONArray merchants = data.getJSONArray("merchants");
        for (int i = 0; i < merchants.length(); i++) {
            db.createMerchantJSON(merchants.getJSONObject(i));
        }
        return db;
    }

    /** Runs the main looper until the condition holds; fails after thirty seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The app keeps singletons in statics, which outlive Robolectric's application between tests. */
    public static void resetStatics() throws Exception {
        DatabaseHelper db = (DatabaseHelper) setStatic(DatabaseHelper.class, "sInstance", null);
        if (db != null) {
            db.close();
        }
        setStatic(LocationUtils.class, "INSTANCE", null);
        LocationUtils.setPreviousBestLocation(null);
        AppSingleton.getInstance().setSelectedPoint(null);
        AppSingleton.getInstance().setSelectedZoom(0);
    }

    private static Object setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }

    /** The view of the map fragment, which holds one row per marker. */
    public static View mapView(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.map).getView();
    }

    /** The texts a person sees under the view, in order; a checkbox shows as [x] or [ ]. */
    public static List<String> screenTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof CheckBox) {
            texts.add(((CheckBox) view).isChecked() ? "[x]" : "[ ]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(screenTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
