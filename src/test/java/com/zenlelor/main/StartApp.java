package com.zenlelor.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;
import com.zenlelor.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): runs the stand-in merchants service, starts the app from its launcher intent
 * as Android would, waits for the map and prints what the screen holds. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        HttpServer server = AppTestSupport.startMerchantServer();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, resume and visible, so the views looked up below exist.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            System.out.println("application: " + context.getClass().getName() + ", launcher: " + launcher.getName());
            // Waits for the menu to hold more than one row and the map to show at least one text.
            AppTestSupport.waitFor(() -> ((ListView) activity.findViewById(R.id.menu_list)).getChildCount() > 1
                    && !AppTestSupport.screenTexts(AppTestSupport.mapView(activity)).isEmpty());
            System.out.println("action bar: " + activity.getActionBar().getTitle());
            System.out.println("menu: " + AppTestSupport.screenTexts(activity.findViewById(R.id.menu_list)));
            System.out.println("map markers: " + AppTestSupport.screenTexts(AppTestSupport.mapView(activity)));
        } finally {
            // A delay of 0 stops the server at once, freeing its port for later runs.
            server.stop(0);
        }
    }
}
