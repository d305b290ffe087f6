/*
 * Serves image data from a cache when it has it and otherwise queues a network image request on a
 * Volley queue. A lookup reports to the listener at once: a hit passes the data with isLoading
 * false and returns it. A miss first passes null with isLoading true and returns null, then later
 * passes the fetched data or the error. Fetched data is cached only through the default response
 * listener.
 */
package com.mitanix.dimelosdk.helpers.Image;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;

public class CachedImageRequest {
    public interface RequestListener {
        void onResponse(ImageData data, boolean isLoading);
        void onErrorResponse(VolleyError error);
    }

    public static class RequestConfiguration {
        public ImageRequest.ResponseListener responseListener = null;
        public ImageRequest.BuilderListener builderListener = null;

        public RequestConfiguration() {

        }

        public RequestConfiguration(ImageRequest.ResponseListener _responseListener, ImageRequest.BuilderListener _builderListener) {
            responseListener = _responseListener;
            builderListener = _builderListener;
        }

        @Override
        public RequestConfiguration clone() {
            return new RequestConfiguration(responseListener, builderListener);
        }
    }

    public interface ImageCache {
        ImageData getImageData(String url);
        void putImageData(String url, ImageData data);
    }

    RequestConfiguration mRequestConfiguration;
    RequestQueue mRequestQueue;
    ImageCache mImageCache;

    public CachedImageRequest(RequestConfiguration configuration, RequestQueue queue, ImageCache imageCache) {
        mRequestConfiguration = configuration;
        mRequestQueue = queue;
        mImageCache = imageCache;
    }

    public ImageData get(final String url, final RequestListener requestListener) {
        return get(url, null, requestListener);
    }

    public ImageData get(final String url, RequestConfiguration configuration, final RequestListener requestListener) {
        if (configuration == null) {
            // Cloning keeps the shared default configuration unchanged. Without it, the response
            // listener filled in below would stay in mRequestConfiguration, and later calls for
            // other URLs would reuse it, reporting to the first caller and caching under the first
            // URL.
            configuration = mRequestConfiguration.clone();
        }
        // A response listener the caller supplies is used as is, so its responses bypass both the
        // RequestListener and the cache. A passed configuration with no listener is changed in
        // place.
        if (configuration.responseListener == null) {
            configuration.responseListener = new ImageRequest.ResponseListener() {
                @Override
                public void onResponse(ImageData response) {
                    if (requestListener != null) {
                        requestListener.onResponse(response, false);
                    }
                    mImageCache.putImageData(url, response);
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (requestListener != null) {
                        requestListener.onErrorResponse(error);
                    }
                }
            };
        }

        ImageData imageData = mImageCache.getImageData(url);
        if (imageData != null) {
            if (requestListener != null) {
                requestListener.onResponse(imageData, false);
            }
            return imageData;
        } else {
            if (requestListener != null) {
                requestListener.onResponse(null, true);
            }

            ImageRequest imageRequest = new ImageRequest(url, configuration.responseListener, configuration.builderListener);
            mRequestQueue.add(imageRequest.getRequest());
            return null;
        }
    }
}
