package com.mitanix.dimelosdk.utilities;

import android.app.ActivityManager;
import android.content.Context;
import android.util.LruCache;

import com.mitanix.dimelosdk.helpers.Image.CachedImageRequest;
import com.mitanix.dimelosdk.helpers.Image.ImageData;

/**
 * In-memory image cache keyed by URL. Its size is counted in bytes: the decoded bitmap plus the
 * raw data of each entry, the least recently used entries going first.
 */
public class LruImageCache implements CachedImageRequest.ImageCache {

    private final LruCache<String, ImageData> mCache;

    /**
     * @param maxSize maximum size in bytes, see getCacheSize.
     */
    public LruImageCache(int maxSize) {
        mCache = new LruCache<String, ImageData>(maxSize) {
            @Override
            protected int sizeOf(String key, ImageData value) {
                int size = 0;
                if (value.bitmap != null) {
                    size += value.bitmap.getByteCount();
                }
                if (value.raw != null) {
                    size += value.raw.length;
                }
                return size;
            }
        };
    }

    /**
     * One eighth of the memory class of the app, in bytes. For example a 256 MB memory class gives
     * 32 MB.
     */
    public static int getCacheSize(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClassBytes = activityManager.getMemoryClass() * 1024 * 1024;
        return memoryClassBytes / 8;
    }

    @Override
    public ImageData getImageData(String url) {
        return mCache.get(url);
    }

    @Override
    public void putImageData(String url, ImageData data) {
        mCache.put(url, data);
    }
}
