/*
 * Tells whether any activity of the app is visible by counting onActivityStarted calls against
 * onActivityStopped calls; the other lifecycle callbacks do nothing.
 */
package com.zenlelor.main;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application class. It counts the app's started activities, so getIsForeground tells whether
 * one of them is on screen.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Static, so getIsForeground needs no instance. Android starts the next activity before it
     * stops the previous one, so the count stays above zero while moving between screens.
     */
    private static int startedActivities = 0;

    public static boolean getIsForeground() {
        return startedActivities > 0;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration happens here, so the count starts at zero before the first activity starts.
        startedActivities = 0;
        registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
