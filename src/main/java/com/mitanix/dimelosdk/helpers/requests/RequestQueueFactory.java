package com.mitanix.dimelosdk.helpers.requests;

import android.content.Context;

import androidx.annotation.Nullable;

import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;

import java.io.File;

/**
 * Builds started RequestQueues that use a disk cache in the app cache directory and a single
 * network thread.
 */
public class RequestQueueFactory {

    /**
     * Default on-disk cache directory.
     */
    private static final String DEFAULT_CACHE_DIR = "volley";

    /**
     * Listener on add request.
     */
    public interface OnPreAddRequestListener {
        void onPreAddRequest(Request<?> request);
    }

    /**
     * Creates a default instance of the worker pool and calls {@link RequestQueue#start()} on it.
     *
     * @param context   A {@link Context} to use for creating the cache dir.
     * @param stack     An {@link HttpStack} to use for the network, or null for default.
     * @return A started {@link RequestQueue} instance.
     */
    public static RequestQueue newRequestQueue(Context context, @Nullable HttpStack stack, @Nullable OnPreAddRequestListener onPreAddRequestListener) {
        // Every queue built here uses the same "volley" subdirectory for its disk cache.
        File cacheDir = new File(context.getCacheDir(), DEFAULT_CACHE_DIR);

        if (stack == null) {
            stack = new HurlStack();
        }

        Network network = new BasicNetwork(stack);

        RequestQueue queue;
        if (onPreAddRequestListener == null) {
            // A pool size of 1 means network requests run one at a time.
            queue = new RequestQueue(new DiskBasedCache(cacheDir), network, 1);
        } else {
            queue = new RequestQueue(new DiskBasedCache(cacheDir), network, 1) {
                @Override
                public <T> Request<T> add(Request<T> request) {
                    // The hook runs before the request enters the queue, so it can still adjust
                    // the request.
                    onPreAddRequestListener.onPreAddRequest(request);
                    return super.add(request);
                }
            };
        }

        // start() launches the dispatcher threads, so the queue is already running when returned.
        queue.start();

        return queue;
    }

    public static RequestQueue newRequestQueue(Context context) {
        return newRequestQueue(context, null, null);
    }

    public static RequestQueue newRequestQueue(Context context, OnPreAddRequestListener onPreAddRequestListener) {
        return newRequestQueue(context, null, onPreAddRequestListener);
    }
}
