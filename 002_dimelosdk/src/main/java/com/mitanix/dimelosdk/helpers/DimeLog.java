package com.mitanix.dimelosdk.helpers;

import android.util.Log;

import com.mitanix.dimelosdk.main.Mitanix;

/**
 * Helper to log in console
 */
public class DimeLog {

    /**
     * The one-argument variants append the SDK version to this tag.
     */
    private static final String TAG = "Engage Digital Messaging";

    public static int d(String msg) {
        return d(TAG + " - v2.3.2", msg);
    }

    public static int d(String tag, String msg) {
        // Logs only when a Mitanix instance exists and its getDebug() is true. Otherwise nothing is
        // written and -1 is returned.
        if (Mitanix.isInstantiated() && Mitanix.getInstance() != null && Mitanix.getInstance().getDebug()) {
            return Log.d(tag, msg);
        } else {
            return -1;
        }
    }

    public static int w(String tag, String msg) {
        if (Mitanix.isInstantiated() && Mitanix.getInstance() != null && Mitanix.getInstance().getDebug()) {
            return Log.w(tag, msg);
        } else {
            return -1;
        }
    }

    public static int w(String msg) {
        return w(TAG + " - v2.3.2", msg);
    }
}
