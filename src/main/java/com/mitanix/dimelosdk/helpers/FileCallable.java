package com.mitanix.dimelosdk.helpers;

import android.net.Uri;

/**
 * Told the content Uri of a file once it is ready, for example a downloaded document to share;
 * ShareDocTask passes null when its download or write fails.
 */
public interface FileCallable {
    void onCompleted(Uri uri);
}
