/*
 * Downloads one image url as raw bytes through a Volley ByteArrayRequest and hands the result on
 * as ImageData, which holds the decoded bitmap and the bytes. Success and error go to an optional
 * ResponseListener, and an optional BuilderListener supplies the request headers. Building an
 * ImageRequest sends nothing; the caller adds getRequest() to a RequestQueue, as
 * CachedImageRequest.get does on a cache miss.
 */
package com.mitanix.dimelosdk.helpers.Image;

import com.mitanix.dimelosdk.helpers.BitmapHelper;
import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.mitanix.volley.toolbox.ByteArrayRequest;

import java.util.HashMap;
import java.util.Map;

public class ImageRequest {
    private ByteArrayRequest mRequest;
    private ResponseListener mResponseListener;
    private BuilderListener mBuilderListener;

    public interface ResponseListener {
        void onResponse(ImageData response);
        void onErrorResponse(VolleyError error);
    }
    public interface BuilderListener {
        Map<String, String> getHeaders();
    }

    /**
     * Wraps a ByteArrayRequest, and either listener may be null. With no response listener, both
     * successes and errors are dropped.
     */
    ImageRequest(String url, ResponseListener responseListener, BuilderListener builderListener) {
        mResponseListener = responseListener;
        mBuilderListener = builderListener;

        // The callbacks read the listener fields when Volley calls them, and those fields are only
        // assigned in this constructor.
        mRequest = new ByteArrayRequest(url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                if (mResponseListener == null) {
                    return;
                }
                // The raw bytes are kept next to the bitmap so that ImageData can take its type
                // from them.
                mResponseListener.onResponse(new ImageData(BitmapHelper.getBitmap(response), response));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (mResponseListener != null) {
                    mResponseListener.onErrorResponse(error);
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Volley asks for headers when the request is sent, so the builder's map is read
                // at that time rather than at construction.
                if (mBuilderListener != null) {
                    return mBuilderListener.getHeaders();
                } else {
                    return new HashMap<>();
                }
            }
        };
    }

    /**
     * The same request object is returned on each call, so adding it to a queue more than once
     * queues one instance twice.
     */
    public ByteArrayRequest getRequest() {
        return mRequest;
    }
}
