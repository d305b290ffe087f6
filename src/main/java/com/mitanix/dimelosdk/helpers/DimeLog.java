package com.mitanix.dimelosdk.helpers;

import android.util.Log;

import com.mitanix.dimelosdk.main.Mitanix;

public class DimeLog {

    private static final String TAG = "Engage Digital Messaging";

    /**
     * Send a debug log message
     *
     * @param msg The message you would like logged.
     */
    public static int d(String msg){
        // Uses the shared tag with the SDK version appended.
        return d(TAG + " - v2.5.1", msg);
    }

    /**
     * Send a debug log message to a specific Tag
     *
     * @param tag The Tag for extra organization
     * @param msg The message you would like logged.
     */
    public static int d(String tag, String msg) {
        // Logs only once Mitanix is instantiated and debug is on. Otherwise it returns -1 without
        // logging; when it logs, it returns android.util.Log's result.
        if (Mitanix.isInstantiated() && Mitanix.getInstance() != null && Mitanix.getInstance().getDebug()) {
            return Log.d(tag, msg);
        }
        return -1;
    }

    /**
     * Log a warning message
     *
     * @param tag The Tag for extra organization
     * @param msg The message you would like logged.
     */
    public static int w(String tag, String msg) {
        if (Mitanix.isInstantiated() && Mitanix.getInstance() != null && Mitanix.getInstance().getDebug()) {
            return Log.w(tag, msg);
        }
        return -1;
    }

    /**
     * Log a warning message
     *
     * @param msg The message you would like logged.
     */
    public static int w(String msg) {
        return w(TAG + " - v2.5.1", msg);
    }
}
