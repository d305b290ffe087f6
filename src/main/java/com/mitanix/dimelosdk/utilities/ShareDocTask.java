package com.mitanix.dimelosdk.utilities;

import android.net.Uri;
import android.os.AsyncTask;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.mitanix.dimelosdk.helpers.DimeLog;
import com.mitanix.dimelosdk.helpers.FileCallable;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

/**
 * Downloads args[0] into the app's external files directory as args[1], then passes a FileProvider
 * Uri to the listener, or null when the download or the write fails. doInBackground only enqueues
 * the request and always returns true, whatever the download's outcome.
 */
public class ShareDocTask extends AsyncTask<String, Void, Boolean> {
    // One queue, with its dispatcher threads, for every download.
    private static RequestQueue mRequestQueue;
    private FragmentActivity activity;
    private final FileCallable mListener;

    public ShareDocTask(FragmentActivity activity, FileCallable listener) {
        this.activity = activity;
        this.mListener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... args) {
        // args must hold at least the URL and the file name; fewer throws
        // ArrayIndexOutOfBoundsException. A third one is the JWT, sent in the X-DML-JWT header.
        final String url = args[0];
        final String fileName = args[1];
        final String jwt = args.length > 2 ? args[2] : null;

        InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, url,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        try {
                            if (response != null) {
                                // getExternalFilesDir returns null when shared storage is
                                // unavailable. The resulting exception is caught and logged below.
                                File baseDir = activity.getExternalFilesDir(null);
                                File outputFile = new File(baseDir.getAbsolutePath(),
                                        fileName);
                                String basePath = baseDir.getCanonicalPath();
                                // Comparing canonical paths rejects names that escape baseDir
                                // through ".." or symlinks. Appending the separator keeps a
                                // sibling directory sharing the prefix, such as "files2", from
                                // passing.
                                if (!outputFile.getCanonicalPath().startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
                                    throw new IOException("Invalid file name: " + fileName);
                                }
                                FileOutputStream outputStream = new FileOutputStream(outputFile);
                                try {
                                    outputStream.write(response);
                                } finally {
                                    outputStream.close();
                                }

                                // The authority must match a provider declared as the package name
                                // plus ".mitanix.fileprovider" whose paths cover this directory;
                                // otherwise getUriForFile throws.
                                Uri contentUri = FileProvider.getUriForFile(activity, activity.getPackageName()+ ".mitanix.fileprovider", outputFile);

                                // Download or write failures are logged and reported to the
                                // listener with a null Uri.
                                mListener.onCompleted(contentUri);

                            }
                        } catch (Exception e) {
                            DimeLog.d("Error", e.getLocalizedMessage());
                            mListener.onCompleted(null);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DimeLog.d("Error", error.getLocalizedMessage());
                mListener.onCompleted(null);
            }
        }, null) {
            @Override
            public Map<String, String> getHeaders() {
                return jwt != null ? Collections.singletonMap("X-DML-JWT", jwt) : Collections.<String, String>emptyMap();
            }
        };
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(activity.getApplicationContext(), new HurlStack());
        }
        mRequestQueue.add(request);

        return true;
    }
}
