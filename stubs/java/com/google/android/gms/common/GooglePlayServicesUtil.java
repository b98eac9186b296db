/*
 * Stand-in (stubs/) for GooglePlayServicesUtil: a plain dialog that names the error code.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    /** Returns null when there is no activity to show the dialog in. */
    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        if (activity == null) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("Location services are not available (error " + errorCode + ")")
                .create();
    }
}
