package com.mitanix.dimelosdk.Models;

import com.mitanix.dimelosdk.main.DataCacheManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hold the source information of the client source
 */
public class SourceInfo {

    /**
     * Called after the welcome message has changed and been saved to the cache.
     */
    public interface SourceInfoObserver {
        void onWelcomeMessageChanged(String welcomeMessage);
    }

    private final DataCacheManager mDataCacheManager;
    private final ArrayList<SourceInfoObserver> mObserver;

    private String mWelcomeMessage;


    public SourceInfo(final DataCacheManager dataCacheManager) {
        mDataCacheManager = dataCacheManager;
        mObserver = new ArrayList<>();

        // The value is cleared first, then replaced by whatever the cache holds.
        invalidateData();

        loadPrefs();
    }


    /********************
     * Public
     ********************/

    public void updateFromJson(final JSONObject sourceInfo) throws JSONException {
        // An absent key leaves the message untouched. An explicit JSON null clears it.
        if (sourceInfo.has("welcomeMessage")) {
            updateWelcomeMessage(sourceInfo.isNull("welcomeMessage") ? null : sourceInfo.getString("welcomeMessage"));
        }
    }

    public void invalidateData() {
        mWelcomeMessage = null;
    }

    private void loadPrefs() {
        mWelcomeMessage = mDataCacheManager.loadWelcomeMessage();
    }

    public String getWelcomeMessage() {
        return mWelcomeMessage;
    }

    /**
     * Only a non-null, equal value is skipped. Setting null again still saves and notifies.
     * Callbacks must not register or unregister observers, because changing the list during the
     * loop throws ConcurrentModificationException.
     */
    public void updateWelcomeMessage(String welcomeMessage) {
        if (mWelcomeMessage != null && mWelcomeMessage.equals(welcomeMessage))
            return;

        mWelcomeMessage = welcomeMessage;
        // The new value is saved before observers run, so any observer reading the cache sees it.
        mDataCacheManager.saveWelcomeMessage(mWelcomeMessage);

        /* notify observers */
        for (SourceInfoObserver infoObserver : mObserver) {
            infoObserver.onWelcomeMessageChanged(mWelcomeMessage);
        }
    }


    /* Observers */

    public void registerForDataChanges(SourceInfoObserver observer) {
        // Duplicates are allowed, and a twice-registered observer is called twice. Unregistering
        // removes one occurrence.
        mObserver.add(observer);
    }

    public void unregisterForDataChanges(SourceInfoObserver observer) {
        mObserver.remove(observer);
    }
}
